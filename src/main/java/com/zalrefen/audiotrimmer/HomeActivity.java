/*
 * Shows the audio files in the AudioTrimmer_Files folder on external storage as an expandable
 * list, and lets the user play, share and delete a file or, depending on its kind, edit it or make
 * it a ringtone or notification sound. prepareLibraryList fills the name list that the inner
 * adapter reads. Each bind reads the file's tags and asks the database helper for the file's kind,
 * which picks the icon tint and what the action button does. One MediaPlayer in mPlayer is shared
 * by all rows, and mExpandedPosition with isRowExpanded decide which row shows its player
 * controls. Recorder, picker and contact actions first request their permissions; the folder is
 * created on first run below M, or when a storage permission request returns.
 */
package com.zalrefen.audiotrimmer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * All list, playback and dialog state lives in fields of this activity, and the inner adapter is
 * non-static, so its binds and listeners read and change those fields directly.
 */
public class HomeActivity extends AppCompatActivity {

    ImageView mATRecord, mATPicker;
    RecyclerView mRecyclerView;
    /**
     * mExpandedPosition is the adapter position of the row last tapped, or -1 before any tap.
     * mPrev keeps the position the expanded row had before the latest tap, so that row can be
     * rebound.
     */
    int mExpandedPosition = -1, mPrev = -1;
    /**
     * Set together with mPosition by a row's delete button and read by onDelete once the dialog is
     * confirmed; both describe the same row.
     */
    File mSelectedFile = null;
    int mPosition = -1;
    private SearchView mFilter;
    /**
     * Public and static, and assigned in onCreate, so other classes can reach the preferences and
     * the database through HomeActivity.
     */
    public static SharedPreferences mSharedPreference;
    public static DatabaseHelper mATDb;
    private static String TAG = "AT_HOME";
    /**
     * Absolute path of the library folder, set by prepareLibraryList; binds rebuild each file path
     * from it and the listed name.
     */
    private String ATDir;
    /**
     * Holds the same list object as LibraryList below, so changes made in this activity show in
     * the rows after a notify call.
     */
    ATLibraryAdapter mATLibraryAdapter;

    public static final int EDIT_AT_FILE_CODE = 1;

    /**
     * One player for every row. It is null whenever nothing is loaded, and callers check that
     * before they stop or pause it.
     */
    private MediaPlayer mPlayer = null;
    boolean isRowExpanded = false;
    /**
     * Playback position in milliseconds, written by the seek bar refresh loop in the play
     * listener.
     */
    double timeElapsed = 0;

    public static final int PERMISSION_ALL = 1;
    public static final int PERMISSIONS_AT_BASIC_CODE = 2;
    public static final int PERMISSIONS_FILE_CODE = 3;
    public static final int PERMISSIONS_CONTACT_CODE = 4;
    public static final int PERMISSIONS_SETTING_CODE = 5;

    private CoordinatorLayout home_coordinatelayout;

