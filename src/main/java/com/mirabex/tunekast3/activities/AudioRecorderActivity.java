/*
 * Hosts the shared recording control on a screen of its own. onCreate builds a minimal
 * UiController, fills its injected fields and gives it the screen's handler. It then subclasses
 * AudioRecorderControl to bind this layout and supply tag values, configures the control from the
 * intent extra and the stored station profile, and registers it on the controller. onPause and
 * Back reach the recording through the same controller and control.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.controls.AudioRecorderControl;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.RoboGuice;

/**
 * Records an audio message for the station and sends it to the profile's audio message url,
 * through the same AudioRecorderControl as the players' microphone button. The recording stops at
 * extra SHARED_MAX_RECORD_DURATION (ms).
 */
public class AudioRecorderActivity extends BaseActivity {

    /**
     * This is handed to the control's setupView, which this screen's override ignores.
     */
    @Inject
    private UiCalculations uiCalculations;

    /**
     * The controller is built here, since there is no player, and through it the shared control
     * gets its handler and its messages.
     */
    private UiController recorderController;
    private AudioRecorderControl recorderControl;

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder_activity);

        setTitleText(getText(R.string.screens_audio_recorder_title));
        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The control talks to its player for the audio and the handler; this screen has no
        // player of its own.
        recorderController = new UiController() {
            // This is the category under which onPause sends its message.
            @Override
            public int getCategory() {
                return UiController.Category.SYSTEM_CATEGOTY;
            }
        };
        // The controller is created with new, so its injected fields are filled here from the
        // application injector.
        RoboGuice.getInjector(getApplicationContext()).injectMembers(recorderController);
        // The control reaches the screen's handler through this controller.
        recorderController.setHandler(handlerWrapper);

        recorderControl = new AudioRecorderControl(recorderController, R.id.audio_recorder_layout) {
            // This maps this screen's views onto the fields that the shared control works with.
            @Override
            protected void setViews(View parentView) {
                microphoneLayout = (RelativeLayout) parentView.findViewById(R.id.audio_recorder_microphone_layout);
                microphoneButton = parentView.findViewById(R.id.audio_recorder_microphone_button);
                audioRecorderControlsLayout = (RelativeLayout) parentView.findViewById(R.id.audio_recorder_controls_layout);
                restartRecordButton = parentView.findViewById(R.id.audio_recorder_restart_button);
                sendRecordButton = parentView.findViewById(R.id.audio_recorder_send_button);
                recorderVisualizerView = (AudioRecorderVisualizerView) parentView.findViewById(R.id.audio_recorder_visualizer);
                recordAudioProgressBar = (SeekBar) parentView.findViewById(R.id.audio_recorder_progress_bar);
                tapToCancelLayout = (RelativeLayout) parentView.findViewById(R.id.audio_recorder_cancel_layout);
                tapToCancelTextView = (TextView) parentView.findViewById(R.id.audio_recorder_cancel_label);
                maxTimeTextView = (TextView) parentView.findViewById(R.id.audio_recorder_timeout);
            }

            @Override
            protected void setupViewSizes(UiCalculations uiCalculations) {
                // The layout gives the sizes.
            }

            // The control uses this screen as its activity in place of a player screen.
            @Override
            protected BaseActivity getPlayerActivity() {
                return AudioRecorderActivity.this;
            }

            @Override
            protected ViewGroup getUserInterfaceViewGroup() {
                return (ViewGroup) findViewById(R.id.audio_recorder_user_info_layout);
            }

            @Override
            public String getName() {
                return "AudioRecorderActivity AudioRecorderController";
            }

            // The tag values for this screen are: no tag, the type live, and the current time in
            // epoch milliseconds at the moment it is asked for.
            @Override
            public String getTag() {
                return "";
            }

            @Override
            public String getTagType() {
                return "live";
            }

            @Override
            public String getTagTime() {
                return Long.toString(Calendar.getInstance().getTimeInMillis());
            }
        };

        // An absent extra gives 0.
        long maxDuration = getIntent().getLongExtra("SHARED_MAX_RECORD_DURATION", 0);
        StationProfile profile = dataManager.getStationProfile();
        // Initialization runs before the time limit, upload url and station name are set, and
        // before setupView binds the views.
        recorderControl.initialize();
        // The cast keeps the value unchanged only while it is under about 24.8 days in
        // milliseconds.
        recorderControl.setMaxRecordTime((int) maxDuration);
        // Without a stored profile, the control gets no upload url or station name.
        if (profile != null) {
            recorderControl.setUploadUrl(profile.getAudioMessageUrl());
            recorderControl.setStationName(profile.getDisplayStationName());
        }
        recorderControl.setupView(uiCalculations, findViewById(R.id.audio_recorder_layout));
        // The control listens on the controller for message codes 300 and 301, and onPause sends
        // 300 itself.
        recorderController.registerListener(300, recorderControl);
        recorderController.registerListener(301, recorderControl);
    }

    @Override
    protected void onPause() {
        // Tells the control, as the players do, so a recording in progress stops and stays
        // sendable.
        recorderController.onMessage(UiController.Category.SYSTEM_CATEGOTY, 300, null);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first cancels a visible recording instead of leaving, and the screen is left only
        // when the recorder is not shown.
        if (recorderControl.isRecorderVisible()) {
            recorderControl.cancelRecordAudio();
        } else {
            super.onBackPressed();
        }
    }
}
