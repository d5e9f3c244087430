/*
 * Drives a record, pause, resume, preview and stop cycle for a WAV capture in the app cache, then
 * hands the finished file to the editor screen. One click listener serves all four buttons. The
 * record button branches on the shared recorder's current state, and a Chronometer, a blinking
 * indicator and the enabled buttons follow that state. While capture is paused, the audio can be
 * previewed with a MediaPlayer whose position is polled into a seek bar. Stopping checks that the
 * file lasts at least a second before this screen finishes and the editor starts; a shorter file
 * is deleted and the user can record again.
 */
package com.zalrefen.audiotrimmer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class StartRecorder extends AppCompatActivity {

    /**
     * Static, so one recorder is shared by every instance of this screen and survives it being
     * recreated; onCreate builds it only while it is still null.
     */
    static private WavAudioRecorder mRecorder;

    private static String TAG = "AT_RECORDER";
    /**
     * Cache file that the recorder writes and that playback and the duration check read. It has a
     * fixed name, so each new session deletes and overwrites the previous recording.
     */
    public static File mRecordFilePath = null;
    private ImageButton btnRecord, btnPlay, btnDelete;
    private Button btnDone;
    private ImageView recInd;
    private TextView recState, recTimeElapsed, recDuration, setChannel, setFq;
    private TableLayout recSeekbar;
    private LinearLayout mRecTimer;
    private RelativeLayout mRecWidget, mPlaybackWidget;
    private TableRow recIndPanel;
    private LiveWaveformView mRealtimeWaveformView;
    public static final int DELETE_RECORDING_DIALOG = 1;

    private Chronometer mChronometer;
    /**
     * Chronometer offset kept across pauses, stored as base minus now, so it is zero or negative;
     * zero means counting starts fresh.
     */
    long timeWhenStopped = 0;
    /**
     * Last playback position in milliseconds, polled by the seek-bar updater.
     */
    double timeElapsed = 0;
    /**
     * Passed to the recorder factory only the first time the shared recorder is created.
     */
    private static int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    Animation recIndicator = null;
    long recorderStartTime = 0; // system time when we start recording.

    private SeekBar recordSeekBar;
    /**
     * Preview player; it is null whenever nothing is loaded, and a null player is also what ends
     * the seek-bar updater loop.
     */
    private MediaPlayer mPlayer = null;

    private File mOutputFilePath = null;
    /**
     * Duration in milliseconds measured by the last checkDurationValidity call.
     */
    long mRecordedFileduration = 0;


    public static SharedPreferences mSharedPreference;
    public static LinearLayout mBannerView;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Created on the UI thread, so the seek-bar updater it reposts runs there too.
     */
    Handler durationHandler = new Handler();

    /**
     * Set once the footer banner reports a load; it is static, so it stays set beyond this screen.
     */
    public static boolean isAdLoaded = false;



    public static StartRecorder newInstance() {
        return new StartRecorder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_fragment_record);

        btnRecord = findViewById(R.id.record);
        btnPlay = findViewById(R.id.recordPlay);
        btnDone = findViewById(R.id.recordStop);
        btnDelete = findViewById(R.id.recordDelete);
        recInd = findViewById(R.id.recIndicator);
        recState = findViewById(R.id.recState);
        mRecTimer = findViewById(R.id.recTimer);
        recSeekbar = findViewById(R.id.recSeekBar);
        recIndPanel = findViewById(R.id.recIndPanel);
        recordSeekBar = findViewById(R.id.recordSeekBar);
        recTimeElapsed = findViewById(R.id.recTimeElapsed);
        recDuration = findViewById(R.id.recDuration);
        setChannel = findViewById(R.id.setChannel);
        setFq = findViewById(R.id.setFq);

        // for ad bottom banner
        mBannerView = findViewById(R.id.banner_view);
        coordinatorLayout = findViewById(R.id.coodinatoreLayout);

        // All four buttons share one listener that dispatches on the view id.
        btnRecord.setOnClickListener(btnClick);
        btnPlay.setOnClickListener(btnClick);
        btnDone.setOnClickListener(btnClick);
        btnDelete.setOnClickListener(btnClick);

        // Enable Only Record Button
        btnPlay.setEnabled(false);
        btnDone.setEnabled(false);
        btnDelete.setEnabled(false);

        // Reuses the recorder left over from an earlier instance of this screen instead of
        // creating another.
        if (null == mRecorder) {
            mRecorder = WavAudioRecorder.getInstance(mAudioSource);
        }

        // Each captured buffer of samples is pushed to the live waveform view; onDestroy removes
        // this listener because the recorder outlives the activity.
        mRecorder.setRecordWaveformListener(new AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] buffer) {
                mRealtimeWaveformView.setSamples(buffer);
            }
        });

        mRealtimeWaveformView = findViewById(R.id.waveformView);
        mChronometer = findViewById(R.id.chronometer);

        // Fading from transparent to opaque, reversed and repeated without end, makes the
        // recording dot blink.
        recIndicator = new AlphaAnimation(0.0f, 1.0f);
        recIndicator.setDuration(250); //You can manage the blinking time with this parameter
        recIndicator.setStartOffset(20);
        recIndicator.setRepeatMode(Animation.REVERSE);
        recIndicator.setRepeatCount(Animation.INFINITE);

        recordSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar can be dragged while no preview is loaded, and then there is nothing to
                // seek.
                if (mPlayer == null) {
                    return;
                }

                // Only user drags seek; the updater's own setProgress calls arrive with fromUser
                // false, so they don't feed back into the player. Progress is in milliseconds
                // because the max is set to the player's duration.
                if (mPlayer != null && fromUser) {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        /* Create the File path */
        mRecordFilePath = new File(getCacheDir() + "/untitled.wav");

        // Premium Support
        if (HomeActivity.premiumUser() == false) {
            // For non-premium users the ad manager's static context and view are set before the
            // banner loads, and the banner container is shown only once an ad arrives; premium
            // users get the container hidden at once.
            at_advManager.mContext = getApplicationContext();
            at_advManager.voAdv_FooterBanner = findViewById(R.id.atAdView);
            at_advManager.loadFooterBanner();

            at_advManager.voAdv_FooterBanner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Make it visible now.
                    super.onAdLoaded();

                    if (mBannerView != null) {
                        mBannerView.setVisibility(View.VISIBLE);
                        isAdLoaded = true;
                    }
                }
            });
        } else {
            mBannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the footer banner resume together with the screen.
        at_advManager.onResumeFooterBannerView();
    }

    /**
     * Releases the player, which also ends the playback updater, and lets the recorder, which
     * outlives this screen, drop its waveform listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            stopPlaying();
        }
        mRecorder.setRecordWaveformListener(null);
    }

    /**
     * Runs from the delete confirmation: it removes the decoded copy in the cache and returns the
     * recorder and controls to the pre-recording state. The untitled.wav file itself is left in
     * place until the next session deletes it before writing.
     */
    void onDelete() {
        // Delete decoded file as well
        File fp = new File(getCacheDir() + "/rec_decoded.wav");
        if (fp != null)
            fp.delete();
        // Release comes before reset, so the recorder drops its resources and is then ready to
        // take a new output file.
        mRecorder.release();
        mRecorder.reset();
        // Setting the base to now makes the chronometer show zero; zeroing timeWhenStopped below
        // keeps the next start from adding back the old offset.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        btnDelete.setEnabled(false);
        btnDelete.setBackgroundResource(R.drawable.ic_delete_grey_800_36dp);
        btnDone.setEnabled(false);
        btnPlay.setEnabled(false);
        btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_grey_800_36dp);
        recState.setVisibility(View.GONE);
        recSeekbar.setVisibility(View.GONE);
        recIndPanel.setVisibility(View.VISIBLE);
        timeWhenStopped = 0;
    }

    /**
     * Removes any old file, points the recorder at the cache path and starts capture only when the
     * recorder reports the initialized state; in any other state it is just given the path.
     */
    private void startRecordingSession() {
        if (mRecordFilePath != null) {
            mRecordFilePath.delete();
        }

        mRecorder.setOutputFile(mRecordFilePath);

        // prepare must come before start, and both are skipped unless the recorder is freshly
        // initialized, which is why the click handler resets it first when it is in the error or
        // released state.
        if (WavAudioRecorder.State.REC_INITIALIZED == mRecorder.getState()) {
            mRecorder.prepare();
            mRecorder.start();
        }
        getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("showHint", true);
    }

    /**
     * Acts as a toggle: pauses a playing player, resumes a paused one, or builds a new player from
     * the file when none exists. A file that can't be opened or prepared leaves no player.
     */
    private void startPlaying(File fp) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        } else if (mPlayer != null) {
            mPlayer.start();
        } else {
            mPlayer = new MediaPlayer();
            try (FileInputStream inputStream = new FileInputStream(fp)) {
                mPlayer.setDataSource(inputStream.getFD());
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e1) {
                Log.e(TAG, "prepare() failed");
                mPlayer.release();
                mPlayer = null;
            }

        }

        // The labels show minutes and zero-padded leftover seconds: 125400 ms gives toMinutes 2
        // and toSeconds 125 minus 120, so "2:05".
        if (mPlayer != null) {
            double duration = mPlayer.getDuration();
            double startTime = mPlayer.getCurrentPosition();

            recDuration.setText(String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) duration),
                    TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))));
            recTimeElapsed.setText(String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

            // At the end of the file the player is rewound and then released, which restores the
            // play icon and lets the updater stop.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mPlayer.seekTo(0);
                    stopPlaying();
                }
            });
        }

        // This is called from click handling on the UI thread, so the first pass runs at once.
        // While playback runs it reposts itself every 10 ms to move the seek bar and the elapsed
        // label, and it stops reposting once the player pauses or becomes null.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    recordSeekBar.setMax(mPlayer.getDuration());
                    if (mPlayer.isPlaying()) {
                        timeElapsed = mPlayer.getCurrentPosition();
                        recordSeekBar.setProgress((int) timeElapsed);
                        durationHandler.postDelayed(this, 10);
                        recTimeElapsed.setText(String.format("%d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                                TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed))));
                    } else {
                        // Reached when playback is not running; no repost follows, so the polling
                        // loop ends here.
                        mPlayer.pause();
                    }
                }
            }
        });
    }

    /**
     * Releases and nulls the player, so the next play press builds a new player that reads the
     * file again from the start. Callers must make sure mPlayer is non-null first.
     */
    private void stopPlaying() {
        btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_36dp);
        mPlayer.release();
        mPlayer = null;
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The record button walks the recorder through its states: initialized or error starts
            // a session, recording pauses, paused resumes, and released resets and then starts.
            switch (v.getId()) {
                case R.id.record:
                    switch (mRecorder.getState()) {

                        // An errored recorder is reset and then handled exactly like a fresh one.
                        case REC_ERROR:
                            mRecorder.reset();
                            // fall through and start a new recording
                        case REC_INITIALIZED:
                            //Check for mandatory permissions, if needed.
                            if(!HomeActivity.hasPermissions(getApplicationContext(), HomeActivity.PERMISSIONS_AT_BASIC)) {
                                FragmentManager fm = getSupportFragmentManager();
                                NotifyPermissionStatus d = NotifyPermissionStatus.newInstance("VoiceOver need permission to record and file write to work properly. Allow VoiceOver permission", HomeActivity.PERMISSIONS_AT_BASIC);
                                d.show(fm, "VoiceOver Permission");
                                // Without the permissions, a dialog asks for them and this click
                                // does nothing else, so the user must press record again.
                                break;
                            }

                            startRecordingSession();
                            recIndPanel.setVisibility(View.VISIBLE);
                            recSeekbar.setVisibility(View.GONE);
                            // Adding the stored negative offset makes counting continue from where
                            // it stopped. If a pause came after 5 s, timeWhenStopped is -5000, the
                            // new base is 5000 ms in the past and the display resumes at 0:05; a
                            // fresh session has an offset of zero.
                            mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                            mChronometer.start();
                            recorderStartTime = SystemClock.elapsedRealtime();
                            recInd.startAnimation(recIndicator);
                            btnDone.setEnabled(true);
                            Animation startRecord = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.recording);
                            btnRecord.startAnimation(startRecord);
                            btnRecord.setBackgroundResource(R.drawable.stop_record);
                            break;
                        case REC_RELEASED:
                            // Reset comes before startRecordingSession, which prepares and starts
                            // only a recorder that reports the initialized state.
                            mRecorder.reset(); // In case any icoming call comes to stop recording. i.e. app is left in paused state.
                            startRecordingSession();
                            recIndPanel.setVisibility(View.VISIBLE);
                            recSeekbar.setVisibility(View.GONE);
                            mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                            mChronometer.start();
                            recorderStartTime = SystemClock.elapsedRealtime();
                            recInd.startAnimation(recIndicator);
                            btnDone.setEnabled(true);
                            btnRecord.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.recording));
                            btnRecord.setBackgroundResource(R.drawable.stop_record);
                            break;
                        case REC_RECORDING:
                            // A pause is where preview and delete become possible, so those
                            // buttons are enabled and the seek-bar panel replaces the recording
                            // indicator.
                            mRecorder.pause();
                            btnRecord.clearAnimation();
                            btnRecord.setBackgroundResource(R.drawable.start_record);
                            // Stores how far the chronometer has run, as a negative number of
                            // milliseconds, for the resume branches to add back.
                            timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
                            mChronometer.stop();
                            recInd.clearAnimation();
                            btnPlay.setEnabled(true);
                            btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_36dp);
                            btnDone.setEnabled(true);
                            btnDelete.setEnabled(true);
                            btnDelete.setBackgroundResource(R.drawable.ic_delete_black_36dp);
                            recState.setVisibility(View.VISIBLE);
                            recIndPanel.setVisibility(View.GONE);
                            recSeekbar.setVisibility(View.VISIBLE);

                            // Refreshes the duration label from a player left over from an earlier
                            // preview, if there is one.
                            if (mPlayer != null) {
                                double duration = mPlayer.getDuration();
                                double startTime = mPlayer.getCurrentPosition();

                                recDuration.setText(String.format("%d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes((long) duration),
                                        TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))));
                            }
                            break;
                        case REC_PAUSED:
                            // A running preview is released before capture resumes, so playback
                            // and recording don't overlap.
                            if ((mPlayer != null) && (mPlayer.isPlaying())) {
                                stopPlaying();
                            }

                            mRecorder.resume();
                            btnRecord.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.recording));
                            btnRecord.setBackgroundResource(R.drawable.stop_record);
                            recIndPanel.setVisibility(View.VISIBLE);
                            recSeekbar.setVisibility(View.GONE);
                            mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                            mChronometer.start();
                            recInd.startAnimation(recIndicator);
                            // Preview and delete are turned off again while recording, and done
                            // stays available.
                            btnPlay.setEnabled(false);
                            btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_grey_800_36dp);
                            btnDone.setEnabled(true);
                            btnDelete.setEnabled(false);
                            btnDelete.setBackgroundResource(R.drawable.ic_delete_grey_800_36dp);
                            recState.setVisibility(View.GONE);
                            mOutputFilePath = null; // previous file may get deleated, so no need to keep same reference
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.recordPlay:
                    // A playing preview is released rather than paused, so the next press plays
                    // from the start and includes anything recorded since.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                        btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_36dp);
                    } else {
                        startPlaying(mRecordFilePath);
                        // The pause icon is shown only if the player actually opened the file.
                        if (mPlayer != null)
                            btnPlay.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_36dp);
                    }
                    break;
                case R.id.recordStop:
                    // Stop finishes and releases the recorder and resets the chronometer and its
                    // offset before the result is checked.
                    btnRecord.clearAnimation();
                    mRecorder.stop();
                    mRecorder.release();
                    btnRecord.setBackgroundResource(R.drawable.start_record);
                    recInd.clearAnimation();
                    btnPlay.setEnabled(true);
                    btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_36dp);
                    btnDone.setEnabled(false);
                    btnDelete.setEnabled(true);
                    btnDelete.setBackgroundResource(R.drawable.ic_delete_black_36dp);
                    mChronometer.stop();
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    timeWhenStopped = 0;

                    // Built from the same cache path that onCreate gives mRecordFilePath.
                    File fp = new File(getCacheDir() + "/untitled.wav");
                    // Recordings under 1000 ms, or ones whose duration can't be read, are
                    // rejected: the file is deleted and the user stays on this screen to record
                    // again.
                    if (!checkDurationValidity(mRecordFilePath)) {
                        showInvalidDurationDialog();
                        // Might be too small file
                        if (fp != null)
                            fp.delete();
                        break;
                    }
                    // We should go to editor activity now.
                    finish();
                    // The editor is started by explicit class name with the file's absolute path
                    // as the data URI and a flag extra; if it fails to start, the failure is only
                    // logged.
                    try {
                        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(fp.getAbsolutePath()));
                        intent.putExtra("was_get_content_intent", true);
                        intent.setClassName("com.zalrefen.audiotrimmer", "com.zalrefen.audiotrimmer.Editor");
                        startActivityForResult(intent, HomeActivity.EDIT_AT_FILE_CODE);
                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't start editor" + e);
                    }
                    break;

                case R.id.recordDelete:
                    // Deletion needs confirmation; cancel or back closes the dialog without
                    // changing anything.
                    new AlertDialog.Builder(StartRecorder.this)
                            .setMessage("Do you want to delete recording?")
                            .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onDelete();
                                }
                            })
                            .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .setCancelable(true)
                            .show();
                    break;
            }
        }
    };

    /**
     * Returns true only for 1000 ms or more; getFileDuration gives 0 for unreadable files, so
     * those fail too.
     */
    public boolean checkDurationValidity(File fp) {
        mRecordedFileduration = Utilities.getFileDuration(fp);

        if (mRecordedFileduration < 1000) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shown when stop rejects a recording that is too short.
     */
    public void showInvalidDurationDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Notification invalidDialog = Notification.newInstance("Recorded file duration is too short. Please record again.");
        invalidDialog.show(fm, "VoiceOver Session");
    }

    /**
     * Shows the delete-confirmation dialog fragment under its own tag.
     */
    public void showRecordDeleteDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DeleteRecording deleteDialog = DeleteRecording.newInstance();
        deleteDialog.show(fm, "Delete Recording");
    }
}
