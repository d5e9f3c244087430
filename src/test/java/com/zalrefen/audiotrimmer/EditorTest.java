/*
 * Robolectric tests that drive the Editor end to end. Each test writes a source file on emulated
 * external storage, opens it through open, waits for decoding, and sets the seek bars, name and
 * kind through save. It then checks the clip's header and bytes against the source, and the kind
 * stored in HomeActivity's database. The MP3 test feeds the platform decoder through Robolectric's
 * media extractor and codec shadows.
 */
package com.zalrefen.audiotrimmer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private File library;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() {
        library = new File(Environment.getExternalStorageDirectory(), "AudioTrimmer_Files");
        TestAudio.standInForDurations();
        // The editor is reached from the home screen, which opens the kinds' database.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Opens the file in the Editor as HomeActivity.startEditor does, and waits for its decoding. */
    private static Editor open(File file) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getAbsolutePath()));
        intent.setClassName("com.zalrefen.audiotrimmer", "com.zalrefen.audiotrimmer.Editor");
        return open(intent);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s in all, idling the main looper each time so the
     * decoder's completion can run. It stops as soon as the length label no longer starts with
     * Decoding, which also covers a failed decode.
     */
    static Editor open(Intent intent) throws InterruptedException {
        Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();
        TextView length = editor.findViewById(R.id.editor_length);
        for (int i = 0; i < 500 && length.getText().toString().startsWith("Decoding"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return editor;
    }

    /**
     * Call this only after open has returned: SeekBar clamps progress to its max, which keeps its
     * default until onDecoded sets it in milliseconds.
     */
    static void save(Editor editor, int start, int end, String name, int kindButton) {
        ((SeekBar) editor.findViewById(R.id.editor_start)).setProgress(start);
        ((SeekBar) editor.findViewById(R.id.editor_end)).setProgress(end);
        ((EditText) editor.findViewById(R.id.editor_name)).setText(name);
        ((RadioGroup) editor.findViewById(R.id.editor_kind)).check(kindButton);
        editor.findViewById(R.id.editor_save).performClick();
    }

    @Test
    public void trimsAStereoFileIntoARingtone() throws Exception {
        // Three seconds of 44.1 kHz stereo, so the clip from 500 to 2000 ms covers frames 22050 to
        // 88200: 66150 frames of 4 bytes each, 264600 bytes, with 36 + 264600 in the RIFF size
        // field.
        File source = TestAudio.writeWav(new File(Environment.getExternalStorageDirectory(), "Music/song.wav"), 2, 44100, 3 * 44100);
        Editor editor = open(source);
        assertEquals("Length 0:03", ((TextView) editor.findViewById(R.id.editor_length)).getText().toString());

        save(editor, 500, 2000, "Clip one", R.id.kind_ringtone);
        assertTrue(editor.isFinishing());
        File clip = new File(library, "Clip one.wav");
        ByteBuffer wav = TestAudio.read(clip);
        assertEquals(44 + 264600, wav.capacity());
        assertEquals(36 + 264600, wav.getInt(4));
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(264600, wav.getInt(40));
        // The clip must equal the source bytes that start at frame 22050, just past the 44-byte
        // header.
        byte[] from = Arrays.copyOfRange(TestAudio.read(source).array(), 44 + 22050 * 4, 44 + 22050 * 4 + 264600);
        assertArrayEquals(from, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
        // Ringtone is the group's fourth button, so it is stored as kind 3.
        assertEquals(3, HomeActivity.mATDb.getItemInfo(clip.getAbsolutePath()));

        // Pausing and resuming home, then idling, makes the library list show the new clip with
        // the ringtone icon.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.get().findViewById(R.id.atLibrary_recycler_view);
        assertEquals("Clip one", ((TextView) list.getChildAt(0).findViewById(R.id.lib_title)).getText().toString());
        assertEquals(R.drawable.ringtone, shadowOf(list.getChildAt(0).findViewById(R.id.atLibraryType).getBackground()).getCreatedFromResId());
    }

    @Test
    public void savesAMonoFileWholeAsMusicAndANameAgainWithItsNewKind() throws Exception {
        File source = TestAudio.writeWav(new File(Environment.getExternalStorageDirectory(), "memo.wav"), 1, 8000, 2 * 8000);
        // Mono at 8000 Hz: 0 to 2000 ms is 16000 frames of 2 bytes each, 32000 bytes, which is the
        // whole source.
        save(open(source), 0, 2000, "Memo", R.id.kind_alarm);
        File memo = new File(library, "Memo.wav");
        assertEquals(1, HomeActivity.mATDb.getItemInfo(memo.getAbsolutePath()));

        // Saving again under the same name overwrites Memo.wav and changes its kind from alarm (1)
        // to music (0).
        save(open(source), 0, 2000, "Memo", R.id.kind_music);
        ByteBuffer wav = TestAudio.read(memo);
        assertEquals(1, wav.getShort(22));
        assertEquals(8000, wav.getInt(24));
        assertEquals(32000, wav.getInt(40));
        assertArrayEquals(Arrays.copyOfRange(TestAudio.read(source).array(), 44, 44 + 32000), Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
        assertEquals(0, HomeActivity.mATDb.getItemInfo(memo.getAbsolutePath()));
    }

    @Test
    public void refusesAnEmptyNameOrAnEndBeforeTheStart() throws Exception {
        Editor editor = open(TestAudio.writeWav(new File(Environment.getExternalStorageDirectory(), "a.wav"), 1, 8000, 8000));
        // A name of only spaces is empty once trimmed, and an end equal to the start is rejected;
        // neither case finishes the editor or writes a file.
        save(editor, 0, 1000, "  ", R.id.kind_music);
        assertEquals("Type a name for the file", ShadowToast.getTextOfLatestToast());
        save(editor, 600, 600, "Short", R.id.kind_music);
        assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertFalse(new File(library, "Short.wav").exists());
        assertFalse(new File(library, "  .wav").exists());
    }

    @Test
    public void showsTheWholeLengthOfASongPast48Seconds() throws Exception {
        // 75 seconds of 44.1 kHz stereo; both the length and the end bar's max must cover all of
        // it, 75000 ms.
        Editor editor = open(TestAudio.writeWav(new File(Environment.getExternalStorageDirectory(), "long.wav"), 2, 44100, 75 * 44100));
        assertEquals("Length 1:15", ((TextView) editor.findViewById(R.id.editor_length)).getText().toString());
        assertEquals(75000, ((SeekBar) editor.findViewById(R.id.editor_end)).getProgress());
    }

    @Test
    public void decodesAnMp3ToItsLastSampleThroughThePlatformDecoder() throws Exception {
        File mp3 = new File(Environment.getExternalStorageDirectory(), "show.mp3");
        Files.write(mp3.toPath(), new byte[]{'I', 'D', '3'});
        // 32000 16-bit samples, 64000 bytes, at 16000 Hz mono make 2 s. The codec copies input to
        // output unchanged, so the decoded WAV's data must equal these bytes.
        ByteBuffer pcm = ByteBuffer.allocate(64000).order(ByteOrder.LITTLE_ENDIAN);
        for (short i = 0; i < 32000; i++) {
            pcm.putShort(i);
        }
        byte[] samples = pcm.array();
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 16000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getAbsolutePath()), format, samples);
        // 4096-byte input and output buffers make the 64000 bytes pass through the decoder in
        // about 16 rounds; the lambda copies each input buffer straight to the output.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        Editor editor = open(mp3);
        assertEquals("Length 0:02", ((TextView) editor.findViewById(R.id.editor_length)).getText().toString());
        save(editor, 0, 2000, "Show", R.id.kind_music);
        ByteBuffer wav = TestAudio.read(new File(library, "Show.wav"));
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(64000, wav.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
    }

    @Test
    public void aFileWithNoAudioTrackIsRefusedAndNotShownAsTheFileBefore() throws Exception {
        // Opening a good file first leaves its decoded WAV in the cache, so the check below passes
        // only if the Editor clears that file before decoding the clip.
        open(TestAudio.writeWav(new File(Environment.getExternalStorageDirectory(), "a.wav"), 1, 8000, 8000));
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.3gp");
        Files.write(clip.toPath(), new byte[]{0});
        // The clip's only track is video, so the decoder has no audio to extract.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getAbsolutePath()),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[0]);

        Editor editor = open(clip);
        assertEquals("The file could not be decoded", ((TextView) editor.findViewById(R.id.editor_length)).getText().toString());
    }
}
