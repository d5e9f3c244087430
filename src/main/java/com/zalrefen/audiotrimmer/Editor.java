/*
 * Trims an audio file into a WAV clip. onCreate decodes the intent's file into a WAV in the cache;
 * onDecoded then reads the format from that WAV's header, sizes both seek bars in milliseconds and
 * shows the length. save turns the chosen milliseconds into frames, copies those bytes behind a
 * new header and records the kind. mChannels and mSampleRate carry the format from onDecoded to
 * save.
 */
package com.zalrefen.audiotrimmer;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the file given as the intent's data to a WAV in the cache, lets the user pick a start
 * and an end (in milliseconds), a name and a kind, and saves that part to the library folder.
 */
public class Editor extends AppCompatActivity {

    private static String TAG = "AT_EDITOR";
    private File mDecodedFile;
    private int mChannels, mSampleRate;
    private TextView mLength, mStartTime, mEndTime;
    private SeekBar mStart, mEnd;
    private EditText mName;
    private RadioGroup mKind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        mLength = findViewById(R.id.editor_length);
        mStartTime = findViewById(R.id.editor_start_time);
        mEndTime = findViewById(R.id.editor_end_time);
        mStart = findViewById(R.id.editor_start);
        mEnd = findViewById(R.id.editor_end);
        mName = findViewById(R.id.editor_name);
        mKind = findViewById(R.id.editor_kind);

        mStart.setOnSeekBarChangeListener(seekListener);
        mEnd.setOnSeekBarChangeListener(seekListener);
        findViewById(R.id.editor_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // The same decoded file that StartRecorder.onDelete removes. An earlier file's is removed
        // first, so a file that can't be decoded never shows it.
        mDecodedFile = new File(getCacheDir() + "/rec_decoded.wav");
        mDecodedFile.delete();
        // onDecoded is chained in onPostExecute so the header is read only after the decoder has
        // finished writing.
        new vo_Decoder(this, getIntent().getData().toString(), mDecodedFile.getAbsolutePath()) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                onDecoded();
            }
        }.execute();
    }

    /**
     * Reads channels, sample rate and data size from the decoded WAV's 44-byte header and lets the
     * start and end range over its length.
     */
    private void onDecoded() {
        // The standard PCM WAV header holds the channel count as a little-endian short at offset
        // 22, the sample rate at offset 24 and the data size at offset 40.
        byte[] header = new byte[44];
        try {
            RandomAccessFile wav = new RandomAccessFile(mDecodedFile, "r");
            wav.readFully(header);
            wav.close();
        } catch (IOException e) {
            Log.e(TAG, "Couldn't read the decoded file " + e);
            mLength.setText("The file could not be decoded");
            return;
        }
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        mChannels = fields.getShort(22);
        mSampleRate = fields.getInt(24);
        // 16-bit samples, two bytes each
        int length = AudioUtils.calculateAudioLength(fields.getInt(40) / 2, mSampleRate, mChannels);

        mLength.setText("Length " + formatTime(length));
        // Progress is in milliseconds: a 75 s file gives a max of 75000, and the end starts there,
        // so the whole file is selected at first.
        mStart.setMax(length);
        mEnd.setMax(length);
        mEnd.setProgress(length);
        showTimes();
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            showTimes();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void showTimes() {
        mStartTime.setText("Start " + formatTime(mStart.getProgress()));
        mEndTime.setText("End " + formatTime(mEnd.getProgress()));
    }

    /**
     * Gives whole minutes, then the leftover seconds truncated: 75000 ms gives 1:15 and 1999 ms
     * gives 0:01.
     */
    private static String formatTime(long ms) {
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));
    }

    /**
     * Writes the frames from start to end to AudioTrimmer_Files/<name>.wav, stores its kind
     * (0 music, 1 alarm, 2 notification, 3 ringtone) and closes the editor.
     */
    private void save() {
        String name = mName.getText().toString().trim();
        int start = mStart.getProgress();
        int end = mEnd.getProgress();
        if (name.isEmpty()) {
            Toast.makeText(this, "Type a name for the file", Toast.LENGTH_SHORT).show();
            return;
        }
        if (end <= start) {
            Toast.makeText(this, "The end must come after the start", Toast.LENGTH_SHORT).show();
            return;
        }

        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioTrimmer_Files");
        dir.mkdirs();
        File output = new File(dir, name + ".wav");
        int frameSize = mChannels * 2;
        // The long cast avoids int overflow, since 75000 ms times 44100 Hz is 3,307,500,000. A
        // start of 500 ms at 44100 Hz is frame 22050.
        long firstFrame = (long) start * mSampleRate / 1000;
        // Both ends become whole frames before subtracting, so the count is always whole frames:
        // 500 to 2000 ms of stereo at 44100 Hz gives (88200 - 22050) * 4 = 264600 bytes.
        long left = ((long) end * mSampleRate / 1000 - firstFrame) * frameSize;
        try {
            RandomAccessFile reader = new RandomAccessFile(mDecodedFile, "r");
            RandomAccessFile writer = new RandomAccessFile(output, "rw");
            // The header is written first so the samples start at offset 44; its size fields are
            // rewritten below.
            vo_Decoder.wavHeaderWriter(writer, (short) mChannels, mSampleRate);
            reader.seek(44 + firstFrame * frameSize);
            byte[] buffer = new byte[65536];
            int read;
            // The loop ends when the range is copied or the source runs out, so an end past the
            // data yields a shorter clip.
            while (left > 0 && (read = reader.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                writer.write(buffer, 0, read);
                left -= read;
            }
            int dataSize = (int) writer.length() - 44;
            writer.seek(4);
            // writeInt is big-endian, so the bytes are reversed for WAV's little-endian fields;
            // the RIFF size is the data size plus the 36 remaining header bytes.
            writer.writeInt(Integer.reverseBytes(36 + dataSize));
            writer.seek(40);
            writer.writeInt(Integer.reverseBytes(dataSize));
            writer.close();
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Couldn't save " + output + e);
            Toast.makeText(this, "The file could not be saved", Toast.LENGTH_SHORT).show();
            return;
        }

        // The checked button's position in the group is the stored kind, so the layout's button
        // order must match the values 0 to 3.
        int kind = mKind.indexOfChild(findViewById(mKind.getCheckedRadioButtonId()));
        // Removing the entry first lets a repeat save under the same name change the stored kind.
        HomeActivity.mATDb.removeItem(output.getAbsolutePath());
        HomeActivity.mATDb.addItemInfo(output.getAbsolutePath(), kind);
        finish();
    }
}
