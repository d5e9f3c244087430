package com.zalrefen.audiotrimmer;

/**
 * Receives the data when new audio data is available
 */
public interface AudioDataReceivedListener {
    /**
     * Notifies when audio data is available
     * @param data audio data
     */
    public void onAudioDataReceived(short[] data);
}
