/*
 * Plays one video, optionally after a pre-roll video ad, while telling the audio side through
 * local broadcasts when playback starts and stops. onCreate reads the intent extras, parses any
 * pre-roll parameters and sends the Start broadcast. The first onResume then does one of three
 * things: it closes on an empty uri, shows the pre-roll, or starts the video. The pre-roll's
 * status listener posts startVideo to the handler once the ad fails or ends. Ad steps handed in
 * through addAdRequest go to an AdRequestQueue that is paused and resumed with the screen. The
 * stopSent flag makes the Stop broadcast go out once, from onPause when finishing or from
 * onDestroy.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.AdRequestQueue;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;

import java.util.Calendar;

/**
 * Plays the video of extra "uri" in a VideoView, closing at its end when "finish_on_completion" is
 * set. When the caller gives pre-roll parameters (PREROLL_VIDEO_PARAMETERS, PREROLL_VIDEO_TYPE 0
 * or 1) and PREROLL_VIDEO_RESET_TIMEOUT seconds have passed since the last pre-roll, the video
 * interstitial plays first, as for podcast episodes. The Start/Stop broadcasts let the audio
 * service pause the radio or episode while the video plays.
 */
public class VideoActivity extends BaseActivity implements WithInterstitialRequest {

    /**
     * Tag handed to createInterstitial and written into each pre-roll log line.
     */
    public static final String VIDEO_PRE_ROLL_TAG = "VideoPreRoll";

    /**
     * Receives this screen on every resume and holds the preference with the last pre-roll play
     * time.
     */
    @Inject
    private InterstitialController interstitialController;
    @Inject
    private ParserFactory parserFactory;

    private VideoView videoView;
    private String videoUri;
    private boolean finishOnCompletion;

    /**
     * Stays null when the parameters extra is empty, which turns the pre-roll off.
     */
    private AdInterstitialData preRollData;
    /**
     * Defaults to -1 when the extra is missing, so no pre-roll is asked.
     */
    private int preRollType;
    /**
     * In seconds; the default 0 asks for a pre-roll every time, since now minus the last play is
     * always at least 0.
     */
    private int preRollResetTimeout;

    /**
     * Set on the first onResume, so later resumes never re-run the choice between error, pre-roll
     * and video.
     */
    private boolean started;
    /**
     * Makes startVideo run once; it also lets later resumes restart playback only after the video,
     * not the ad, has begun.
     */
    private boolean videoStarted;
    private boolean stopSent;
    /**
     * Starts unpaused, so a request arriving before the first onResume is posted at once.
     */
    private final AdRequestQueue adRequests = new AdRequestQueue(false);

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
        setContentView(R.layout.video_activity);

