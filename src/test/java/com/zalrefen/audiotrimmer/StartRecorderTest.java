/*
 * Drives the recording screen under Robolectric through record, pause, play, resume, stop and
 * delete. Along the way it checks the WAV written to untitled.wav in the cache folder and the
 * intent that hands that file to the Editor. TestMicrophone feeds a tone at real pace, so each
 * Thread.sleep becomes about that much audio at 176400 bytes per second (44100 frames × 2 channels
 * × 2 bytes). TestAudio.standInForDurations lets the media classes learn durations from WAV
 * headers. setUp builds a fresh screen before every test, and tap and confirm idle the main looper
 * so posted work runs before the asserts.
 */
package com.zalrefen.audiotrimmer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartRecorderTest {

    private ActivityController<StartRecorder> controller;
    private StartRecorder recorder;
    /**
     * The file the screen records into, as the tests expect it to be named and placed.
     */
    private File recording;

    @Before
    public void setUp() {
        // The recorder is kept for the whole process; each test starts with a new one.
        ReflectionHelpers.setStaticField(StartRecorder.class, "mRecorder", null);
        // Installed before the activity is built, so every media file opened afterwards gets its
        // duration from its header.
        TestAudio.standInForDurations();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.PERMISSIONS_AT_BASIC);
        controller = Robolectric.buildActivity(StartRecorder.class).setup();
        recorder = controller.get();
        recording = new File(recorder.getCacheDir(), "untitled.wav");
    }

    private void tap(int id) {
        recorder.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the newest AlertDialog; one must already be showing, or
     * getLatestDialog gives none or an older one.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Record (or resume) for about ms milliseconds, then pause. */
    private void recordFor(long ms) throws InterruptedException {
        tap(R.id.record);
        // Real time must pass because TestMicrophone paces its reads by the clock; idling the
        // looper would add no audio.
        Thread.sleep(ms);
        tap(R.id.record);
    }

    /** Checks the 44-byte header of a stereo 44.1 kHz 16-bit WAV against the file's size; returns its data size. */
    private static int checkHeader(File file) throws Exception {
        ByteBuffer wav = TestAudio.read(file);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals("data", new String(wav.array(), 36, 4));
        // The RIFF size counts everything after its first 8 bytes.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        // The data size must equal the file length minus the 44-byte header, so a header left
        // stale after more audio was written fails here.
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        return wav.getInt(40);
    }

    @Test
    public void recordsPausesPlaysResumesAndHandsTheFileToTheEditor() throws Exception {
        recordFor(2000);
        int firstPart = checkHeader(recording);
        // 2000 ms at 176400 bytes/s would be 352800 bytes; the window of 264600 to 529200 allows
        // for start-up delay and timing jitter.
        assertTrue(firstPart > 176400 * 1.5 && firstPart < 176400 * 3);
        // Kept to prove below that resuming appends without touching the bytes already written.
        byte[] paused = TestAudio.read(recording).array();

        tap(R.id.recordPlay);
        // Moves the main looper's clock 500 ms ahead so the playback progress, expected at 400 or
        // more, can be checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SeekBar seekBar = recorder.findViewById(R.id.recordSeekBar);
        // The maximum is the duration in ms from the data size: bytes × 1000 / 176400, so 352800
        // bytes give 2000.
        assertEquals(firstPart * 1000L / 176400, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 400);

        // Pressing record again resumes into the same file.
        tap(R.id.record);
        Thread.sleep(1000);
        tap(R.id.recordStop);
        int whole = checkHeader(recording);
        // At least half a second more audio, 88200 bytes, than the first part.
        assertTrue(whole > firstPart + 176400 / 2);
        byte[] done = TestAudio.read(recording).array();
        // The first part's samples, after the 44-byte header, must be byte for byte unchanged.
        assertArrayEquals(Arrays.copyOfRange(paused, 44, 44 + firstPart), Arrays.copyOfRange(done, 44, 44 + firstPart));

        // Stopping a long enough take finishes the screen and starts the Editor with the file's
        // absolute path as its data.
        assertTrue(recorder.isFinishing());
        Intent edit = shadowOf(recorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("com.zalrefen.audiotrimmer.Editor", edit.getComponent().getClassName());
        assertEquals(recording.getAbsolutePath(), edit.getData().toString());

        // The Editor, reached from the home screen, opens the recording and saves it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Opens the Editor with the recorder's intent and saves the span from 0 to 2500 ms under
        // the name Take as music.
        EditorTest.save(EditorTest.open(edit), 0, 2500, "Take", R.id.kind_music);
        File take = new File(Environment.getExternalStorageDirectory(), "AudioTrimmer_Files/Take.wav");
        // 2500 ms × 176400 / 1000 = 441000 data bytes: the saved file holds exactly the chosen
        // span.
        assertEquals(2500 * 176400 / 1000, TestAudio.read(take).getInt(40));
    }

    @Test
    public void deleteConfirmedRemovesTheRecordingAndLeavesOnlyRecord() throws Exception {
        recordFor(300);
        // After a confirmed delete, only record is enabled and the shared recorder no longer holds
        // an AudioRecord.
        tap(R.id.recordDelete);
        confirm();
        assertFalse(recording.exists());
        assertTrue(recorder.findViewById(R.id.record).isEnabled());
        assertFalse(recorder.findViewById(R.id.recordPlay).isEnabled());
        assertFalse(recorder.findViewById(R.id.recordStop).isEnabled());
        assertFalse(recorder.findViewById(R.id.recordDelete).isEnabled());
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StartRecorder.class, "mRecorder"), "audioRecorder"));

        // The DeleteRecording dialog does the same.
        recordFor(300);
        assertTrue(recording.exists());
        recorder.showRecordDeleteDialog();
        // Idling lets the dialog show before confirm looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertFalse(recording.exists());
        assertFalse(recorder.findViewById(R.id.recordDelete).isEnabled());
    }

    @Test
    public void aShortRecordingIsDrawnThenRefusedAndDeleted() throws Exception {
        tap(R.id.record);
        // Recording is left running so the waveform has a live buffer to draw.
        Thread.sleep(300);

        // The waveform draws the last buffer the microphone gave: a tone of amplitude 8000.
        LiveWaveformView waveform = recorder.findViewById(R.id.waveformView);
        float[][] lines = new float[1][];
        // A Canvas that only keeps the points given to drawLines; if nothing is drawn, lines[0]
        // stays null and the loop below throws.
        waveform.draw(new Canvas() {
            @Override
            public void drawLines(float[] points, Paint paint) {
                lines[0] = points;
            }
        });
        // Screen y grows downward, so the highest peak is the smallest y; the search starts at the
        // centre line.
        float centre = waveform.getHeight() / 2f, highest = centre;
        // Points come as x0, y0, x1, y1 per segment, so odd indexes are the y values.
        for (int i = 1; i < lines[0].length; i += 2) {
            highest = Math.min(highest, lines[0][i]);
        }
        // One segment joins each pair of neighbouring x positions, 4 floats each: a width of 100
        // gives 99 × 4 = 396 floats.
        assertEquals((waveform.getWidth() - 1) * 4, lines[0].length);
        // A peak of 8000 out of 32768 rises that fraction of the half-height above centre: with a
        // height of 200, y ≈ 100 − 24.4 = 75.6, with 2 px of slack.
        assertEquals(centre - TestMicrophone.AMPLITUDE * centre / 32768, highest, 2);

        // About 300 ms is too short: the screen shows the refusal in a dialog fragment, deletes
        // the file and stays open.
        tap(R.id.recordStop);
        DialogFragment notification = (DialogFragment) recorder.getSupportFragmentManager().findFragmentByTag("VoiceOver Session");
        assertTrue(notification.getDialog().isShowing());
        assertEquals("Recorded file duration is too short. Please record again.",
                ((TextView) notification.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(recording.exists());
        assertFalse(recorder.isFinishing());
    }

    @Test
    public void aRecordingThatCantBeOpenedIsNotShownPlayingAndLeavingReleasesThePlayer() throws Exception {
        recordFor(1200);
        File away = new File(recording.getPath() + ".away");
        // With the file moved away, playing can't open it, and the play button must keep its play
        // icon.
        assertTrue(recording.renameTo(away));
        tap(R.id.recordPlay);
        assertEquals(R.drawable.ic_play_circle_outline_black_36dp, shadowOf(recorder.findViewById(R.id.recordPlay).getBackground()).getCreatedFromResId());

        // Once the file is back in place, playing works.
        assertTrue(away.renameTo(recording));
        tap(R.id.recordPlay);
        MediaPlayer player = ReflectionHelpers.getField(recorder, "mPlayer");
        assertTrue(player.isPlaying());
        // Tearing the screen down in lifecycle order must release the player, whose shadow state
        // becomes END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The recorder outlives the screen but no longer holds it.
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StartRecorder.class, "mRecorder"), "mListener"));
    }

    @Test
    public void theRecorderFailsIntoErrorStopsRightAfterStartAndAfterAPause() throws Exception {
        // Uses WavAudioRecorder directly, without the screen.
        WavAudioRecorder wav = WavAudioRecorder.getInstance(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        // The folder doesn't exist, so prepare can't open the file and the state becomes
        // REC_ERROR.
        wav.setOutputFile(new File(recorder.getCacheDir(), "missing/take.wav"));
        wav.prepare();
        assertEquals(WavAudioRecorder.State.REC_ERROR, wav.getState());

        // reset leaves the error behind so the recorder can be prepared again.
        wav.reset();
        wav.setOutputFile(recording);
        wav.prepare();
        wav.start();
        // Stopping right after start, possibly before any audio is read, must still leave a valid
        // header, even with no data.
        wav.stop();
        assertEquals(WavAudioRecorder.State.REC_STOPPED, wav.getState());
        wav.release();
        checkHeader(recording);

        wav.reset();
        wav.setOutputFile(recording);
        wav.prepare();
        wav.start();
        Thread.sleep(300);
        wav.pause();
        // Stopping after a pause must still reach REC_STOPPED; the header counts the roughly 300
        // ms already written, and release lets go of the AudioRecord.
        wav.stop();
        assertEquals(WavAudioRecorder.State.REC_STOPPED, wav.getState());
        wav.release();
        assertNull(ReflectionHelpers.getField(wav, "audioRecorder"));
        assertTrue(checkHeader(recording) > 0);
    }
}
