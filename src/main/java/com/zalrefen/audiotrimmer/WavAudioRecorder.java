package com.zalrefen.audiotrimmer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/* WavAudioRecorder class, to record and save the uncompressed PCM wave format
*/
public class WavAudioRecorder {


    ////////////   Private fields /////////////////////////
    private static  String TAG= WavAudioRecorder.class.getSimpleName();

    private final AtomicBoolean mShouldContinue = new AtomicBoolean(false);

    private static final int[] sampleRates = {44100};

    // Recorder used for uncompressed recording
    private AudioRecord     audioRecorder = null;

    //  Output file
    private RandomAccessFile randomAccessWriter;

    private short                    nChannels = 2;
    private int                      sRate;
    private short                    mBitsPersample = 16;
    private int                      mPeriodInFrames;
    private byte[]                   buffer;
    private int                      mBufferSize;
    private int                      payloadSize;

    private File recordfile = null;

    private static Thread mThread;

    private int mAudioSource;
    private int mAudioFormat;
    private int mChannelConfig;

    private AudioDataReceivedListener mListener;

    // constant for PCM buffer with 60 ms
    private static final int    TIMER_INTERVAL = 60;

    /**
     * REC_INITIALIZED  :       recorder has been created, output file may be set
     * REC_PREPARED     :       recorder and file header prepared, recording not yet started
     * REC_RECORDING    :       recording
     * REC_PAUSED       :       recording paused, can be resumed
     * REC_ERROR        :       reconstruction needed
     * REC_STOPPED      :       reset needed
     * REC_RELEASED     :       resources released
     */
    public enum State {REC_INITIALIZED, REC_PREPARED,REC_READY, REC_RECORDING,REC_PAUSED, REC_ERROR, REC_STOPPED, REC_RELEASED};

    // Recorder state; see State
    private State                           state;

    /**
     * Returns the state of the recorder in a WavAudioRecorder.State typed object.
     * Useful, as no exceptions are thrown.
     *
     * @return recorder state
     */
    public State getState() {
        return state;
    }

    /**
     * Recorder constructor.
     *
     * @param audioSource    Audio source (Microphone, Camera orientated...)
     * @param sampleRate    Sample rate( can be 8K, 16K, 32K, 44.1K,...)
     * @param channelConfig    Channel Config (Stereo, MONO)
     * @param audioFormat    Audio sample format (16ib, 32bit, float, ...)
     */
    public WavAudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        mAudioSource = audioSource;
        sRate   = sampleRate;
        mAudioFormat = audioFormat;
        mChannelConfig = channelConfig;
        mPeriodInFrames = sampleRate * TIMER_INTERVAL / 1000;

        mBufferSize = mPeriodInFrames * 2 * nChannels * mBitsPersample / 8;

        if (mBufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
            // Check to make sure buffer size is not smaller than the smallest allowed one
            mBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            // Set frame period accordingly
            mPeriodInFrames = mBufferSize / (2 * mBitsPersample * nChannels / 8);
            Log.w(WavAudioRecorder.class.getName(), "Increasing buffer size to " + Integer.toString(mBufferSize));
        }

