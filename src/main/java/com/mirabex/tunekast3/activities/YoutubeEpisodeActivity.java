/*
 * Plays one YouTube video named by the launching intent, optionally after a video interstitial ad.
 * onCreate reads the intent extras and the ad settings. The first onResume either creates the
 * pre-roll ad, whose status callbacks start the player, or starts the player at once. A successful
 * player start loads the video, or defers it through needLoadVideo to the next onResume if the
 * activity is paused; a failed start opens a full-screen web page instead, and its return finishes
 * this activity. Ad requests that arrive while the activity is paused are queued in adRequests and
 * posted on resume.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Activity to show youtube video. Falls back to a web view if the youtube
 * player fails to initialize.
 *
 */
public class YoutubeEpisodeActivity extends YouTubeBaseActivity implements ClosableEntity, WithInterstitialRequest {

	/**
	 * Tag under which the pre-roll interstitial is created and logged.
	 */
	public static final String YOUTUBE_PRE_ROLL_VIDEO_TAG = "YoutubePreRollVideo";

    private static final int RECOVERY_DIALOG_REQUEST = 1;
	/**
	 * Matched in onActivityResult so that returning from the web fallback closes this activity.
	 */
	private static final int OPEN_WEB_ACTIVITY_REQUEST_CODE = 100505;

	/**
	 * Boolean intent extra, false by default; when true, the first resume tries a pre-roll ad
	 * before starting the player.
	 */
	public static final String EXTRA_NEED_TO_SHOW_AD_VIDEO = "EXTRA_NEED_TO_SHOW_AD_VIDEO";


	private YouTubePlayerView playerView;
    private View playerOverlay;
    private String developerKey = null;
    private String videoId = null;
    private boolean showAdBeforeVideo = false;
    private boolean isClosed = false;

    /**
     * Set only once player initialization succeeds, and released and nulled in beforeClose, so
     * every use checks for null.
     */
    private YouTubePlayer youtubePlayer;

    @Inject
    private ObjectManagerHelper objectManager;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private InterstitialController interstitialController;

    private AdInterstitialData pageMasterAdVideo;

    /**
     * True from onPause until onResume; it decides whether ad requests post now or queue, and
     * whether a ready player loads at once.
     */
    private boolean paused;
	/**
	 * Makes the ad-or-player decision run only on the first onResume of this instance, so a later
	 * pause and resume doesn't restart it.
	 */
	private boolean wasVideo;
	/**
	 * Set when the player becomes ready while paused; the next onResume then loads the video.
	 */
	private boolean needLoadVideo;

    /**
     * Accessed only while synchronized on the activity, in addAdRequest and
     * checkAndExecuteAdRequests.
     */
    protected ArrayList<Runnable> adRequests = new ArrayList<>();

	private HandlerWrapper handlerWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the decrement in onDestroy.
        BaseActivity.appActivityInstancesCounter.incrementAndGet();

		isClosed = false;
		// Posting through the main looper keeps the player and ad callbacks' state changes on the
		// UI thread.
		handlerWrapper = new HandlerWrapper((Context) this, new Handler(Looper.getMainLooper()), (Activity) this);
        // testingHelper and the other fields are injected here, so this must come before the
        // testingHelper call below.
        RoboGuice.injectMembers(getApplicationContext(), this); // We need it before Testing helper init
        setContentView(R.layout.youtube_episode_activity);

		testingHelper.test(100, this, savedInstanceState);

        videoId = getIntent().getStringExtra("EXTRA_VIDEO_ID");

        developerKey = YoutubeChannelActivity.loadYoutubeDeveloperKey(this);
        showAdBeforeVideo = getIntent().getBooleanExtra(EXTRA_NEED_TO_SHOW_AD_VIDEO, false);

		playerView = (YouTubePlayerView) findViewById(R.id.youtube_player);
        playerOverlay = findViewById(R.id.youtube_player_overlay);
        playerOverlay.setVisibility(View.GONE);

