/*
 * Reads a media file's duration in milliseconds from its metadata, returning 0 when the file can't
 * be opened or has no duration.
 */
package com.zalrefen.audiotrimmer;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Utilities class.
 */
public class Utilities {

    static public String TAG = "Utilities";

    /**
     * Hands the retriever an open file descriptor rather than a path, and the stream closes once
     * the data source is set.
     */
    static public Long getFileDuration(File inputFile) {

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try (FileInputStream inputStream = new FileInputStream(inputFile.getAbsolutePath())) {
            metaRetriever.setDataSource(inputStream.getFD());
        } catch (IOException e) {
            e.printStackTrace();
            return 0L;
        }
        String tempDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        Long    videoDuration;
        // A missing or empty duration value counts as 0 ms.
        if(tempDuration != null && !tempDuration.equals("") && !tempDuration.isEmpty()) {
            videoDuration = Long.parseLong(tempDuration);
        } else {
            videoDuration = 0L;
        }
        // From API 29 on, release() is declared to throw IOException.
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return videoDuration;
    }
}
