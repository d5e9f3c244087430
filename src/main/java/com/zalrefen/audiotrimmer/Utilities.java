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
     * Returns the duration in milliseconds from the file's metadata. Returns 0 if the file can't
     * be opened or has no duration entry.
     */
    static public Long getFileDuration(File inputFile) {

        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
        try (FileInputStream inputStream = new FileInputStream(inputFile.getAbsolutePath())) {
            metaRetriver.setDataSource(inputStream.getFD());
        } catch (IOException e) {
            e.printStackTrace();
            return 0L;
        }
        String tempDuration = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        Long    videoDuration;
        // The null check runs first so the string checks never run on null. A non-numeric value
        // would make parseLong throw.
        if(tempDuration != null && !tempDuration.equals("") && !tempDuration.isEmpty()) {
            videoDuration = Long.parseLong(tempDuration);
        } else {
            videoDuration = 0L;
        }
        // From API 29 on, release() is declared to throw IOException.
        try {
            metaRetriver.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return videoDuration;
    }
}
