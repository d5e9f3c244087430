/*
 * Builds and reads little-endian WAV files for the tests, and installs a Robolectric hook for
 * media files. The hook turns each file descriptor opened by the media classes into a key that
 * carries the WAV's duration. writeWav, checkHeader's reads and the hook all rely on the same
 * 44-byte header layout: channels at 22, rate at 24 and data size at 40. The transform is set
 * through a static DataSource call, so standInForDurations must run before any activity opens a
 * file.
 */
package com.zalrefen.audiotrimmer;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Test helpers: WAV files with known samples, and, in test code, what Robolectric can't read from
 * a media file (its duration).
 */
final class TestAudio {

    /** Writes a 16-bit PCM WAV whose n-th sample, counting across channels, is (short) n. */
    static File writeWav(File file, int channels, int rate, int frames) throws IOException {
        // Two bytes per sample: for example, 10 stereo frames give 40 data bytes.
        int dataSize = frames * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size, which is the file length minus 8; byte rate is
        // rate × channels × 2, and block align is channels × 2.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < frames * channels; i++) {
            // The cast keeps the low 16 bits, so after 32767 the count wraps to −32768.
            wav.putShort((short) i);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /** The whole file, little-endian, to read its header fields and samples. */
    static ByteBuffer read(File file) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Lets Robolectric's MediaMetadataRetriever and MediaPlayer know the duration of each WAV file
     * they are given by file descriptor, read from its header.
     */
    static void standInForDurations() {
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            try {
                // A positional read from 0, which leaves the descriptor's own position where it
                // was.
                new FileInputStream(fd).getChannel().read(header, 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            int channels = header.getShort(22), rate = header.getInt(24);
            // Frames are data bytes / (channels × 2), then ms are frames × 1000 / rate: 352800
            // bytes of stereo 44.1 kHz audio give 88200 frames, or 2000 ms. A rate of 0 gives 0
            // instead of dividing by zero.
            int duration = rate == 0 ? 0 : (int) ((long) header.getInt(40) / (channels * 2) * 1000 / rate);
            // Files of equal duration get the same key, so the shadows can't tell them apart.
            String key = "wav of " + duration + " ms";
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(key),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(duration, 0));
            return key;
        });
    }
}