    /**
     * Plain file names without a path, in the order File.list returned them, with hidden names
     * left out.
     */
    private List<String> LibraryList = new ArrayList<>();
    /**
     * Indexed by the type branches in onBindViewHolder: type 3 uses [0], type 2 uses [1], type 1
     * uses [2], type 0 uses [3].
     */
    private int[] LayoutBackground = new int[]{R.color.ringtone_layout, R.color.notification_layout, R.color.alarm_layout, R.color.music_layout};

    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
    };
    /**
     * Needed before opening the recorder: the microphone plus both storage permissions. Requested
     * with PERMISSIONS_AT_BASIC_CODE.
     */
    static final String[] PERMISSIONS_AT_BASIC = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Storage only, for the picker. Requested with PERMISSIONS_FILE_CODE.
     */
    static final String[] PERMISSIONS_FILE = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Requested with PERMISSIONS_CONTACT_CODE before the contact chooser opens.
     */
    static final String[] PERMISSIONS_CONTACT = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    static final String[] PERMISSIONS_SETTING = new String[]{
            Manifest.permission.WRITE_SETTINGS
    };

    /**
     * Views, the adapter and mATDb are all set up before the first list read, because
     * prepareLibraryList notifies the adapter and binding reads the database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        home_coordinatelayout = findViewById(R.id.home_coordinatelayout);

        mRecyclerView = findViewById(R.id.atLibrary_recycler_view);
        mATRecord = findViewById(R.id.atRecord);
        mATPicker = findViewById(R.id.atPickFile);

        mATLibraryAdapter = new ATLibraryAdapter(LibraryList);
        mATDb = new DatabaseHelper(this);

        mSharedPreference = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        boolean isFirstRun = mSharedPreference.getBoolean("isFirstRun", true);

        // Below M, permissions are granted at install, so the folder can be made at once. From M
        // on it is made only in onRequestPermissionsResult, after a storage request.
        if (isFirstRun) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                createATDirs();
            }
            // getDir creates the app-private directory if it is absent; the returned File is not
            // kept.
            getDir("RECDIR", MODE_PRIVATE);

            // The flag is cleared right away, so these first-run steps are not repeated on later
            // launches.
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstRun", false).apply();
        }

        mATRecord.setOnClickListener(atClickListener);
        mATPicker.setOnClickListener(atClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mRecyclerView.setAdapter(mATLibraryAdapter);

        // onResume runs right after onCreate, so the folder is read twice on launch. The clear in
        // prepareLibraryList keeps this from duplicating entries.
        prepareLibraryList();

        // Tells RecyclerView that its own size doesn't depend on the adapter's content, so item
        // changes don't make it measure itself again.
        mRecyclerView.setHasFixedSize(true);

    }

    /**
     * Returns true below M, and also when context or permissions is null. Otherwise it returns
     * false at the first permission not granted, so an empty permission list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the list on every call: clear, add the visible names, then one full notify, so the
     * adapter sees the new size in one step.
     */
    private void prepareLibraryList() {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioTrimmer_Files");
        ATDir = dir.getAbsolutePath();
        LibraryList.clear();

        // File.list returns null when the folder is missing or can't be read, and the list then
        // stays empty instead of an exception being thrown.
        String Items[] = dir.list();
        if (Items != null) {
            for (String s : Items) {
                // Skip hidden files
                if (!(s.startsWith("."))) {
                    LibraryList.add(s);
                }
            }
        }
        mATLibraryAdapter.notifyDataSetChanged();
    }

    /**
     * Shared by the record and pick buttons; the clicked view's id picks the action.
     */
    private View.OnClickListener atClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.atRecord:
                    startRecorder();
                    break;

                case R.id.atPickFile:
                    startFilePicker();
                    break;
            }
        }
    };

    /**
     * Both storage codes create the folder whatever grantResults holds. The recorder or picker is
     * not opened here, so the user taps again after granting. PERMISSIONS_CONTACT_CODE has no
     * case, so a contact grant starts nothing either.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_AT_BASIC_CODE:
            case PERMISSIONS_FILE_CODE:
                createATDirs();
                break;

        }
    }

    /**
     * mkdir creates only the last folder level under the storage root, and its result is ignored.
     * Without storage access the folder stays missing, and prepareLibraryList then finds no files.
     */
    public void createATDirs() {
        File folder_voFile = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioTrimmer_Files");
        if (!folder_voFile.exists()) {
            folder_voFile.mkdir();
        }
    }

    /**
     * Opens StartRecorder only when all three basic permissions are held. Otherwise it only asks
     * for them, and the grant callback makes the folder.
     */
    public void startRecorder() {
        if (!hasPermissions(this, PERMISSIONS_AT_BASIC)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_AT_BASIC, PERMISSIONS_AT_BASIC_CODE);
        } else {
            Intent myIntent = new Intent(getApplicationContext(), StartRecorder.class);
            startActivity(myIntent);
        }
    }

    /**
     * Reads the folder again each time the activity comes back, so files added or removed while
     * another screen was on top appear.
     */
    @Override
    public void onResume(){
        super.onResume();
        prepareLibraryList();
    }

    /**
     * Frees the shared player if one is still loaded, so audio doesn't keep playing after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            stopPlaying();
        }
    }

    /**
     * Same pattern as startRecorder, with storage permissions only, and it opens PickerActivity.
     */
    public void startFilePicker() {
        if (!hasPermissions(this, PERMISSIONS_FILE)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_FILE, PERMISSIONS_FILE_CODE);
        } else {
            Intent myIntent = new Intent(getApplicationContext(), PickerActivity.class);
            startActivity(myIntent);
        }
    }

    /**
     * Only the positive button acts. mSelectedFile and mPosition must already have been set by the
     * row's delete click.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("Delete File")
                .setMessage("Do you want delete file permanently?")
                .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onDelete();
                    }
                })
                .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* leave an Alert Dialog */
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * If the file can't be deleted, the list and database stay unchanged, and the failure alert
     * closes the activity when dismissed.
     */
    private void onDelete() {
        if (!mSelectedFile.delete()) {
            showFinalAlert(getResources().getText(R.string.delete_failed));
        } else {
            // mPosition is the row's adapter position when delete was tapped. The list entry is
            // removed by that index, and the file's kind is dropped from the database.
            LibraryList.remove(mPosition);
            // The database is keyed by absolute path, the same key binds pass to getItemInfo.
            mATDb.removeItem(mSelectedFile.getAbsolutePath());
            // Only the removed row is notified, so the later rows shift up by one without a full
            // rebind.
            mATLibraryAdapter.notifyItemRemoved(mPosition);
            // mExpandedPosition is not changed, so the row that moves into that position binds
            // collapsed because the flag is now false.
            isRowExpanded = false;
        }
    }

    /**
     * Not cancelable, and OK calls finish, so a failure always ends this screen.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }


    /**
     * This toggles a single shared player. If a player already exists it is paused or resumed
     * whatever fp is. Only a new player opens fp. After an IOException the player is released and
     * mPlayer is null again.
     */
    private void startPlaying(File fp) {

        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        } else if (mPlayer != null) {
            mPlayer.start();
        } else {
            mPlayer = new MediaPlayer();
            try (FileInputStream fis = new FileInputStream(fp)) {
                mPlayer.setDataSource(fis.getFD());
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Needs mPlayer to be non-null, and every caller in this class checks that first. Release
     * frees the player, and the null lets startPlaying build a fresh one next time.
     */
    private void stopPlaying() {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Toggles pause and resume on the existing player. It needs mPlayer to be non-null, which the
     * play listener checks before calling it.
     */
    private void pausePlaying() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    /**
     * Sends the plain file path, parsed as a Uri with no scheme, to the Editor class named
     * explicitly. A launch failure, such as the activity not being found, is only logged.
     */
    private void startEditor(String filename) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(filename));
            intent.setClassName("com.zalrefen.audiotrimmer", "com.zalrefen.audiotrimmer.Editor");
            startActivityForResult(intent, EDIT_AT_FILE_CODE);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't start editor" + e);
        }
    }

    /**
     * Every bind reads ATDir, mATDb, mPlayer and the expansion fields of the enclosing activity,
     * and the listeners it sets write them back.
     */
    public class ATLibraryAdapter extends RecyclerView.Adapter<ATLibraryAdapter.LibraryListViewHolder> {

        private List<String> LibraryList;
        MediaMetadataRetriever metaRetriever;
        /**
         * Created while the adapter is built in onCreate, so it posts to the main thread's looper;
         * it runs the 100 ms seek bar refresh.
         */
        Handler durationHandler = new Handler();
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.backgrounds_array);
        TypedArray colors = getResources().obtainTypedArray(R.array.backgrounds_array);

        public ATLibraryAdapter(List<String> libList) {
            this.LibraryList = libList;
        }

        /**
         * Holds one row's views plus the file and kind from its last bind. Most listeners read
         * these fields at click time, so a recycled row acts on its current file.
         */
        public class LibraryListViewHolder extends RecyclerView.ViewHolder {
            public TextView title, date, duration;
            GridLayout libraryRowFixedView;
            LinearLayout libraryRowDetails;
            SeekBar seekBar;
            public TextView tvET;
            ImageButton play;
            public TextView tvDuration;
            public ImageButton libraryShare, libraryDel, atAction, favFav;
            RelativeLayout libraryAlbumArt, IconTint;
            ImageButton filetype;
            File selected_file = null;
            /**
             * File kind from mATDb. Values 0 to 3 get styling in onBindViewHolder and an action in
             * the action button listener.
             */
            int fileType = 0;

            public LibraryListViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.lib_title);
                date = view.findViewById(R.id.lib_date);
                duration = view.findViewById(R.id.lib_duration);
                libraryRowFixedView = view.findViewById(R.id.libraryRowfixedView);
                libraryRowDetails = view.findViewById(R.id.libRowDetails);
                seekBar = view.findViewById(R.id.libPbSeek);
                tvET = view.findViewById(R.id.libElapsed);
                play = view.findViewById(R.id.libRowPlay);
                tvDuration = view.findViewById(R.id.libDuration);
                libraryShare = view.findViewById(R.id.libShare);
                libraryDel = view.findViewById(R.id.libDel);
                atAction = view.findViewById(R.id.atAction);
                libraryAlbumArt = view.findViewById(R.id.voAlbumArt);
                // IconTint and libraryAlbumArt come from the same view id, so the kind tint and
                // the expanded-row drawable both set that view's background, and the later call
                // wins.
                IconTint = view.findViewById(R.id.voAlbumArt);
                filetype = view.findViewById(R.id.atLibraryType);
            }
        }

        /**
         * Every row inflates the same layout, and viewType is not used.
         */
        @Override
        public LibraryListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.at_library_row, parent, false);

            return new LibraryListViewHolder(itemView);
        }

        /**
         * Order of work: the file's tags fill the text, the kind picks the icons, the expansion
         * state picks the look, and then fresh listeners are set that capture this holder and
         * position.
         */
        @Override
        public void onBindViewHolder(final LibraryListViewHolder holder, final int position) {
            final String name = LibraryList.get(position);
            holder.title.setText(name);
            holder.date.setText("");
            long duration = 0;

            // With four colours, range is 4 - 1 = 3. nextInt(3) gives 0, 1 or 2, so the guard
            // leaves num as drawn.
            Random rn = new Random();
            int range = LayoutBackground.length - 1;
            int num = rn.nextInt(range);
            if (!(num < range && num >= 0))
                num = 0;
            int raw_bg = backgrounds.getResourceId(num, 0);

            // A new retriever is made on every bind, replacing the previous one in the field, and
            // released once the row is filled.
            metaRetriever = new MediaMetadataRetriever();
            File f;
            try {
                // The path is rebuilt from ATDir, so binds rely on prepareLibraryList having run.
                // holder.selected_file is set before anything in this try can throw, so it is
                // non-null after the catch.
                f = new File(ATDir + File.separator + LibraryList.get(position));
                holder.selected_file = f;
                try (FileInputStream fis = new FileInputStream(f.getAbsolutePath())) {
                    metaRetriever.setDataSource(fis.getFD());
                }
                String track_title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // Example: a file named clip.final.mp3 with no title tag shows as clip.final,
                // since only the text after the last dot is cut.
                if (track_title == null) {
                    track_title = f.getName();
                    // A file name without any dot is shown whole.
                    String at_title = track_title.lastIndexOf('.') < 0 ? track_title : track_title.substring(0, track_title.lastIndexOf('.'));
                    holder.title.setText(at_title);
                } else {
                    holder.title.setText(track_title);
                }
                duration = Utilities.getFileDuration(f);
                // Minutes plus leftover seconds, padded: 125000 ms gives 2 minutes and 125 - 120 =
                // 5 seconds, shown as "2:05".
                holder.duration.setText(String.format("%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(duration),
                        TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                ));

                // The date tag must start with yyyyMMdd. It is read only when the file has one.
                String strdate = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                // An unparsable tag throws ParseException into the catch below, which replaces the
                // title already shown with Unknown Album.
                if (strdate != null) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                    Date date = df.parse(strdate);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    StringBuilder concatenated = new StringBuilder();
                    // Calendar months count from zero, hence the + 1. Parts are not zero-padded,
                    // so the fifth day of March shows as year/3/5.
                    concatenated.append(cal.get(Calendar.YEAR)).append("/").append((cal.get(Calendar.MONTH)) + 1).append("/").append(cal.get(Calendar.DAY_OF_MONTH));
                    holder.date.setText(concatenated);
                }
            } catch (Exception e) {
                // Any failure while opening the file or reading its tags ends here; the date keeps
                // the empty text set at the top.
                holder.title.setText("Unknown Album");
            }
            // The retriever is released whether or not the reading succeeded.
            try {
                metaRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The kind is looked up by absolute path, matching removeItem in onDelete.
            holder.fileType = mATDb.getItemInfo(holder.selected_file.getAbsolutePath());

            // Each kind tints a mutated copy of the file icon with its LayoutBackground colour;
            // mutate keeps the tint from reaching other users of the same drawable. Kinds outside
            // 0 to 3 match no branch, and the icons keep what the row's previous bind gave them.
            if (holder.fileType == 3) {
                ColorStateList csl = AppCompatResources.getColorStateList(getApplicationContext(), LayoutBackground[0]);
                final Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_insert_drive_file_blue_64dp).mutate();
                DrawableCompat.setTintList(drawable, csl);
                holder.IconTint.setBackground(drawable);
                holder.filetype.setBackgroundResource(R.drawable.ringtone);
                // Only kind 3 sets the action button visible; the other branches leave its
                // visibility as the layout or an earlier bind left it.
                holder.atAction.setVisibility(View.VISIBLE);
                holder.atAction.setBackgroundResource(R.drawable.ringtone);
            } else if (holder.fileType == 2) {
                ColorStateList csl = AppCompatResources.getColorStateList(getApplicationContext(), LayoutBackground[1]);
                final Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_insert_drive_file_blue_64dp).mutate();
                DrawableCompat.setTintList(drawable, csl);
                holder.IconTint.setBackground(drawable);
                holder.filetype.setBackgroundResource(R.drawable.ic_notifications_black_24dp);
                holder.atAction.setBackgroundResource(R.drawable.ic_notifications_black_24dp);
            } else if (holder.fileType == 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(getApplicationContext(), LayoutBackground[3]);
                final Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_insert_drive_file_blue_64dp).mutate();
                DrawableCompat.setTintList(drawable, csl);
                holder.IconTint.setBackground(drawable);
                holder.filetype.setBackgroundResource(R.drawable.ic_music_note_black_24dp);
                holder.atAction.setBackgroundResource(R.drawable.ic_open_in_new_black_24dp);

            } else if (holder.fileType == 1) {
                ColorStateList csl = AppCompatResources.getColorStateList(getApplicationContext(), LayoutBackground[2]);
                final Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_insert_drive_file_blue_64dp).mutate();
                DrawableCompat.setTintList(drawable, csl);
                holder.IconTint.setBackground(drawable);
                holder.filetype.setBackgroundResource(R.drawable.ic_alarm_black_24dp);
                holder.atAction.setBackgroundResource(R.drawable.ic_open_in_new_black_24dp);
            }

            // isRowExpanded tells whether the row at mExpandedPosition is shown expanded. A tap
            // sets it; binding only follows it, so binding the row again keeps its state.
            if (position == mExpandedPosition) {
                // Expanded: shows the details strip with a reset seek bar and play icon, and the
                // total time in the same m:ss form as the collapsed duration.
                if (isRowExpanded) {
                    ColorStateList cslpst = AppCompatResources.getColorStateList(getApplicationContext(), R.color.background);
                    final Drawable drawableTop = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_insert_drive_file_blue_64dp).mutate();

                    holder.libraryRowDetails.setVisibility(View.VISIBLE);
                    holder.itemView.setBackgroundResource(R.color.background);
                    holder.libraryAlbumArt.setBackground(drawableTop);
                    holder.tvDuration.setText(String.format("%d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(duration),
                            TimeUnit.MILLISECONDS.toSeconds(duration) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                    ));

                    // Progress and elapsed time reset on every bind; the refresh loop fills them
                    // in again while audio plays.
                    holder.seekBar.setProgress(0);
                    holder.tvET.setText("0:00");
                    holder.play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                    // setTextAppearance(int) exists only from M, so older versions use the
                    // overload that takes a Context.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        holder.title.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
                    } else {
                        holder.title.setTextAppearance(android.R.style.TextAppearance_Medium);
                    }
                    holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                } else {
                    // Collapsing the tapped row stops the player whether or not it is playing.
                    if (mPlayer != null) {
                        stopPlaying();
                    }
                    holder.libraryRowDetails.setVisibility(View.GONE);
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    holder.title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColor));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        holder.title.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
                    } else {
                        holder.title.setTextAppearance(android.R.style.TextAppearance_Small);
                    }
                    holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                }
            } else {
                // Any bind of a row that isn't the expanded one stops a playing player. This
                // covers rebinding the old row after a tap elsewhere, and rows scrolling into
                // view.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        stopPlaying();
                        holder.seekBar.setProgress(0);
                        timeElapsed = 0;
                    }
                }
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    holder.title.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
                } else {
                    holder.title.setTextAppearance(android.R.style.TextAppearance_Small);
                }
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                holder.libraryRowDetails.setVisibility(View.GONE);
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            // fp is fixed at bind time, so this play listener works with the file the row had when
            // it was bound.
            final File fp = holder.selected_file;
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pauses only when something is playing. Otherwise startPlaying creates or
                    // resumes the shared player, and the pause icon is shown only if a player
                    // exists afterwards.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        pausePlaying();
                        holder.play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                    } else {
                        startPlaying(fp);
                        if (mPlayer != null)
                            holder.play.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_24dp);
                        // A click already runs on the UI thread, so this runnable runs at once. It
                        // then reposts itself through durationHandler every 100 ms and stops only
                        // once mPlayer is null.
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mPlayer != null) {
                                    holder.seekBar.setMax(mPlayer.getDuration());
                                    timeElapsed = mPlayer.getCurrentPosition();
                                    holder.seekBar.setProgress((int) timeElapsed);
                                    // Same m:ss form as the duration: timeElapsed 65000 gives 1
                                    // minute and 65 - 60 = 5 seconds, shown as 1:05.
                                    durationHandler.postDelayed(this, 100);
                                    holder.tvET.setText(String.format("%d:%02d",
                                            TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                                            TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed))
                                    ));
                                }
                            }
                        });
                        if (mPlayer != null) {
                            // On completion only the icon changes. The player stays loaded, so the
                            // next tap calls start and plays the file from the beginning.
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    holder.play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                                }
                            });
                        }
                    }
                }
            });

            holder.libraryShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                    }
                    final Uri uri = Uri.fromFile(holder.selected_file);
                    final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("audio/*");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
            });

            holder.libraryRowFixedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebinding the old row collapses it. getAdapterPosition may return -1 while a
                    // layout change is pending. Tapping the expanded row collapses it, any other
                    // row expands.
                    isRowExpanded = !(isRowExpanded && mExpandedPosition == holder.getAdapterPosition());
                    // Example: row 2 is expanded and row 5 is tapped, so the flag becomes true,
                    // row 2 rebinds collapsed and row 5 rebinds expanded. Tapping row 5 again sets
                    // the flag false, and both notify calls rebind row 5 collapsed.
                    if (mExpandedPosition >= 0) {
                        mPrev = mExpandedPosition;
                        notifyItemChanged(mPrev);
                    }
                    mExpandedPosition = holder.getAdapterPosition();
                    notifyItemChanged(mExpandedPosition);
                }
            });

            holder.libraryDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                    }
                    // The file and position are kept for onDelete, which runs only if the dialog
                    // is confirmed.
                    mSelectedFile = holder.selected_file;
                    mPosition = holder.getAdapterPosition();
                    confirmDelete();
                }
            });

            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser check keeps the refresh loop's own setProgress calls from
                    // seeking the player.
                    if (mPlayer != null && fromUser) {
                        mPlayer.seekTo(progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            holder.atAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Kinds 0 and 1 open the editor, kind 2 offers to set the file as the default
                    // notification sound, and kind 3 opens the ringtone choices.
                    switch (holder.fileType) {
                        case 0:
                            startEditor(holder.selected_file.getAbsolutePath());
                            break;
                        case 1:
                            startEditor(holder.selected_file.getAbsolutePath());
                            break;
                        case 2:
                            final Uri uri = Uri.fromFile(holder.selected_file);
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setMessage(R.string.set_default_notification)
                                    .setPositiveButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Yes acts only from M on, and then only with
                                            // write-settings access; without that access the
                                            // snackbar leads to the settings screen.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                boolean canWrite = Settings.System.canWrite(getApplicationContext());
                                                if (canWrite) {
                                                    RingtoneManager.setActualDefaultRingtoneUri(HomeActivity.this, RingtoneManager.TYPE_NOTIFICATION, uri);
                                                    Toast.makeText(HomeActivity.this, R.string.default_notification_success_message, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    showSettingsPermissionSnackbar();
                                                }
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.alert_no_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            break;
                        case 3:
                            showRingtoneOption(Uri.fromFile(holder.selected_file));
                            break;
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return LibraryList.size();
        }

    }

    /**
     * LENGTH_INDEFINITE keeps it on screen until the user acts; OK opens the system screen where
     * this package can be allowed to modify system settings.
     */
    private void showSettingsPermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(home_coordinatelayout, "AudioTrimmer needs settings permission for this action",
                Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.WHITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
        snackbar.show();
    }

    /**
     * Sets this activity's result to the file Uri, then gives the dialog a Message whose target is
     * the handler; handleMessage reads arg1 as the id of the chosen button.
     */
    private void showRingtoneOption(final Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        setResult(RESULT_OK, intent);
        // Built on the calling thread's looper, the UI thread for a click, so the choice is
        // handled there.
        Handler handler = new Handler() {
            public void handleMessage(Message response) {
                switch (response.arg1) {
                    case R.id.button_make_default:
                        setDefaultRingtone(uri);
                        break;
                    case R.id.button_choose_contact:
                        chooseContactForRingtone(uri);
                        break;
                }
            }
        };
        Message message = Message.obtain(handler);
        AfterSaveActionDialog dlog = new AfterSaveActionDialog(HomeActivity.this, message);
        dlog.show();
    }

    /**
     * From M on, access comes from Settings.System.canWrite; before M, a WRITE_SETTINGS permission
     * check decides. Without access, only the snackbar is shown.
     */
    private void setDefaultRingtone(final Uri uri) {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(getApplicationContext());
        } else {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                canWrite = true;
            }
        }
        if (canWrite) {
            RingtoneManager.setActualDefaultRingtoneUri(HomeActivity.this, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(HomeActivity.this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
        } else {
            showSettingsPermissionSnackbar();
        }

    }

    private void chooseContactForRingtone(Uri uri) {
        // Without contact access it only asks for it. The request code has no case in
        // onRequestPermissionsResult, so the chooser opens only on a later tap.
        if (!hasPermissions(this, PERMISSIONS_CONTACT)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_CONTACT, PERMISSIONS_CONTACT_CODE);
        } else {
            try {
                // Opens ChooseContactActivity by explicit class name with the file Uri as data; a
                // launch failure is only logged.
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.setClassName("com.zalrefen.audiotrimmer", "com.zalrefen.audiotrimmer.ChooseContactActivity");
                startActivityForResult(intent, EDIT_AT_FILE_CODE);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't open Choose Contact window" + e);
            }
        }

    }

    /**
     * Always returns false.
     */
    public static boolean premiumUser(){
        return false;
    }
}
