/*
 * Checks, under Robolectric, that the file picker reached from the home screen lists only
 * supported audio files found in external storage, and sends the chosen one to the Editor. It also
 * checks that the picker shows its empty message when there is no such file. Other extensions and
 * hidden folders are skipped, and the extension match ignores case. Each test first makes empty
 * files in the emulated storage, then builds the activities.
 */
package com.zalrefen.audiotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    /**
     * Robolectric's emulated external storage; the files made here are the ones the picker is
     * expected to find.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    private void createFiles(String... names) throws Exception {
        for (String name : names) {
            File file = new File(storage, name);
            // mkdirs makes parent folders such as Music; createNewFile returns false, failing the
            // test, if the file already exists.
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
    }

    @Test
    public void listsTheSupportedAudioFilesAndOpensTheChosenOneInTheEditor() throws Exception {
        createFiles("Music/a.mp3", "Music/B.WAV", "Ringtones/c.ogg", "notes.txt", ".hidden/d.mp3");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.PERMISSIONS_FILE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.atPickFile).performClick();
        // The picker is built from the very intent the pick button started, so it gets whatever
        // the home screen put in it.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        ListAdapter adapter = picker.getListAdapter();
        Set<String> names = new HashSet<>();
        // If B.WAV were not listed, chosen would stay -1, but the set comparison below would fail
        // first.
        int chosen = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
            if (adapter.getItem(i).equals("B.WAV")) {
                chosen = i;
            }
        }
        // Order doesn't matter here; B.WAV keeps its upper case, and notes.txt and .hidden/d.mp3
        // must be absent.
        assertEquals(new HashSet<>(Arrays.asList("a.mp3", "B.WAV", "c.ogg")), names);

        shadowOf(picker.getListView()).performItemClick(chosen);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("com.zalrefen.audiotrimmer.Editor", edit.getComponent().getClassName());
        assertEquals(new File(storage, "Music/B.WAV").getAbsolutePath(), edit.getData().toString());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void saysSoWhenThereIsNoAudioFile() throws Exception {
        // Only files the picker must skip, so its list stays empty.
        createFiles("notes.txt", ".hidden/d.mp3");
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        TextView empty = picker.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No audio files found", empty.getText().toString());
    }
}