        state = State.REC_INITIALIZED;



    }
    /**
     * Returns the instance of a WavAudioRecorder object.
     *
     * @param audioSource The recording source ( MIC, CAMCORDER,...)
     * @return WavAudioRecorder instance
     */

    public static WavAudioRecorder getInstance(int audioSource) {

        WavAudioRecorder result = null;

        int i=0;
        do

        {
            result = new WavAudioRecorder(audioSource, sampleRates[i], AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        } while((++i<sampleRates.length) & !(result.getState() == State.REC_PREPARED));

        return result;
    }

    /*
     * Change Audio resource while class is active.
     */
    public void changeAudioSource(int audioSource) {

        mAudioSource = audioSource;

        release();
        reset();

    }

    /**
     * Sets output file path
     *
     * @param fileName name of the file to be created
     *                 * <p/>
     *                 * <pre>
     *                 * <strong>Note:</strong> The method must be called before prepare()
     */
    public void setOutputFile(File fileName) {

        try {

            if (state == State.REC_INITIALIZED) {
                recordfile = fileName;

            }

        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(WavAudioRecorder.class.getName(), e.getMessage());
            } else {
                Log.e(WavAudioRecorder.class.getName(), "Unknown error occured while setting mEditorOutput path");
            }
            state = State.REC_ERROR;
        }

    }
    /**
     * Sends audio data to object that implements the AudioDataReceivedListener interface
     * Useful for drawing
     *
     * @param listener
     */

    public void setRecordWaveformListener(AudioDataReceivedListener listener) {

        mListener = listener;

    }

    /**
     * Prepares the recorder for recording, in case the AudioRecord is not initialized or the file path was not set
     * the recorder is set to the ERROR state, which makes a reconstruction necessary.
     * Otherwise prepares the WAVE file with the proper header.
     * <p/>
     *
     */
    public void prepare() {

        // Create the AudioRecord instance
        audioRecorder = new AudioRecord(mAudioSource, sRate, mChannelConfig, mAudioFormat, mBufferSize);

        // AudioRecord instance is not initialized
        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {

            Log.e(TAG, "AudioRecord initialization failed");
        }

        // Check whether a noise suppressor is available
        NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(audioRecorder.getAudioSessionId());

        if (noiseSuppressor == null) {
            Log.e(TAG, " NoiseSupressor not present");
        } else {
            Log.e(TAG, "NoiseSuppressor enabled!");

        }

        try {

            if ((audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) && (recordfile != null) ) {


                Log.e(TAG, "AudioRecord initized :");
                randomAccessWriter = new RandomAccessFile(recordfile, "rw");
                randomAccessWriter.setLength(0);
                /**
                 * uncompressed(WAV) wave format header:
                 *      4 bytes: Subchunk1Size = 16
                 *      2 bytes: AudioFormat = 1
                 *      2 bytes: NumChannels (mono = 1, stereo = 2)
                 *      4 bytes: SampleRate
                 *      4 bytes: ByteRate = SampleRate * NumChannels * BitsPerSample/8
                 *      2 bytes: BlockAlign = NumChannels * BitsPerSample/8 (byte_per_frame)
                 *      2 bytes: BitsPerSample (8,16)
                 */


                // write the wav file per the wav file format
                randomAccessWriter.writeBytes("RIFF");																		// RIFF
                randomAccessWriter.writeInt(0); 																			// payload + 36 bytes for header, updated when data stream is complete
                randomAccessWriter.writeBytes("WAVE"); 																		// WAVE
                randomAccessWriter.writeBytes("fmt ");
                randomAccessWriter.writeInt(Integer.reverseBytes(16)); 														// Sub-chunk size, 16 for PCM /reverse
                randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); 												// AudioFormat, 1 for PCM /reverse
                randomAccessWriter.writeShort(Short.reverseBytes(nChannels));											// Number of channels /reverse
                randomAccessWriter.writeInt(Integer.reverseBytes(sRate)); 													// Sample rate /reverse
                randomAccessWriter.writeInt(Integer.reverseBytes(sRate * nChannels * mBitsPersample / 8)); // Bytes/sec = Sample rate * block align /reverse
                randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * mBitsPersample / 8))); 				// Block align (byte per frame) = number of channels * bits per sample /reverse
                randomAccessWriter.writeShort(Short.reverseBytes(mBitsPersample)); 											// Bits/sample /reverse
                randomAccessWriter.writeBytes("data");  																	// Data chunckId
                randomAccessWriter.writeInt(0); 																		    // Chunk size, zero (0) for live streaming update when stream is complete.


               // 	buffer    byte array to read audio data, does not depend on the resolution
                buffer = new byte[mPeriodInFrames*mBitsPersample/8*nChannels];

                payloadSize = 0;




            } else {

                Log.e(WavAudioRecorder.class.getName(), "prepare() method called on illegal state");
                release();
                state = State.REC_ERROR;
                return;
            }

        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(WavAudioRecorder.class.getName(), e.getMessage());
            } else {
                Log.e(WavAudioRecorder.class.getName(), "Unknown error occured in prepare()");
            }
            state = State.REC_ERROR;
            return;
        }

        state = State.REC_PREPARED;
    }


    /**
     * Releases the resources associated with this class
     *
     */
    public void release() {

        // A recording, running or paused, is stopped first, so its header holds the final sizes.
        if (state == State.REC_RECORDING || state == State.REC_PAUSED) {
            stop();
        }
        if (state == State.REC_STOPPED || state == State.REC_READY || state == State.REC_PREPARED) {

            try {

                randomAccessWriter.close(); // Closing random access file
            } catch (IOException e) {
                Log.e(TAG, "I/O exception occured while closing mEditorOutput file");
            }
            if (audioRecorder != null) {
                audioRecorder.release();
                audioRecorder = null;


            }

        }
        state = State.REC_RELEASED;
        Log.e(TAG, "onRelease state : " + getState());
    }

    /**
     *
     * Resets the recorder to the INITIALIZED state,
     * as if it was just created, deleting the recorded file.
     */
    public void reset() {

        try {
            if (state != State.REC_ERROR || state != State.REC_RELEASED) {

                if (recordfile != null) {
                    recordfile.delete();    // Delete recorded file
                }
                recordfile = null;      // Reset file path
                state = State.REC_INITIALIZED;

            }
        } catch (Exception e) {


            Log.e(WavAudioRecorder.class.getName(), e.getMessage());
            state = State.REC_ERROR;
        }
        Log.e(TAG,"onReset state : "+getState());

    }

    /**
     * * Starts the recording, in case the recorder is not in the PREPARED state
     * the recorder is set to the ERROR state, which makes a reconstruction necessary.
     * Otherwise a thread reads the audio data, writes it to the file and passes it to the listener.
     */
    public void start() {
        // Recording starts

        if (state != State.REC_PREPARED) {
            Log.e(TAG, "start() called on illegal state");
            state = State.REC_ERROR;
        } else {
            // start recording; the state is set before the thread runs, so stop or pause may
            // follow at once
                audioRecorder.startRecording();
                state = State.REC_RECORDING;
                mShouldContinue.set(true);
                mThread = new Thread(new Runnable() {
                    public void run() {

                        try {
                            while (mShouldContinue.get()) {

                                int read = audioRecorder.read(buffer, 0, buffer.length); //Fill buffer with available audio
                                if (read < 0) break; // an error code: no audio comes
                                // Write the bytes read to file
                                randomAccessWriter.write(buffer, 0, read);

                                payloadSize += read;

                                short[] shortArray = new short[read/2];  //Each value will be used in de graph with 2 bytes
                                ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);

                                // The screen drops its listener when it goes
                                if (mListener != null) mListener.onAudioDataReceived(shortArray);

                            }
                        }
                             catch(IOException e){
                                    Log.e(TAG, "Error occurred. Recording is aborted");
                        e.printStackTrace();
                    }

                }});



                mThread.start();


        }
    }


    /**
     *  Stops the recording.
     * In case of further usage, a reset is needed.
     * The WAVE header is updated with the final size.
     */
    public void stop() {


        mShouldContinue.set(false);       // Data stream is completed set to false



        if (state == State.REC_RECORDING || state == State.REC_PAUSED) {


            if (mThread != null) {
                mThread.interrupt();
                joinRecordingThread();
                mThread = null;
            }

            audioRecorder.stop();

            try {

                    randomAccessWriter.seek(4); // Write size to RIFF header
                    randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                    randomAccessWriter.seek(40); // Write size to Subchunk2Size field
                    randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));


            } catch (IOException e) {
                Log.e(WavAudioRecorder.class.getName(), "I/O exception occured while closing mEditorOutput file");
                state = State.REC_ERROR;
            }

            state = State.REC_STOPPED;
        } else {
            Log.e(WavAudioRecorder.class.getName(), "stop() called on illegal state");
            state = State.REC_ERROR;
        }

        Log.e(TAG,"onStop state : "+getState());

    }

    /**
     * Waits for the recording thread's last write, so the sizes patched into the header afterwards
     * count every byte and are not overwritten by it.
     */
    private void joinRecordingThread() {
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while waiting for the recording thread");
        }
    }

    public void pause() {

        mShouldContinue.set(false);     // Data stream gets to an end

        if (state == State.REC_RECORDING) {

            audioRecorder.stop(); // pause audioRecorder

            if (mThread != null) {
                mThread.interrupt();
                joinRecordingThread();
                mThread = null;
            }



            try {

                randomAccessWriter.seek(4); // Write size to RIFF header
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                randomAccessWriter.seek(40); // Write size to Subchunk2Size field
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));


            } catch (IOException e) {
                Log.e(WavAudioRecorder.class.getName(), "I/O exception occured while closing mEditorOutput file");
                state = State.REC_ERROR;
            }

            state = State.REC_PAUSED;
        } else {
            Log.e(WavAudioRecorder.class.getName(), "stop() called on illegal state");
            state = State.REC_ERROR;
        }

        Log.e(TAG,"onPause state : "+getState());
    }

    public void resume() {

        if (state == State.REC_PAUSED) {
            state= State.REC_PREPARED ;

            // Continue writing at the end of the file
            try {
                randomAccessWriter.seek(randomAccessWriter.length());

            } catch (IOException e) {
                e.printStackTrace();
            }

            start();
        } else {
            Log.e(WavAudioRecorder.class.getName(), "Resume() called on illegal state");
            state = State.REC_ERROR;
        }

        Log.e(TAG,"onResume state : "+getState());
    }




}
