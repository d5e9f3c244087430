/*
 * Robolectric tests of the home screen's library list. They cover rows for three saved WAVs with
 * their kinds' icons and tints; expanding a row to play, seek and share; the action button, which
 * edits music, sets a default sound or gives a ringtone to a contact depending on the kind; and
 * deleting rows. setUp writes three 3 s mono files into the library folder, records their kinds in
 * a new database and launches home. The helpers find rows by title and idle the main looper after
 * each tap so posted work and dialogs settle.
 */
package com.zalrefen.audiotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File library, clip, memo, ping;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestAudio.standInForDurations();
        library = new File(Environment.getExternalStorageDirectory(), "AudioTrimmer_Files");
        clip = TestAudio.writeWav(new File(library, "Clip one.wav"), 1, 8000, 3 * 8000);
        memo = TestAudio.writeWav(new File(library, "Memo.wav"), 1, 8000, 3 * 8000);
        ping = TestAudio.writeWav(new File(library, "Ping.wav"), 1, 8000, 3 * 8000);
        // Assigned before home is built, because home's rows read their kinds from this static
        // database: ringtone (3) for Clip one, music (0) for Memo and notification (2) for Ping.
        HomeActivity.mATDb = new DatabaseHelper(context);
        HomeActivity.mATDb.addItemInfo(clip.getAbsolutePath(), 3);
        HomeActivity.mATDb.addItemInfo(memo.getAbsolutePath(), 0);
        HomeActivity.mATDb.addItemInfo(ping.getAbsolutePath(), 2);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        list = home.findViewById(R.id.atLibrary_recycler_view);
    }

    private static void idle() {
        // Advances the main looper by one second so work posted after a tap runs before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Rows are found by title because the tests don't assume an order; a title with no row fails
     * the test.
     */
    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.lib_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Every tap idles afterwards so dialogs and posted updates settle before the next step.
     */
    private void tap(View row, int id) {
        row.findViewById(id).performClick();
        idle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Sets the app op that decides whether this app may write system settings, which making a
     * sound the default depends on.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The colour the row's file icon is tinted with. */
    private static int tint(View row) {
        Drawable icon = row.findViewById(R.id.voAlbumArt).getBackground();
        // The tint sits in the icon's constant state as the private field mTint, read here by
        // reflection; its default colour is compared with the kind's colour resource.
        return ReflectionHelpers.<android.content.res.ColorStateList>getField(icon.getConstantState(), "mTint").getDefaultColor();
    }

    @Test
    public void rowsShowTitleDurationAndTheirKindsIconAndColour() {
        // Each kind has its own icon and tint (ringtone 3, music 0, notification 2), and a 3 s
        // file reads 0:03.
        assertEquals(3, list.getChildCount());
        assertEquals("0:03", text(row("Clip one"), R.id.lib_duration));
        assertEquals("0:03", text(row("Memo"), R.id.lib_duration));
        assertEquals(R.drawable.ringtone, shadowOf(row("Clip one").findViewById(R.id.atLibraryType).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_music_note_black_24dp, shadowOf(row("Memo").findViewById(R.id.atLibraryType).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_notifications_black_24dp, shadowOf(row("Ping").findViewById(R.id.atLibraryType).getBackground()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(context, R.color.ringtone_layout), tint(row("Clip one")));
        assertEquals(ContextCompat.getColor(context, R.color.music_layout), tint(row("Memo")));
        assertEquals(ContextCompat.getColor(context, R.color.notification_layout), tint(row("Ping")));
    }

    @Test
    public void anAlarmTakesItsOwnColourAndANameWithoutExtensionStays() throws Exception {
        // Only Memo and the new file remain. The new file is named Wake, with no extension; its
        // title must stay whole, and one second of audio at 8000 Hz reads 0:01.
        assertTrue(clip.delete() && ping.delete());
        File alarm = TestAudio.writeWav(new File(library, "Wake"), 1, 8000, 8000);
        // Kind 1 is alarm, which has its own icon and colour.
        HomeActivity.mATDb.addItemInfo(alarm.getAbsolutePath(), 1);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = home.findViewById(R.id.atLibrary_recycler_view);
        assertEquals(ContextCompat.getColor(context, R.color.alarm_layout), tint(row("Wake")));
        assertEquals(R.drawable.ic_alarm_black_24dp, shadowOf(row("Wake").findViewById(R.id.atLibraryType).getBackground()).getCreatedFromResId());
        assertEquals("0:01", text(row("Wake"), R.id.lib_duration));
    }

    @Test
    public void anExpandedRowPlaysAndShares() {
        // Tapping the fixed part of a row expands its details, which show the full duration and an
        // elapsed time of 0:00.
        tap(row("Memo"), R.id.libraryRowfixedView);
        View memoRow = row("Memo");
        assertEquals(View.VISIBLE, memoRow.findViewById(R.id.libRowDetails).getVisibility());
        assertEquals("0:03", text(memoRow, R.id.libDuration));
        assertEquals("0:00", text(memoRow, R.id.libElapsed));
        // Binding the rows again, as scrolling or coming back does, keeps it expanded.
        list.getAdapter().notifyDataSetChanged();
        idle();
        assertEquals(View.VISIBLE, row("Memo").findViewById(R.id.libRowDetails).getVisibility());

        memoRow.findViewById(R.id.libRowPlay).performClick();
        // After 1.5 s of playback the seek bar, whose max is the 3000 ms duration, is past 1400,
        // and the elapsed label shows 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        SeekBar seekBar = memoRow.findViewById(R.id.libPbSeek);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1400);
        assertEquals("0:01", text(memoRow, R.id.libElapsed));

        // Share opens a chooser that wraps an ACTION_SEND whose stream is the file's URI.
        tap(memoRow, R.id.libShare);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(memo), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Another row expands in its place; tapped again, it collapses.
        tap(row("Ping"), R.id.libraryRowfixedView);
        assertEquals(View.VISIBLE, row("Ping").findViewById(R.id.libRowDetails).getVisibility());
        assertEquals(View.GONE, row("Memo").findViewById(R.id.libRowDetails).getVisibility());
        tap(row("Ping"), R.id.libraryRowfixedView);
        assertEquals(View.GONE, row("Ping").findViewById(R.id.libRowDetails).getVisibility());
    }

    @Test
    public void aFileThatCantBeOpenedIsNotShownPlayingAndLeavingReleasesThePlayer() throws Exception {
        tap(row("Memo"), R.id.libraryRowfixedView);
        View memoRow = row("Memo");
        // With the file gone, play can't open it, and the button keeps the play icon instead of
        // showing playback.
        assertTrue(memo.delete());
        tap(memoRow, R.id.libRowPlay);
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, shadowOf(memoRow.findViewById(R.id.libRowPlay).getBackground()).getCreatedFromResId());

        // Once the file is rewritten, the same row plays, and a second of idling moves the bar
        // past 900 ms.
        TestAudio.writeWav(memo, 1, 8000, 3 * 8000);
        tap(memoRow, R.id.libRowPlay);
        assertTrue(((SeekBar) memoRow.findViewById(R.id.libPbSeek)).getProgress() >= 900);
        MediaPlayer player = ReflectionHelpers.getField(home, "mPlayer");
        // Pausing, stopping and destroying home must release the player, leaving it in the END
        // state; the player is read from home's private mPlayer field.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aRingtoneBecomesTheDefaultOnlyWhereSettingsMayBeWritten() {
        // With writing settings refused through app ops, make default closes the dialog, sets
        // nothing and explains why in a snackbar.
        allowWriteSettings(false);
        tap(row("Clip one"), R.id.atAction);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        TextView snackbar = home.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("AudioTrimmer needs settings permission for this action", snackbar.getText().toString());

        // Once writing settings is allowed, the same steps make the clip's file URI the default
        // ringtone.
        allowWriteSettings(true);
        tap(row("Clip one"), R.id.atAction);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
        idle();
        assertEquals(Uri.fromFile(clip), RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aNotificationSoundBecomesTheDefaultOnYes() {
        allowWriteSettings(true);
        tap(row("Ping"), R.id.atAction);
        // A notification sound is offered through a yes or no dialog instead of the two-button
        // one.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.fromFile(ping), RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void musicOpensInTheEditor() {
        // For music, the action opens the Editor with the file's bare path as data.
        tap(row("Memo"), R.id.atAction);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("com.zalrefen.audiotrimmer.Editor", edit.getComponent().getClassName());
        assertEquals(memo.getAbsolutePath(), edit.getData().toString());
    }

    @Test
    public void aRingtoneGoesToTheChosenContact() {
        // Registering the test provider under the contacts authority routes
        // ChooseContactActivity's query and update to it; the contact permissions are granted
        // first.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.PERMISSIONS_CONTACT);
        tap(row("Clip one"), R.id.atAction);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
        idle();

        Intent choose = shadowOf(home).getNextStartedActivity();
        assertEquals("com.zalrefen.audiotrimmer.ChooseContactActivity", choose.getComponent().getClassName());
        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, choose).setup().get();
        assertEquals(2, chooser.getListAdapter().getCount());
        // Position 1 is Bob, id 8, so only that contact's ringtone is set, to the clip's file URI.
        shadowOf(chooser.getListView()).performItemClick(1);

        assertEquals(Uri.fromFile(clip).toString(), contacts.ringtones.get(8L));
        assertEquals(1, contacts.ringtones.size());
        assertEquals("Ringtone set for Bob", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void deletingTwoRowsRemovesExactlyThoseFilesEntriesAndKinds() {
        // The first row, then the row that was last: it has moved up one since it was bound.
        View first = list.getChildAt(0), last = list.getChildAt(2);
        // File names are the titles plus .wav, read before any deletion changes the list.
        File firstFile = new File(library, text(first, R.id.lib_title) + ".wav");
        File lastFile = new File(library, text(last, R.id.lib_title) + ".wav");
        String kept = text(list.getChildAt(1), R.id.lib_title);

        tap(first, R.id.libDel);
        answer(DialogInterface.BUTTON_POSITIVE);
        tap(last, R.id.libDel);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertFalse(firstFile.exists());
        assertFalse(lastFile.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        // The surviving row is the one that was in the middle.
        assertEquals(kept, text(list.getChildAt(0), R.id.lib_title));
        assertFalse(HomeActivity.mATDb.isItemPresent(firstFile.getAbsolutePath()));
        assertFalse(HomeActivity.mATDb.isItemPresent(lastFile.getAbsolutePath()));
        assertTrue(HomeActivity.mATDb.isItemPresent(new File(library, kept + ".wav").getAbsolutePath()));
    }

    /** A contacts provider for the tests, which Robolectric lacks: two contacts, and the ringtones set on them. */
    public static class Contacts extends ContentProvider {
        /**
         * Holds the ringtones set through update, keyed by contact id.
         */
        final Map<Long, String> ringtones = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the projection, selection and sort order, and always returns Alice (id 5)
            // and then Bob (id 8).
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            cursor.addRow(new Object[]{5L, "Alice"});
            cursor.addRow(new Object[]{8L, "Bob"});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // The id is the last path segment of the contact URI; one row is always reported as
            // updated.
            ringtones.put(ContentUris.parseId(uri), values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
