package com.zalrefen.audiotrimmer;

/**
 * Class containing audio helper functions.
 */
public final class AudioUtils {

    /**
     * Calculate the audio duration to display to the user.
     * @param samplesCount total samples in resulting wave
     * @param sampleRate total samples in 1 second
     * @param channelCount number of channels - (1 for mono and 2 for stereo)
     * @return audio length in milliseconds
     */
    public static int calculateAudioLength(int samplesCount, int sampleRate, int channelCount) {
        // Example: 88200 samples, stereo, 44100 Hz gives 1000 ms. Integer math truncates; zero
        // rate or channels throws. Long math keeps lengths past 48 s at 44.1 kHz from overflowing.
        return (int) ((long) samplesCount / channelCount * 1000 / sampleRate);
    }
}
