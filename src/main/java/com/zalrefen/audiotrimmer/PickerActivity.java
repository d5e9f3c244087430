/*
 * Scans external storage recursively for files the decoder accepts, lists their names, and opens
 * the tapped one in the Editor before finishing. mFiles is filled once in onCreate, and its order
 * matches the adapter's, so a list position indexes both.
 */
package com.zalrefen.audiotrimmer;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the audio files on external storage that the decoder takes, by name; the chosen one opens
 * in the Editor.
 */
public class PickerActivity extends ListActivity {

    private final List<File> mFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);

        findAudioFiles(Environment.getExternalStorageDirectory());
        List<String> names = new ArrayList<>();
        for (File f : mFiles) {
            names.add(f.getName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * Walks dir and its folders, skipping hidden ones.
     */
    private void findAudioFiles(File dir) {
        // listFiles returns null for a folder that can't be read, which ends that branch instead
        // of failing the whole scan.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Dot names cover hidden files as well as hidden folders.
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                findAudioFiles(f);
            } else if (vo_Decoder.isFilenameSupported(f.getName())) {
                mFiles.add(f);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The data is the bare absolute path parsed as a Uri; the Editor turns it back into a
        // string for its decoder.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(mFiles.get(position).getAbsolutePath()));
        intent.setClassName("com.zalrefen.audiotrimmer", "com.zalrefen.audiotrimmer.Editor");
        startActivity(intent);
        // Finishing keeps the picker off the back stack, so leaving the Editor doesn't return
        // here.
        finish();
    }
}
