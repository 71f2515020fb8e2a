/*
 * Drives a record-then-upload flow behind a microphone button: it asks for the audio-recording
 * permission, records through AudioRecorderHelper into files in the external cache folder, shows
 * elapsed time on a seek bar and live amplitudes in a visualizer, and then encodes and uploads the
 * clip along with user details. A microphone click shows the recorder panel and starts recording,
 * while restart, send, tap-to-cancel, the time limit or an activity pause stop a running recording
 * through stopAudio, which stores a matching runnable in onStopped. The helper's status listener
 * reports the stop, clears the recording flag and posts that runnable to the player's handler, so
 * the follow-up step runs only after recording has ended. A successful encode opens the user-info
 * dialog, and its confirm action starts the upload. Shared flags and the pending runnable are
 * guarded by synchronizing on this object.
 */
package com.mirabex.tunekast3.ui.controls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.encoder.AudioRecorderHelper;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;
import com.mirabex.tunekast3.views.UserInfoDialogController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the concrete views, their sizes, the hosting activity, the tag values sent
 * with an upload and the view group that holds the user-info dialog. setViews is called inside
 * setupView before any view field is used.
 */
public abstract class AudioRecorderControl extends UiControl {

    /**
     * Milliseconds between progress-bar checks. The timer fires first after one interval and then
     * repeats at the same rate.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 500;
    /**
     * Scale factor for the seek bar, applied to both its max and its progress so the fill ratio
     * stays elapsed/maxRecordTime. For example, a 30000 ms limit gives a max of 15,000,000, and
     * 12000 ms elapsed gives 6,000,000, which is 40%.
     */
    private static final int PROGRESS_MAX_VALUE_MULTIPLAYER = 500;
    /**
     * Milliseconds between visualizer redraws while recording.
     */
    private static final int VISUALIZER_UPDATE_DELAY = 30;

    /**
     * Only every tenth sample goes to the visualizer. A buffer of 1024 samples feeds indices 0,
     * 10, …, 1020, which is 103 values.
     */
    public static final int SKIP_AMPLITUDE_RATE = 10;

    /**
     * The three paths are built in setupView under the external cache folder. The wave and AAC
     * paths go to the helper, and the AAC and base64 paths go to the upload call.
     */
    private String pathWave;
    private String pathAac;
    private String pathAacBase64;

    /**
     * Recording limit in milliseconds. It is compared with elapsed milliseconds and shown divided
     * by 1000. It must be set before setupView, which writes it into maxTimeTextView.
     */
    private int maxRecordTime;
    private String stationName;

    private String uploadUrl;
    private Context context;

    /**
     * Generation number for the visualizer redraw loop. Each start or stop bumps it, and a running
     * loop ends when its captured value no longer matches.
     */
    private volatile int invalidateVisualizerCounter = 0;

    protected ProgressDialog waitAlertDialog;
    private boolean recorderIsVisible;
    /**
     * True from just before the helper starts until onStopRecord clears it. It blocks a second
     * start and decides whether a button stops the recording or acts directly.
     */
    private boolean recording;
    /**
     * Wall-clock start time that checkAndUpdateProgress subtracts from the current time.
     */
    private volatile long recordStartedTime;
    protected AudioRecorderHelper audioRecorderHelper;

    /**
     * Holds the activity's touch listener while the recorder panel is up, so it can be restored on
     * hide.
     */
    private MainActivity.MotionEventListener motionEventListener = null;

    protected UserInfoDialogController userInfoDialogController;
    /**
     * Set only by stops that keep the take (timeout, upload, activity pause) and reset at each new
     * start. encodeAndUploadAudio refuses to encode while it is false.
     */
    private boolean hasRecordedAudio;

    private Timer progressBarTimer;

