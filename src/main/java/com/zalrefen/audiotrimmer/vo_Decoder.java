package com.zalrefen.audiotrimmer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Decodes inputFile into outputFile off the UI thread.
 */
public class vo_Decoder extends AsyncTask<String,Integer,String> {
    public static String TAG ="VO_DECODER";

    static {
        // The native decoder's library (a stand-in from stubs/jni here).
        System.loadLibrary("wavdecoder");
    }

    vo_Decoder(){}

    int mChannels;
    int mSampleRate;

    vo_Decoder(Context context,String input,String output){
        mContext=context;
        inputFile =input;
        outputFile =output;
    }

    //passing the input and output parameters

    String inputFile,outputFile;


    Context mContext;
    private RandomAccessFile randomAccessWriter;

    @Override
    protected void onPreExecute() {
        File file = new File(inputFile);

        if(!(file.exists())){
            try {
                throw new FileNotFoundException(inputFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The extension is the text after the last dot. A name without a dot returns before
        // super.onPreExecute.
        String[] components = inputFile.toLowerCase().split("\\.");

        if (components.length < 2) {
            return;
        }
        //check if file extension is supported

        if(!Arrays.asList(getSupportedExtensions()).contains(components[components.length - 1])){

            Log.e(TAG,"File not supported");
        }
        Log.e(TAG,"File Supported");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    public String doInBackground(String... strings) {

        int returnvalue= loadWorkspaceSuperPowered(inputFile,outputFile);
        Log.e(TAG,"Return "+returnvalue);
        // A -1 from the native decoder switches to platform decoding into a temporary WAV in the
        // cache dir. That WAV, once whole, is then passed to the native decoder.
        if(returnvalue == -1){
            publishProgress(1);

            String tempFile=  new File(mContext.getCacheDir()+"/decoder_temp.wav").getAbsolutePath();
            if (loadWorkspaceMediaFw(tempFile) == 0)
                loadWorkspaceSuperPowered(tempFile,outputFile);

        }

        return null;


    }

    private int loadWorkspaceMediaFw(String outputFile) {

        MediaExtractor extractor;
        MediaFormat format;

        Log.e(TAG,"Input "+inputFile+outputFile);

        try {

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            MediaCodec decoder;
            format = null;
            extractor = new MediaExtractor();
            extractor.setDataSource(inputFile);

            int i;

            for (i = 0; i < extractor.getTrackCount(); i++) {

                format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }

            if (i == extractor.getTrackCount()) {
                Log.e(TAG, "No audio track found in " + inputFile);
                extractor.release();
                return -1;
            }

            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);


            // Duration is in microseconds. For example, 2,500,000 µs at 44100 Hz gives 110250
            // samples.
            int numSamples = (int) ( ((float)(format.getLong(MediaFormat.KEY_DURATION)) / 1000000) * mSampleRate + 0.5f);

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));

            decoder.configure(format,null,null,0);
            decoder.start();


            ByteBuffer[] bgDecoderInputBuffers = decoder.getInputBuffers(); //bgDecoderInputBuffers-->buffer queue
            ByteBuffer[] bgDecoderOutputBuffers = decoder.getOutputBuffers();
            int dataSize=0;

            randomAccessWriter= new RandomAccessFile(outputFile,"rw");
            wavHeaderWriter(randomAccessWriter,(short)mChannels,mSampleRate);


            boolean done_reading = false;
            long tot_size_read = 0;

            //start of extraction

            boolean firstSampleData = true;
            while (true) {
                // The timeout is in microseconds, so this waits up to 10 ms.
                int bufIndex = decoder.dequeueInputBuffer(10000); //Input Buffer Index is passed here
                if (!done_reading && bufIndex >= 0) {

                    int sampleSize= extractor.readSampleData(bgDecoderInputBuffers[bufIndex],0);
                    if (firstSampleData
                            && format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm")
                            && sampleSize == 2) {
                        // The first two bytes of an AAC stream hold stream info rather than
                        // audio data; the codec is already configured, so they are skipped.
                        extractor.advance();
                        tot_size_read += sampleSize;
                    } else if (sampleSize < 0) {
                        // All samples have been read.
                        sampleSize=0;
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer carries the end-of-stream flag; the decoder is drained until its
                        // output carries that flag too.
                        decoder.queueInputBuffer(bufIndex, 0, sampleSize, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        done_reading = true;
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(bufIndex, 0, sampleSize, presentationTimeUs, 0);
                        extractor.advance();
                        tot_size_read += sampleSize;
                    }

                    firstSampleData = false;
                }

                //Get the decoded audio from OutPut Buffer

                int bgBuf=decoder.dequeueOutputBuffer(bufferInfo,10000);
                byte[] bgBuffer = new byte[bufferInfo.size]; //to store the decoded data in bytes
                if (bgBuf >= 0) {
                    ByteBuffer buf = bgDecoderOutputBuffers[bgBuf];

                    buf.get(bgBuffer); // Transfers data from the buffer to dst, start placing at 0 and size is determined by dst.length
                    // Resets position and limit so the codec gets the buffer back in a reusable
                    // state.
                    buf.clear();
                    dataSize+=bgBuffer.length;
                    randomAccessWriter.write(bgBuffer,0,bgBuffer.length);
                    decoder.releaseOutputBuffer(bgBuf, false);
                    // The end-of-stream output, often empty, is written before leaving, since it
                    // may still carry data.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){ break; }


                } else if (bgBuf == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // After this signal, indexes refer to the new array, so the cached array must
                    // be refetched before the next output index is used.
                    bgDecoderOutputBuffers = decoder.getOutputBuffers();
                } else if (bgBuf == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Subsequent data will conform to new format.
                    MediaFormat bgFormat =decoder.getOutputFormat();
                }

            }
            // The size fields can only be filled in once all decoded bytes are written, so
            // placeholders from wavHeaderWriter are patched here. Offset 4 is the RIFF chunk size
            // in the 44-byte header.
            randomAccessWriter.seek(4); // Write size to RIFF header
            // The RIFF size counts every byte after its own 8-byte "RIFF"+size prefix, which is
            // the 36 remaining header bytes plus the data. For example, 1000 data bytes give 1036.
            randomAccessWriter.writeInt(Integer.reverseBytes(36+dataSize));

            // Offset 40 is the data chunk size, the last four bytes of the header.
            randomAccessWriter.seek(40); // Write size to Subchunk2Size field
            randomAccessWriter.writeInt(Integer.reverseBytes(dataSize));

            randomAccessWriter.close();


            extractor.release();
            decoder.stop();
            decoder.release();

        }catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    private int loadWorkspaceSuperPowered(
            String inputFile, String outputFile) {
        Log.e(TAG,"IO"+outputFile+"  "+inputFile);
        return SuperPoweredWavDecder(inputFile, outputFile);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }

    static void wavHeaderWriter(RandomAccessFile randomAccessWriter, short nChannels, int sRate) {

        short mBitsPersample=16; // header of 44 bytes
        try{
            // Truncates any earlier file so no stale bytes remain past the new data.
            randomAccessWriter.setLength(0);
            randomAccessWriter.writeBytes("RIFF");
            // Placeholder for the RIFF size, patched after decoding.
            randomAccessWriter.writeInt(0);
            randomAccessWriter.writeBytes("WAVE");
            randomAccessWriter.writeBytes("fmt ");
            // RandomAccessFile writes big-endian, but WAV fields are little-endian, so each number
            // is byte-swapped first.
            randomAccessWriter.writeInt(Integer.reverseBytes(16));// Sub Chunk Size
            randomAccessWriter.writeShort(Short.reverseBytes((short)1)); //Audio format 1 for PCM
            randomAccessWriter.writeShort(Short.reverseBytes( nChannels));// number of channels
            randomAccessWriter.writeInt(Integer.reverseBytes(sRate));// sample rate
            // Byte rate is rate × channels × 2 bytes. For example, 44100 Hz stereo gives 176400.
            randomAccessWriter.writeInt(Integer.reverseBytes(sRate * nChannels * mBitsPersample / 8));// byte rate
            // Block align is bytes per frame. Stereo 16-bit gives 4.
            randomAccessWriter.writeShort(Short.reverseBytes((short)(nChannels * mBitsPersample / 8))); //block align
            randomAccessWriter.writeShort(Short.reverseBytes(mBitsPersample));// Bits per sample
            randomAccessWriter.writeBytes("data");
            // Placeholder for the data size, patched after decoding.
            randomAccessWriter.writeInt(0);
        }catch(Exception e){}
    }


    public static String[] getSupportedExtensions() {
        return new String[]{"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    }

    public static boolean isFilenameSupported( String filename) {
        boolean matchFound = false;
        for(String extension: vo_Decoder.getSupportedExtensions()) {
            // Matching ignores case, as onPreExecute does by lowercasing first, so "SONG.MP3" matches.
            if (filename.toLowerCase().endsWith("." + extension)) {
                matchFound = true;
                break;
            }
        }
        return matchFound;
    }

    public native int SuperPoweredWavDecder(String inputFile, String outputFile );

}
