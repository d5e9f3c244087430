/*
 * A Robolectric shadow of AudioRecord that the recording tests hear. It sizes buffers for the
 * requested format and starts without doing anything. Each read sleeps as long as that many bytes
 * last at 176400 bytes per second, then fills the buffer with a sine tone.
 */
package com.zalrefen.audiotrimmer;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The microphone under Robolectric (named in robolectric.properties). Robolectric's own
 * ShadowAudioRecord reports a minimum buffer that fits mono only, which a stereo AudioRecord
 * refuses; this one reports 100 ms of the asked format and hears a tone of amplitude 8000,
 * delivered at the real pace of 44.1 kHz stereo 16-bit.
 */
@Implements(AudioRecord.class)
public class TestMicrophone {

    static final int AMPLITUDE = 8000;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // At 44100 Hz with 2 channels: 4410 × 2 × 2 = 17640 bytes, or 100 ms.
        return sampleRate / 10 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return 0;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean isBlocking) {
        try {
            // 17640 bytes sleep 100 ms, which ties the recorded length to wall-clock time.
            Thread.sleep(size * 1000L / 176400);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < size / 2; i++) {
            // Every read restarts the sine at phase 0, and i counts samples across both channels.
            short sample = (short) (AMPLITUDE * Math.sin(i * 0.05));
            data[offset + 2 * i] = (byte) sample;
            data[offset + 2 * i + 1] = (byte) (sample >> 8);
        }
        return size;
    }
}