    /**
     * Follow-up for the current stop request. Only the first request made while recording is kept,
     * and onStopRecord posts it once the helper has stopped.
     */
    private Runnable onStopped;
    /**
     * A user cancel hides the panel and drops the take, because hasRecordedAudio stays false.
     */
    private Runnable stopByUserCancelRunnable = new Runnable() {
        @Override
        public void run() {
            hideRecorder();
            clearOnStoppedRunnable();
        }
    };
    /**
     * A timeout keeps the panel visible and marks the take as usable, so Send can encode it or
     * Restart can record again.
     */
    private Runnable stopByTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hasRecordedAudio = true;
            clearOnStoppedRunnable();
        }
    };

    /**
     * Runs after onStopRecord has cleared recording, so the !recording guard in startRecordAudio
     * lets the new take begin.
     */
    private Runnable stopUserRestartRunnable = new Runnable() {
        @Override
        public void run() {
            clearOnStoppedRunnable();
            startRecordAudio();
        }
    };

    /**
     * hasRecordedAudio must be set before encodeAndUploadAudio, or that method reports a missing
     * recording.
     */
    private Runnable stopUserUploadRunnable = new Runnable() {
        @Override
        public void run() {
            clearOnStoppedRunnable();
            hasRecordedAudio = true;
            encodeAndUploadAudio();
        }
    };
    /**
     * Keeps the take and leaves the panel as it is, so the user can still send after returning.
     */
    private Runnable stopByActivityPauseRunnable = new Runnable() {
        @Override
        public void run() {
            clearOnStoppedRunnable();
            hasRecordedAudio = true;
        }
    };

    protected RelativeLayout audioRecorderControlsLayout;

    protected RelativeLayout microphoneLayout;
    protected View microphoneButton;

    protected View restartRecordButton;
    protected View sendRecordButton;

    protected RelativeLayout tapToCancelLayout;
    protected TextView tapToCancelTextView;

    protected TextView maxTimeTextView;

    protected SeekBar recordAudioProgressBar;
    protected AudioRecorderVisualizerView recorderVisualizerView;

    /**
     * Posted instead of onStopped when the helper reports a failed stop. It clears the pending
     * follow-up, so the requested restart or upload is dropped.
     */
    private Runnable stopByErrorRunnable = new Runnable() {
        @Override
        public void run() {
            displayStopRecordProblem();
            clearOnStoppedRunnable();
        }
    };

    public AudioRecorderControl(UiController player, int layoutId) {
        super(player, layoutId);
    }

    public void setMaxRecordTime(int maxRecordTime) {
        this.maxRecordTime = maxRecordTime;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View parentView) {
        super.setupView(uiCalculations, parentView);

        setViews(parentView);

        microphoneLayout.setVisibility(View.VISIBLE);
        recordAudioProgressBar.setProgress(0);
        audioRecorderControlsLayout.setVisibility(View.GONE);

        context = parentView.getContext();
        // getExternalCacheDir is read from the view's context; each new take reuses the same three
        // file names.
        pathWave = context.getExternalCacheDir().getAbsolutePath() + "/main_screen_record.wav";
        pathAac = context.getExternalCacheDir().getAbsolutePath() + "/main_screen_record.aac";
        pathAacBase64 = context.getExternalCacheDir().getAbsolutePath() + "/main_screen_record.aac_base_64";

        audioRecorderHelper = new AudioRecorderHelper(pathWave, pathAac, getStatusListener());

        microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Check condition for avoid individual click of Microphone during Record
                if (!recorderIsVisible) {

                    // Request user for RECORD_AUDIO permission and start recorder
                    // only if permission is granted.
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Whether the permission was asked before. It is passed to permission() as 1
                    // once the flag is stored and 0 before that.
                    final boolean requested = preferences.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", false);
                    final BaseActivity activity = getPlayerActivity();

                    activity.permission(requested ? 1 : 0, Manifest.permission.RECORD_AUDIO, context.getString(R.string.permission_record_audio_title), context.getString(R.string.permission_record_audio_message), new RunnableWithParams<Integer>() {
                        @Override
                        public void run() {
                            // The flag is written on the first result of any kind. commit() writes
                            // it synchronously before the result is handled.
                            if (!requested) { // Remember user choice
                                preferences.edit().putBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", true).commit();
                            }
                            switch (getParam()) {
                                case 0: // permission granted
                                    // The panel is shown before recording starts, so the
                                    // visualizer is cleared and the touch listener saved first.
                                    showRecorder();
                                    startRecordAudio();
                                    break;
                                case 1: // permission declined
                                    hideRecorder();
                                    break;
                                case 2: // permission declined permanently
                                    // The dialog is posted to the activity's handler rather than
                                    // shown inside the permission callback.
                                    activity.getHandlerWrapper().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogUtils.showOkCancelMessageBox(context,
                                                    context.getString(R.string.permission_record_audio_disabled_title),
                                                    context.getString(R.string.permission_record_audio_disabled_message),
                                                    context.getString(R.string.permission_disabled_ok),
                                                    context.getString(R.string.permission_disabled_settings),
                                                    false, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideRecorder();
                                                        }
                                                    }, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Opens this app's system details page, where the
                                                            // permission can be switched back on.
                                                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work
                                                            // from a context that is not an activity.
                                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                                    Uri.fromParts("package", context.getPackageName(), null));
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            context.startActivity(intent);
                                                            hideRecorder();
                                                        }
                                                    }, activity.getHandlerWrapper()).show();
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                }
            }
        });

        restartRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartAudio();
            }
        });

        sendRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAudio();
            }
        });

        View.OnClickListener tapToCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecordAudio();
            }
        };
        tapToCancelLayout.setOnClickListener(tapToCancelListener);

        // Shows the limit in whole seconds. For example, 30000 ms appears as "30", and 2500 ms is
        // truncated to "2".
        maxTimeTextView.setText(Integer.toString(maxRecordTime / 1000));

        uiCalculations.setup(R.id.ui_main_player_button_size, microphoneButton);

        uiCalculations.setup(R.id.ui_main_player_button_right_margin, microphoneLayout);
        uiCalculations.setup(R.id.ui_main_player_button_layout_width, microphoneLayout);

        uiCalculations.setup(R.id.player_audio_record_progress_bar, recordAudioProgressBar);

        setupViewSizes(uiCalculations);

        // The user-info dialog is created once here, after the views exist, and is reused for
        // every upload.
        initUserInfoDialog(getUserInterfaceViewGroup());
    }

    protected abstract void setViews(View parentView);

    protected abstract void setupViewSizes(UiCalculations uiCalculations);

    protected abstract BaseActivity getPlayerActivity();

    public abstract String getTag();

    public abstract String getTagType();

    public abstract String getTagTime();

    protected abstract ViewGroup getUserInterfaceViewGroup();

    /**
     * While the panel is shown, the main activity's touch listener is taken away so touches do not
     * reach it. Hiding puts the saved listener back. Other activity types are left alone.
     */
    protected void onRecorderShowHide(final boolean show) {
        if (show) {
            if(getPlayerActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getPlayerActivity();
                motionEventListener = mainActivity.getActiveTouchListener();
                mainActivity.setActiveTouchListener(null);
            }
        } else {
            if(getPlayerActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getPlayerActivity();
                mainActivity.setActiveTouchListener(motionEventListener);
            }
        }
    }

    /**
     * The visibility guard keeps a repeated show from overwriting the saved touch listener with
     * null. The visualizer is cleared so an earlier take's amplitudes are not drawn.
     */
    private void showRecorder() {
        if(!recorderIsVisible) {
            tapToCancelLayout.setVisibility(View.VISIBLE);
            recorderIsVisible = true;
            audioRecorderControlsLayout.setVisibility(View.VISIBLE);
            recorderVisualizerView.clearAmplitudes();
            recorderVisualizerView.invalidate();

            onRecorderShowHide(true);
        } else {
            LogFactory.get().e(MainPlayerAudioRecorder.class, "Show recorder called Twice!");
        }
    }

    /**
     * Because of the same guard, a repeated hide only logs and does not restore the listener a
     * second time.
     */
    private void hideRecorder() {
        if(recorderIsVisible) {
            recorderIsVisible = false;
            tapToCancelLayout.setVisibility(View.GONE);
            audioRecorderControlsLayout.setVisibility(View.GONE);

            onRecorderShowHide(false);
        } else {
            LogFactory.get().e(MainPlayerAudioRecorder.class, "Hide recorder called Twice!");
        }
    }

    public boolean isRecorderVisible() {
        return recorderIsVisible;
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so the field is nulled and a new Timer is made
     * on the next start.
     */
    private void cancelProgressTimer() {
        if(progressBarTimer != null) {
            progressBarTimer.cancel();
            progressBarTimer = null;
        }
    }

    private void startRecordAudio() {
        // Other audio is stopped and the flags are set before the helper starts. If start()
        // returns false, recording is reset and an error box is shown, and no timer or visualizer
        // loop is started.
        if(!recording) {
            // Stop any playing audio before recording
            player.getAudioController().stopAnyAudio();
            recording = true;
            hasRecordedAudio = false;
            synchronized (this) {
                cancelProgressTimer();
                recordAudioProgressBar.setProgress(0);
                // Max and progress share the same scale; see PROGRESS_MAX_VALUE_MULTIPLAYER.
                recordAudioProgressBar.setMax(maxRecordTime*PROGRESS_MAX_VALUE_MULTIPLAYER);
                if(audioRecorderHelper.start()) {
                    displayRecordAudioStarted();
                } else {
                    recording = false;
                    displayRecordAudioStartProblem();
                }
            }
        }
    }

    /**
     * While recording, the restart happens in stopUserRestartRunnable after the helper confirms
     * the stop. Otherwise a new take starts at once.
     */
    private void restartAudio() {
        if(recording) {
            stopAudio(StopReason.USER_RESTART);
        } else {
            startRecordAudio();
        }
    }

    /**
     * When a timeout or pause has already stopped recording, this encodes directly. If nothing
     * usable was recorded, encodeAndUploadAudio shows the not-found message.
     */
    private void sendAudio() {
        if(recording) {
            stopAudio(StopReason.USER_UPLOAD);
        } else {
            encodeAndUploadAudio();
        }
    }

    /**
     * Public entry for tap-to-cancel and outside callers. An open user-info dialog gets the first
     * chance to handle it, and only if it declines does the recording stop or the panel hide.
     */
    public void cancelRecordAudio() {
        boolean needOverride = false;
        if(userInfoDialogController != null) {
            if(userInfoDialogController.processBackPressing()) {
                // The dialog consumed the back press.
                needOverride = true;
            }
        }

        if(!needOverride) {
            // A running take is stopped with USER_CANCEL, whose runnable hides the panel once the
            // helper confirms. Without a running take the panel is hidden right away.
            if (recording) {
                stopAudio(StopReason.USER_CANCEL);
            } else {
                hideRecorder();
            }
        }
    }

    /**
     * Runs on the player's handler every 500 ms. It scales the elapsed milliseconds onto the bar,
     * and once elapsed reaches maxRecordTime, or comes out negative, it fills the bar, stops the
     * timer, requests a TIMEOUT stop and tells the user the clip is ready to send.
     */
    private void checkAndUpdateProgress() {
        long time = Calendar.getInstance().getTimeInMillis();
        long progress = time - recordStartedTime;
        if(progress >= 0 && progress < maxRecordTime) {
            recordAudioProgressBar.setProgress((int) progress * PROGRESS_MAX_VALUE_MULTIPLAYER);
        } else {
            recordAudioProgressBar.setProgress(recordAudioProgressBar.getMax());
            synchronized (this) {
                cancelProgressTimer();
            }
            stopAudio(StopReason.TIMEOUT);
            DialogUtils.showMessageBox(context, stationName, context.getString(R.string.audio_recorder_ready_to_send));
        }
    }

    /**
     * Maps a reason to its follow-up runnable. Codes without a case, such as ERROR, do nothing.
     */
    private void stopAudio(int reason) {
        LogFactory.get().i(MainPlayerAudioRecorder.class, "request stop record, reason :" + StopReason.asString(reason));
        switch (reason) {
            case StopReason.USER_CANCEL: // user cancel
                requestStopRecord(stopByUserCancelRunnable);
                return;
            case StopReason.TIMEOUT:
                requestStopRecord(stopByTimeoutRunnable);
                return;
            case StopReason.USER_RESTART:
                requestStopRecord(stopUserRestartRunnable);
                return;
            case StopReason.USER_UPLOAD:
                requestStopRecord(stopUserUploadRunnable);
                return;
            case StopReason.ACTIVITY_PAUSE:
                requestStopRecord(stopByActivityPauseRunnable);
                return;
        }
    }

    private void clearOnStoppedRunnable() {
        synchronized (this) {
            onStopped = null;
        }
    }

    /**
     * The helper is told to stop on every call, even when not recording. A follow-up is stored
     * only while recording and only if none is pending, so the first reason wins. For example, a
     * pause arriving after Send still uploads.
     */
    private void requestStopRecord(Runnable onStopped) {
        synchronized (this) {
            if(recording && this.onStopped == null) {
                this.onStopped = onStopped;
            }
            audioRecorderHelper.stopRecordAudio();
        }
    }

    /**
     * Shows a non-cancelable wait dialog and starts encoding. The result arrives in onEncoded,
     * which closes the dialog.
     */
    private void encodeAndUploadAudio() {
        synchronized (this) {
            if(hasRecordedAudio) {
                displayStartEncode();
                audioRecorderHelper.encode();
            } else {
                displayNoRecordedAudioProblem();
            }
        }
    }

    /**
     * Callbacks from the helper. Every UI step except the visualizer feed is posted to the
     * player's handler.
     */
    private class CustomStatusListener implements AudioRecorderHelper.StatusListener {

        @Override
        public void onReceiveData(short[] data, int dataLen) {
            // Feeds amplitudes straight into the view. The separate redraw loop draws them every
            // 30 ms.
            for(int i = 0; i < dataLen; i += SKIP_AMPLITUDE_RATE) {
                recorderVisualizerView.updateVisualizer(data[i]);
            }
        }

        @Override
        public void onStopRecord(boolean success) {
            // recording is cleared before the follow-up is posted, so a restart runnable can start
            // again. displayStopRecord is posted first, so the timer and redraw loop stop before
            // the follow-up runs.
            synchronized (AudioRecorderControl.this) {
                recording = false;
                player.getHandler().post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 displayStopRecord();
                                             }
                                         }
                );
                if(success) {
                    player.getHandler().post(onStopped);
                } else {
                    player.getHandler().post(stopByErrorRunnable);
                }
            }
        }

        @Override
        public void onEncoded(boolean success) {
            if(success) {
                // Saved user details are loaded here and filled into the dialog on the handler, so
                // earlier entries are prefilled.
                final UserInfo userInfo = getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitDialog();
                        // The dialog's container is made visible with a white background before
                        // the dialog is shown.
                        showUserHideDialogLayout(true);
                        userInfoDialogController.setUserInfo(userInfo);
                        userInfoDialogController.showDialog();
                    }
                });
            } else {
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitDialog();
                        displayEncodeRecordProblem();
                    }
                });
            }
        }
    }

    /**
     * Called with this object locked, right after the helper starts. The start time is read here,
     * and the timer thread only posts, so checkAndUpdateProgress runs on the handler.
     */
    private void displayRecordAudioStarted() {
        progressBarTimer = new Timer();
        recordStartedTime = Calendar.getInstance().getTimeInMillis();
        progressBarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        checkAndUpdateProgress();
                    }
                });
            }
        }, PROGRESS_UPDATE_INTERVAL, PROGRESS_UPDATE_INTERVAL);

        startInvalidateVisualizer();
    }
    /**
     * Cancels the progress timer and ends the redraw loop by bumping the generation. Progress
     * already drawn stays as it is.
     */
    private void displayStopRecord() {
        synchronized (this) {
            cancelProgressTimer();
        }
        stopInvalidateVisualizer();
    }

    private void hideWaitDialog() {
        if(waitAlertDialog != null) {
            waitAlertDialog.dismiss();
            waitAlertDialog = null;
        }
    }

    /**
     * Any earlier wait dialog is dismissed before being replaced. Because it is non-cancelable, it
     * stays until hideWaitDialog runs from an encode or upload callback.
     */
    private void displayStartEncode() {
        if(waitAlertDialog != null) {
            waitAlertDialog.dismiss();
        }
        waitAlertDialog = new ProgressDialog(context);
        waitAlertDialog.setTitle(context.getString(R.string.audio_recorder_title_text));
        waitAlertDialog.setMessage(context.getString(R.string.audio_recorder_encode_message));
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.show();
    }

    /**
     * Same pattern as the encode dialog but with the upload message. It replaces the encode dialog
     * when the user confirms the form.
     */
    private void displayUploadDialog() {
        if(waitAlertDialog != null) {
            waitAlertDialog.dismiss();
        }
        waitAlertDialog = new ProgressDialog(context);
        waitAlertDialog.setTitle(context.getString(R.string.audio_recorder_title_text));
        waitAlertDialog.setMessage(context.getString(R.string.audio_recorder_upload_message));
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.show();
    }

    /**
     * Inserts stationName into the success string as its format argument.
     */
    private void displayUploadSuccess() {
        DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
                String.format(context.getString(R.string.audio_recorder_result_success), stationName));
    }

    private void displayNoRecordedAudioProblem() {
        DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_audio_file_not_found));
    }

    private void displayRecordAudioStartProblem() {
        DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_media_recorder_error));
    }

    private void displayStopRecordProblem() {
        DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_media_recorder_error));
    }

    private void displayEncodeRecordProblem() {
        DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_result_fail));
    }

    private void displayUploadRecordProblem() {
        DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_network_error));
    }

    @Override
    public void onMessage(int category, int what, Bundle data) {
        super.onMessage(category, what, data);
        switch (category) {
            case 0: // application event
                switch (what) {
                    case 300: // activity paused
                        stopAudio(StopReason.ACTIVITY_PAUSE);
                        return;
                }
                return;
        }
    }

    /**
     * One redraw loop bound to the generation that was current when it was built. It re-posts
     * itself every 30 ms while the generation matches. On a mismatch it stops re-posting and posts
     * one final clear and redraw.
     */
    private class CustomInvalidateRunnable implements Runnable {
        private int counter;

        public CustomInvalidateRunnable() {
            synchronized (AudioRecorderControl.this) {
                // Built right after startInvalidateVisualizer bumps the counter, so it captures
                // the new value. For example, the counter goes from 4 to 5 and the loop holds 5. A
                // stop makes it 6, and the next run sees the mismatch and ends.
                this.counter = invalidateVisualizerCounter;
            }
        }

        @Override
        public void run() {
            synchronized (AudioRecorderControl.this) {
                if(invalidateVisualizerCounter == counter) {
                    recorderVisualizerView.invalidate();
                    player.getHandler().postDelayed(this, VISUALIZER_UPDATE_DELAY);
                } else {
                    player.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            recorderVisualizerView.clearAmplitudes();
                            recorderVisualizerView.invalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Bumping before posting also ends any loop still running from an earlier take.
     */
    private void startInvalidateVisualizer() {
        synchronized (this) {
            ++invalidateVisualizerCounter;
            player.getHandler().post(new CustomInvalidateRunnable());
        }
    }

    private void stopInvalidateVisualizer() {
        synchronized (this) {
            ++invalidateVisualizerCounter;
        }
    }

    /**
     * Shows or hides the dialog container, giving it a white background while shown and removing
     * it when hidden. setBackground is used from API 16, and setBackgroundDrawable on older
     * versions.
     */
    private void showUserHideDialogLayout(boolean show) {
        ViewGroup v = getUserInterfaceViewGroup();
        if (show) {
            v.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 16)
                v.setBackground(new ColorDrawable(Color.WHITE));
            else
                v.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        } else {
            v.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 16)
                v.setBackground(null);
            else
                v.setBackgroundDrawable(null);
        }
    }

    private void initUserInfoDialog(ViewGroup parentLayout) {
        // The first runnable is the confirm action. It shows the upload dialog, saves the entered
        // details, adds the three tag values and uploads the AAC file. The three callbacks after
        // the upload arguments handle success, failure and network error, and each of them closes
        // the form, the wait dialog and the recorder panel.
        userInfoDialogController = new UserInfoDialogController(getPlayerActivity(), parentLayout, new Runnable() {
            @Override
            public void run() {
                displayUploadDialog();
                // remember user data
                getPlayerActivity().getStorageDAO().backupData(UserInfo.class, userInfoDialogController.getUserInfo());

                UserInfo userInfo = userInfoDialogController.getUserInfo();
                userInfo.setTagTime(getTagTime());
                userInfo.setTagType(getTagType());
                userInfo.setTag(getTag());

                // The player's handler is passed along with both file paths, and the callbacks
                // follow in the order success, failure, network error.
                getPlayerActivity().getMirabexHttpUtils().uploadRecordedAudio(player.getHandler(), userInfo, uploadUrl, pathAac, pathAacBase64, new Runnable() {
                    @Override
                    public void run() {
                        showUserHideDialogLayout(false);
                        hideWaitDialog();
                        hideRecorder();
                        // The station name here comes from the data manager's station profile, not
                        // from the stationName field.
                        String stationName = getPlayerActivity().getDataManager().getStationProfile().getDisplayStationName();
                        DialogUtils.showMessageBox(getPlayerActivity(), String.format(getPlayerActivity().getString(R.string.audio_recorder_result_success), stationName));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showUserHideDialogLayout(false);
                        hideWaitDialog();
                        hideRecorder();
                        DialogUtils.showMessageBox(getPlayerActivity(), getPlayerActivity().getString(R.string.audio_recorder_result_fail));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showUserHideDialogLayout(false);
                        hideWaitDialog();
                        hideRecorder();
                        DialogUtils.showMessageBox(getPlayerActivity(), getPlayerActivity().getString(R.string.audio_recorder_network_error));
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                showUserHideDialogLayout(false);
                hideRecorder();
            }
        }, getPlayerActivity().getString(R.string.auth_button_label),
                getPlayerActivity().getStorageDAO().restoreData(UserInfo.class));
        userInfoDialogController.initialize();
    }

    /**
     * A new listener is made on every call. setupView passes one to the helper when it builds it.
     */
    public AudioRecorderHelper.StatusListener getStatusListener() {
        return new CustomStatusListener();
    }

    /**
     * Maps fixed string keys to the views this control uses.
     */
    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<>();
        views.put("mic_layout", microphoneLayout);
        views.put("mic_button", microphoneButton);
        views.put("recorder_layout", audioRecorderControlsLayout);
        views.put("recorder_restart_button", restartRecordButton);
        views.put("recorder_send_button", sendRecordButton);
        views.put("recorder_visualizer", recorderVisualizerView);
        return views;
    }

    /**
     * Int codes for why a recording stops. stopAudio handles every code except ERROR, and asString
     * turns a code into text for the log.
     */
    public static class StopReason {
        public static final int USER_CANCEL = 1;
        public static final int TIMEOUT = 2;
        public static final int USER_RESTART = 3;
        public static final int USER_UPLOAD = 4;
        public static final int ERROR = 0;
        public static final int ACTIVITY_PAUSE = 5;

        /**
         * Codes without a case come back as "Unknown".
         */
        public static String asString(int code) {
            String stopReason = "Unknown";
            switch (code) {
                case StopReason.USER_CANCEL:
                    stopReason = "Canceled by User";
                    break;
                case StopReason.TIMEOUT:
                    stopReason = "Timeout";
                    break;
                case StopReason.USER_RESTART:
                    stopReason = "Restart by User";
                    break;
                case StopReason.USER_UPLOAD:
                    stopReason = "User press Upload";
                    break;
                case StopReason.ERROR:
                    stopReason = "Stop by Error";
                    break;
                case StopReason.ACTIVITY_PAUSE:
                    stopReason = "Activity Pause";
                    break;
            }
            return stopReason;
        }
    }
}