        videoUri = getIntent().getStringExtra("uri");
        finishOnCompletion = getIntent().getBooleanExtra("finish_on_completion", false);
        preRollType = getIntent().getIntExtra("PREROLL_VIDEO_TYPE", -1);
        preRollResetTimeout = getIntent().getIntExtra("PREROLL_VIDEO_RESET_TIMEOUT", 0);
        String preRollParameters = getIntent().getStringExtra("PREROLL_VIDEO_PARAMETERS");
        if (!TextUtils.isEmpty(preRollParameters)) {
            // The factory's parser for AdInterstitialData is cast to AdInterstitialDataParser to
            // parse the raw parameter string.
            preRollData = ((AdInterstitialDataParser) parserFactory.getParser(AdInterstitialData.class)).parse(preRollParameters);
        }

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        // Without finish_on_completion the screen stays open when the video ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (finishOnCompletion) {
                    finish();
                }
            }
        });
        // Returning true marks the error as handled, so VideoView does not also call the
        // completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogFactory.get().e(VideoActivity.class, "Fail to play video " + videoUri + ", what=" + what + ", extra=" + extra);
                CustomToast.showToast(VideoActivity.this, R.string.screens_video_error);
                finish();
                return true;
            }
        });

        // Paired with the Stop broadcast of sendStop; each created screen sends Start exactly
        // once.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.KZENFM.VideoActivity.StartAction"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        interstitialController.setCurrentActivity(this);
        // Posts, in order, any ad steps held while the screen was paused.
        adRequests.resume(handlerWrapper);

        if (!started) {
            started = true;
            // The uri is checked here rather than in onCreate, so the error toast shows once the
            // screen is in front.
            if (TextUtils.isEmpty(videoUri)) {
                CustomToast.showToast(this, R.string.screens_video_error);
                finish();
            } else if (isPreRollAsked()) {
                showPreRoll();
            } else {
                startVideo();
            }
        } else if (videoStarted) {
            // While the pre-roll is still showing, videoStarted is false and nothing is restarted.
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        adRequests.pause();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        // A finishing screen sends Stop here, ahead of onDestroy; the call in onDestroy covers a
        // destroy that onPause did not see as finishing.
        if (isFinishing()) {
            sendStop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        sendStop();
        // Ad steps still held are dropped, so none runs against a destroyed screen.
        adRequests.clear();
        super.onDestroy();
    }

    private void sendStop() {
        if (!stopSent) {
            stopSent = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.KZENFM.VideoActivity.StopAction"));
        }
    }

    private void startVideo() {
        // Each of statuses 2, 4 and 6 posts a call, so only the first to arrive sets the uri.
        if (isClosed() || videoStarted) {
            return;
        }
        LogFactory.get().i(VideoActivity.class, "Start video " + videoUri);
        videoStarted = true;
        videoView.setVideoURI(Uri.parse(videoUri));
        videoView.start();
    }

    /**
     * Type 0 (pre-roll video and audio) or 1 (one of them), ad ids given, and the interval since
     * the last pre-roll passed.
     */
    private boolean isPreRollAsked() {
        // A pre-roll needs type 0 or 1, parsed data, and non-empty site and partner ids.
        if ((preRollType != 0 && preRollType != 1) || preRollData == null
                || TextUtils.isEmpty(preRollData.getSiteId()) || TextUtils.isEmpty(preRollData.getPartnerId())) {
            return false;
        }
        long lastPlayTime = (Long) interstitialController.prefs().episodePreRollVideoLastPlayTime().get();
        long now = Calendar.getInstance().getTimeInMillis();
        // Example with timeout 300: 300 * 1000L = 300000 ms, so a play 200000 ms ago gives false
        // and one 300000 ms ago gives true. A time of 0 or less, meaning never stored, or one
        // later than now, gives true. The long multiply keeps large timeouts from overflowing int.
        return lastPlayTime <= 0 || lastPlayTime > now || now - lastPlayTime >= preRollResetTimeout * 1000L;
    }

    private void showPreRoll() {
        interstitialController.createInterstitial(VIDEO_PRE_ROLL_TAG, this, preRollData.mapParameters(), preRollData.getPartnerId(),
                preRollData.getSiteId(), new AdStatusListener() {
                    @Override
                    public int onStatusChanged(int status, Object... args) {
                        // Status 1 returns 101; all other statuses return 100.
                        int action = 100;
                        LogFactory.get().i(VideoActivity.class, Status.print(status) + ": Video Interstitial " + VIDEO_PRE_ROLL_TAG);
                        switch (status) {
                            case 1:
                                action = 101;
                                break;
                            case 5:
                                // This stored time is what isPreRollAsked measures the reset
                                // timeout from.
                                interstitialController.prefs().episodePreRollVideoLastPlayTime().set(Calendar.getInstance().getTimeInMillis());
                                break;
                            // The video follows whether the ad fails or ends.
                            case 2:
                            case 4:
                            case 6:
                                // startVideo runs from the screen's handler queue rather than
                                // inside the listener call.
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startVideo();
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                        return action;
                    }
                });
    }

    /**
     * Ad steps run at once while the screen is resumed and are held while it is paused.
     */
    @Override
    public void addAdRequest(Runnable onExecute) {
        adRequests.add(handlerWrapper, onExecute);
    }

    @Override
    public Activity asActivity() {
        return this;
    }

    @Override
    public void requestAdInterstitial(String adSync, String tag) {
        // This screen's ad comes only through showPreRoll, so this request is logged and not acted
        // on.
        LogFactory.get().e(VideoActivity.class, "This method should not be called for video!");
    }
}