		// A fresh launch and a re-creation from saved state prepare the object manager with
		// different arguments.
		if (savedInstanceState == null) {
			ObjectManagerHelper
					.Builder
					.create(this, objectManager, 3)
					.setStorageDAO(storageDAO)
					.prepareAll();
		} else {
			ObjectManagerHelper
					.Builder
					.create(this, objectManager, 2)
					.setStorageDAO(storageDAO)
					.prepareAll();
		}

        // Announces that video playback has started; beforeClose sends the matching stop
        // broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.KZENFM.VideoActivity.StartAction"));

		// Ad data is loaded only when a pre-roll is requested; otherwise it stays null and
		// onResume goes straight to the player.
		if (showAdBeforeVideo) {
			pageMasterAdVideo = interstitialController.prefs().loadPageMasterAdVideoData();
		}
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    private void startYoutubeVideo() {
        LogFactory.get().i(YoutubeEpisodeActivity.class, "Show youtube video.");

        playerView.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, final boolean wasRestored) {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        youtubePlayer = player;

                        // A restored player keeps its own state, so the video is loaded only on a
                        // fresh initialization.
                        if (!wasRestored) {
                            youtubePlayer = player;

                            // If initialization finishes after onPause, loading waits until
                            // onResume sees needLoadVideo.
                            if (!paused) {
                                youtubePlayer.loadVideo(videoId);
                                needLoadVideo = false;
                            } else {
                                needLoadVideo = true;
                            }
                        }
                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, final YouTubeInitializationResult errorReason) {
                // Shows the overlay over the failed player before the web fallback opens.
                playerOverlay.setVisibility(View.VISIBLE);

                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        // Plays the same video id on the YouTube watch page in
                        // FullScreenWebActivity.
                        String url = "http://www.youtube.com/watch?v=" + videoId;
                        openWebViewWithVideo(url);
                    }
                });
            }
        });
    }

	private void openWebViewWithVideo(final String url) {
		Intent activityIntent = new Intent();
		activityIntent.putExtra("content_url", url);
		activityIntent.putExtra("content_title", "");
		activityIntent.setClass(this, FullScreenWebActivity.class);
		activityIntent.setPackage(getPackageName());

		startActivityForResult(activityIntent, OPEN_WEB_ACTIVITY_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result from the web activity, whatever resultCode is, closes this activity, because
		// the video was shown there.
		if (requestCode == OPEN_WEB_ACTIVITY_REQUEST_CODE) {
			beforeClose();
			finish();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
		testingHelper.test(101, this);
        BaseActivity.appActivityResumePauseCounter.incrementAndGet();
        // Registers this activity with the controller before queued ad requests are posted and the
        // controller resumes.
        interstitialController.setCurrentActivity(this);

		checkAndExecuteAdRequests();

        interstitialController.resume(getApplicationContext());

		paused = false;

		if (!wasVideo) {
			wasVideo = true;

			// Without both the id and the key, playback can't start, so the activity shows a toast
			// and finishes; the deferred-load block below then does nothing, because youtubePlayer
			// is null.
			if (videoId == null || developerKey == null) {
                CustomToast.showToast(this, "Fail to get video id or developer key id");
				finish();
			} else {
				if (showAdBeforeVideo) {
                    LogFactory.get().i(YoutubeEpisodeActivity.class, "need to show ad video");

					paused = false;
					needLoadVideo = false;

					// Missing or incomplete ad settings skip the ad and start the video directly.
					if (pageMasterAdVideo == null || TextUtils.isEmpty(pageMasterAdVideo.getSiteId()) || TextUtils.isEmpty(pageMasterAdVideo.getPartnerId())) {
                        LogFactory.get().w(YoutubeEpisodeActivity.class, "There is no page master ad properties.");
						startYoutubeVideo();
					} else {
						HashMap<String, Object> targetParams = pageMasterAdVideo.mapParameters();
						interstitialController.createInterstitial(YOUTUBE_PRE_ROLL_VIDEO_TAG, this, targetParams, pageMasterAdVideo.getPartnerId(), pageMasterAdVideo.getSiteId(), new AdStatusListener() {
							@Override
							public int onStatusChanged(int status, Object... args) {
								// The listener returns 101 only for status 1 and 100 for every
								// other status.
								int action = 100;
								final String statusAsString = Status.print(status);

								// Statuses 2, 4 and 6 start the player, 5 and unknown statuses
								// only log, and 1 leaves the ad to be shown.
								switch (status) {
									case 1:
										LogFactory.get().i(InterstitialController.class, statusAsString + ": Video Interstitial " + YOUTUBE_PRE_ROLL_VIDEO_TAG + " received, display");
										action = 101;
										break;
									case 2:
										LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + YOUTUBE_PRE_ROLL_VIDEO_TAG + ")");
										startYoutubeVideo();
										break;
									case 4:
										LogFactory.get().i(InterstitialController.class, statusAsString + ": Fail to show Video Interstitial at " + YOUTUBE_PRE_ROLL_VIDEO_TAG);
										startYoutubeVideo();
										break;
									case 5:
										LogFactory.get().i(InterstitialController.class, statusAsString + ": Ad Video Interstitial started at " + YOUTUBE_PRE_ROLL_VIDEO_TAG);
										break;
									case 6:
										startYoutubeVideo();
										break;
									default:
										LogFactory.get().i(InterstitialController.class, statusAsString + ": Video Interstitial " + YOUTUBE_PRE_ROLL_VIDEO_TAG + ", status does not processed");
										break;
								}

								return action;
							}
						});
					}

				} else {
                    LogFactory.get().i(YoutubeEpisodeActivity.class, "No need to show ad video - show youtube video.");
					startYoutubeVideo();
				}
			}
		}

		// Completes a load that was deferred because the player became ready while paused.
		if (needLoadVideo) {
			needLoadVideo = false;

			if (youtubePlayer != null) {
				youtubePlayer.loadVideo(videoId);
			}
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseActivity.appActivityResumePauseCounter.decrementAndGet();
		paused = true;

		// Stops playback while the activity is not in the foreground.
		if (youtubePlayer != null && youtubePlayer.isPlaying()) {
            youtubePlayer.pause();
        }

		// When finishing, the player is released here, during pause, rather than waiting for
		// onDestroy.
		if (isFinishing()) {
			beforeClose();
		} else {
			testingHelper.test(103, this);
		}
    }

	/**
	 * Can run from both onActivityResult and a finishing onPause; the null check skips release on
	 * the second call.
	 */
	private void beforeClose() {
		testingHelper.test(104, this);
        isClosed = true;

		if (youtubePlayer != null) {
			youtubePlayer.release();
			youtubePlayer = null;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.KZENFM.VideoActivity.StopAction"));
    }

	@Override
    protected void onDestroy() {
        testingHelper.test(105, this);
        BaseActivity.appActivityInstancesCounter.decrementAndGet();
        // Discards ad requests that were queued during a pause and never flushed.
        adRequests.clear();
        super.onDestroy();
    }

	@Override
	public void requestAdInterstitial(final String adSync, final String tag) {
		// Only logs an error; this activity takes ad work through addAdRequest instead.
		LogFactory.get().e(YoutubeEpisodeActivity.class, "This method should not be called for Youtube!");
	}

	@Override
	public void addAdRequest(final Runnable onExecute) {
		// Shares the activity lock with checkAndExecuteAdRequests, so a request is either posted
		// now or kept for the next flush.
		synchronized (this) {
			if (!paused) {
				handlerWrapper.post(onExecute);
			} else {
				adRequests.add(onExecute);
			}
		}
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	private void checkAndExecuteAdRequests() {
		synchronized (this) {
			// Posts queued requests in the order they arrived, then empties the queue so none runs
			// twice.
			for (Runnable r : adRequests) {
				handlerWrapper.post(r);
			}

			adRequests.clear();
		}
	}

}
