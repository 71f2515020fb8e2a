/*
 * Serves as the controller for the podcast player screen. It keeps the episode being shown as a
 * DownloadItem, builds the player's child controls inside the player layout, subscribes them to
 * numbered events, and hands the shown episode to the inherited audioController. setupView needs
 * setView to have run first, and it reads episodeActivity when a recorder is added, so
 * setEpisodeActivity should come before it too. The display methods and handleBackPressed then
 * find controls by the Controls ids that setupView stored. Episode-change listeners sit in a
 * synchronized set and are run later through the activity's handler.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.ui.controls.AudioRecorderControl;
import com.mirabex.tunekast3.ui.controls.PlayerDebugControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerAudioRecorderControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerDownloadControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerMuteButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlayButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlaylistControls;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerSeekControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerShareButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerTextControl;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.google.inject.Inject;

import java.io.File;
import java.util.HashSet;

/**
 * Relies on members inherited from UiController: controls, uiCalculations, uiManager,
 * audioController, registerListener and getControl.
 */
public class PodcastPlayer extends UiController {
	private DownloadItem downloadItem;
    private EpisodeActivity episodeActivity;
    private RelativeLayout podcastPlayerView;
	
    private long preRollVideoInterval;
    private AdInterstitialData preRollVideoParameters;
	private String prerollUrl;
	private boolean disableNextPrevEpisodes;

	/**
	 * Starts at -1 until setPreRollAudioVideoState is called; callers decide what each value
	 * means.
	 */
	private int preRollAudioVideoState = -1;
    
	/**
	 * A set, so registering the same listener twice still gives one callback per fire. Every
	 * access is synchronized on the set itself.
	 */
	private HashSet<EpisodeChangedListener> listeners = new HashSet<EpisodeChangedListener>();

	/**
	 * Injected fields stay null until the injector has processed this object.
	 */
	@Inject
	private InterstitialController interstitialController;
	
	@Inject
	private PodcastDownloader podcastDownloader;
	
	@Inject
    private DataManager dataManager;
	
	@Inject
	private AnalyticsHelper analyticsHelper;
	
	public void registerEpisodeChangedListener(EpisodeChangedListener listener) {
        synchronized (listeners) {
			listeners.add(listener);
        }
	}
	
	public void unregisterEpisodeChangedListener(EpisodeChangedListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Posts one EpisodeListenerHelper per registered listener to the activity's handler wrapper,
	 * so listeners run later on that handler and outside this lock. With no listeners nothing is
	 * posted and episodeActivity is not read; otherwise setEpisodeActivity must have been called
	 * first.
	 */
	public void fireEpisodeChanged(DownloadItem old, DownloadItem newEpisode){
		synchronized (listeners) {
			for (EpisodeChangedListener l : listeners) {
				// Iterating while holding the lock keeps register and unregister from changing the
				// set mid-loop, which would break the iteration.
				episodeActivity.getHandlerWrapper().post(new EpisodeListenerHelper(old, newEpisode, l));
			}
		}
	}
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	public DataManager getDataManager() {
		return dataManager;
	}
	
	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.ui.UiController#getView()
	 */
	@Override
	public View getView() {
		return podcastPlayerView;
	}

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.ui.UiController#setView(android.view.View)
	 */
	@Override
	public void setView(View view) {
		podcastPlayerView = (RelativeLayout)view;
	}
	
	@Override
	public int getCategory() {
    	// Specifies a category that this controller falls in.
    	return 20;
    }

	/**
	 * Only context value 1 belongs to this controller.
	 */
	@Override
	public boolean isMyContext(int context) {
    	return context == 1;
	}

    public EpisodeActivity getEpisodeActivity() {
		return episodeActivity;
	}
    
    public PodcastDownloader getDownloader() {
		return podcastDownloader;
	}

	public void setEpisodeActivity(EpisodeActivity episodeActivity) {
		this.episodeActivity = episodeActivity;
	}
	
	public String getPrerollUrl() {
		return prerollUrl;
	}
	
	public boolean isDisableNextPrevEpisodes() {
		return disableNextPrevEpisodes;
	}

	public int getPreRollAudioVideoState() {
		return preRollAudioVideoState;
	}

	public void setPreRollAudioVideoState(int preRollVideoState) {
		this.preRollAudioVideoState = preRollVideoState;
	}
	
	public void setPreRollVideoInterval(long interval) {
		this.preRollVideoInterval = interval;
	}
	
	public long getPreRollVideoInterval(){
		return preRollVideoInterval;
	}

	public void setDisableNextPrevEpisodes(boolean disableNextPrevEpisodes) {
		this.disableNextPrevEpisodes = disableNextPrevEpisodes;
	}

	/**
	 * Set preroll url.
	 */
	public void setPrerollUrl(String prerollUrl) {
		this.prerollUrl = prerollUrl;
	}

	/**
	 * Only stores the item; playback does not change until changeEpisodeToPlayersEpisode passes it
	 * to audioController.
	 */
	public void setPodcast(DownloadItem item) {
		downloadItem = item;
	}

	/**
	 * Returns current download item.
	 * @return current download item.
	 */
	public DownloadItem getDownloadItem() {
		return downloadItem;
	}
	
	/**
	 * change current playing episode to visible episode in Podcast Player depending on status of playing FILE
	 */
	public void changeEpisodeToPlayersEpisode() {
		// A null item is a no-op. A completed download whose file still exists plays from the
		// local path; every other case uses the episode's remote audio URL. For example, a
		// completed item whose file was deleted falls back to getEpisode().getAudioUrl(). Each
		// branch passes the item id, the chosen source, prerollUrl and 1, then marks the item as
		// current.
		if(downloadItem != null) {
    		if(downloadItem.isDownloadComplete()) {
    			String path = downloadItem.getFilePath();
    			File file = new File(path);
    			if(file.exists()) {
    				audioController.changeEpisodeUrl(downloadItem.getId(), downloadItem.getFilePath(), this.prerollUrl, 1);
    		    	audioController.setCurrentEpisode(downloadItem);
    			} else {
    				audioController.changeEpisodeUrl(downloadItem.getId(), downloadItem.getEpisode().getAudioUrl(), 
    						this.prerollUrl, 1);
    				audioController.setCurrentEpisode(downloadItem);
    			}
    		} else {
    			audioController.changeEpisodeUrl(downloadItem.getId(), downloadItem.getEpisode().getAudioUrl(), 
						this.prerollUrl, 1);
				audioController.setCurrentEpisode(downloadItem);
    		}
    	}
	}

	/**
	 * Checks does audioController has current visible episode loaded
	 * @return true if audioController has current playing episode
	 */
	public boolean whetherAnCurrentEpisodeToPlayer() {
		// Compares the item's id, ignoring case, with the value audioController.getEpisodeAudioUrl
		// returns. The result is true only when both are non-empty and equal, and false when no
		// item is set.
		boolean answer = false;
		String id = null;
		String id_controle = null;
		if(this.downloadItem != null) {
			id = this.downloadItem.getId();
			id_controle = audioController.getEpisodeAudioUrl();
			if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(id_controle) && id.equalsIgnoreCase(id_controle)) {
				answer = true;
			}
		}
		return answer;
	}
	
	@Override
    public void setupView() {
    	super.setupView();
    	
    	// Sizes the layouts through uiCalculations before any control is set up inside them.
    	setupPlayerSizes();

    	// Setup share control
    	PodcastPlayerShareButton shareControl = new PodcastPlayerShareButton(this, Controls.SHARE_BUTTON);
		// Every control follows the same steps: construct it with this controller and its Controls
		// id, initialize it, set up its view in the player layout, then store it under getId so
		// getControl can find it later.
		shareControl.initialize();
		shareControl.setupView(uiCalculations, podcastPlayerView);
    	controls.put(shareControl.getId(), shareControl);
    	// Setup Play button.
    	PodcastPlayerPlayButton playButton = new PodcastPlayerPlayButton(this, Controls.PLAY_BUTTON);
    	playButton.initialize();
		playButton.setupView(uiCalculations, podcastPlayerView);
    	controls.put(playButton.getId(), playButton);
    	// Setup seek controls
    	PodcastPlayerSeekControl seekControls = new PodcastPlayerSeekControl(this, Controls.SEEK_CONTROLS);
    	seekControls.initialize();
		seekControls.setupView(uiCalculations, podcastPlayerView);
    	controls.put(seekControls.getId(), seekControls);
    	// Setup downloads control
    	PodcastPlayerDownloadControl downloadControl = new PodcastPlayerDownloadControl(this, Controls.DOWNLOAD_CONTROL);
    	downloadControl.initialize();
		downloadControl.setupView(uiCalculations, podcastPlayerView);
    	controls.put(downloadControl.getId(), downloadControl);
    	// Mute button
    	PodcastPlayerMuteButton muteButton = new PodcastPlayerMuteButton(this, Controls.MUTE_BUTTON);
    	muteButton.initialize();
    	muteButton.setupView(uiCalculations, podcastPlayerView);
    	// The mute button, like the record control, is subscribed to events 300 and 301.
    	registerListener(300, muteButton);
    	registerListener(301, muteButton);
    	controls.put(muteButton.getId(), muteButton);
    	// Playlist control
    	PodcastPlayerPlaylistControls playlistControls = new PodcastPlayerPlaylistControls(this, Controls.PLAYLIST_CONTROL);
    	playlistControls.initialize();
    	playlistControls.setupView(uiCalculations, podcastPlayerView);
    	controls.put(playlistControls.getId(), playlistControls);
    	//Image/Text control
    	PodcastPlayerTextControl textControl = new PodcastPlayerTextControl(this, Controls.TEXT_CONTROL);
    	textControl.initialize();
    	textControl.setupView(uiCalculations, podcastPlayerView);
    	controls.put(textControl.getId(), textControl);
    	//Test Button
    	PlayerDebugControl debugControl = new PlayerDebugControl(this, Controls.TEST);
    	debugControl.initialize();
    	debugControl.setupView(uiCalculations, podcastPlayerView);
    	controls.put(debugControl.getId(), debugControl);
    	
    	// The station profile is used without a null check and decides whether a record control is
    	// added.
    	StationProfile stationProfile = getDataManager().getStationProfile();
    	
    	String url = stationProfile.getAudioMessageUrl();
		int maxRecordTime = (int) stationProfile.getAudioMessageDuration();
		boolean isShowRecordAudio = false;
		// The recorder is shown only with a non-empty upload URL and a positive duration. For
		// example, a duration of 0 adds no record control, which is why handleBackPressed checks
		// the looked-up control for null.
		if(!TextUtils.isEmpty(url) && maxRecordTime > 0) {
			isShowRecordAudio = true;
		}
    	
    	if(isShowRecordAudio) {
	    	// Record audio
	    	PodcastPlayerAudioRecorderControl recordControl = new PodcastPlayerAudioRecorderControl(this, Controls.RECORD_AUDIO);
	    	recordControl.initialize();
	    	// Limits and upload target are set before setupView, so the control has them when it
	    	// builds its view.
	    	recordControl.setMaxRecordTime(maxRecordTime);
	    	recordControl.setUploadUrl(url);
	    	recordControl.setStationName(stationProfile.getDisplayStationName());
	    	recordControl.setupView(uiCalculations, podcastPlayerView);
	    	registerListener(300, recordControl);
	    	registerListener(301, recordControl);
	    	controls.put(recordControl.getId(), recordControl);
	    	// Puts this controller on the back-pressed stack for episodeActivity so a back press
	    	// can reach handleBackPressed and close an open recorder.
	    	uiManager.addControllerToBackPressedStack(episodeActivity, this);
    	}
    	
    	// Setup events from audio controller.
    	registerListener(10, seekControls);
    	// Play button and seek controls both receive events 10, 20, 25, 30 and 50; only the seek
    	// controls receive 40, 802 and 803.
    	registerListener(10, playButton);
    	registerListener(25, seekControls);
    	registerListener(25, playButton);
    	registerListener(50, playButton);
    	registerListener(50, seekControls);
    	registerListener(20, playButton);
    	registerListener(20, seekControls);
    	registerListener(30, playButton);
    	registerListener(30, seekControls);
    	registerListener(40, seekControls);
    	registerListener(802, seekControls);
    	registerListener(803, seekControls);
    	//position of elements
    	View layout = podcastPlayerView.findViewById(R.id.player_play_controls_layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		// The scaled dimension is truncated toward zero by intValue, e.g. 12.7 becomes 12. The
		// params object from getLayoutParams is edited in place.
		params.topMargin = Float.valueOf(uiCalculations.scaledHeightDimen(R.dimen.real_podcast_player_play_controls_top_margin)).intValue();
    }
	
	/**
	 * Each call pairs a size resource id with the view it sizes; the whole player view comes
	 * first, then its inner wrappers and edge buttons.
	 */
	private void setupPlayerSizes() {
		// Main wrapper for all player controls.
		uiCalculations.setup(R.id.ui_podcast_player_height, podcastPlayerView);
		// "Play" controls wrapper.
		uiCalculations.setup(R.id.ui_main_player_play_controls_height, podcastPlayerView.findViewById(R.id.player_play_controls_layout));
		//Text controls controls wrapper.
		uiCalculations.setup(R.id.ui_main_player_text_control_height, podcastPlayerView.findViewById(R.id.player_text_controls_layout));
		// Left-most "fast" navigation control.
		uiCalculations.setup(R.id.ui_main_player_most_left_button, podcastPlayerView.findViewById(R.id.player_play_left_controls));
		// Right-most "fast" navigation control.
		uiCalculations.setup(R.id.ui_main_player_most_right_button, podcastPlayerView.findViewById(R.id.player_play_right_controls));
	}
	
	public void displayPodcastDownloaded() {
		// The casts assume setupView has already stored the download and seek controls under these
		// ids.
		PodcastPlayerDownloadControl control = (PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL);
		control.showDownloadComplete();
		PodcastPlayerSeekControl control2 = (PodcastPlayerSeekControl) getControl(Controls.SEEK_CONTROLS);
		// A finished download also clears the seek control's loading indicator.
		control2.hideLoadingProgress();
	}

	public void displayPodcastNotDownloaded() {
		PodcastPlayerDownloadControl control = (PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL);
		control.showDownloadNotStarted();
	}

	public void displayPodcastInLoad(float percentage) {
		PodcastPlayerDownloadControl control = (PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL);
		// The percentage is passed through unchanged to the download control.
		control.showDownloadInProgress(percentage);
	}

	public PodcastDownloader getPodcastDownloader() {
		return podcastDownloader;
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public AdInterstitialData getPreRollVideoParameters() {
		return preRollVideoParameters;
	}

	public void setPreRollVideoParameters(AdInterstitialData preRollVideoParameters) {
		this.preRollVideoParameters = preRollVideoParameters;
	}
	
	@Override
	public int handleBackPressed(Activity a) {
		// Back button pressed.
		int result = 1;
		// Back presses from other activities keep the default result of 1.
		if(a == episodeActivity) {
			// Check recording audio.
			AudioRecorderControl recordControl = (AudioRecorderControl) getControl(Controls.RECORD_AUDIO);
			if(recordControl != null) {
				// Only an open recorder is cancelled, and only then does the result become 3.
				if(recordControl.isRecorderVisible()) {
					recordControl.cancelRecordAudio();
					// ignore click event.
					result = 3;
				}
			}
		}
		return result;
	}
	
	public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
	}

	/**
	 * List of available controls.
	 */
	public static class Controls {
    	// "Share" button.
    	public static final int SHARE_BUTTON = 2000;
    	// "Play" button.
    	public static final int PLAY_BUTTON = 2001;
    	// Downloads progress control.
    	public static final int DOWNLOAD_CONTROL = 2002;
    	// Podcast playlist control.
    	public static final int PLAYLIST_CONTROL = 2003;
    	// "Mute" button.
    	public static final int MUTE_BUTTON = 2004;
    	// Text control.
    	public static final int TEXT_CONTROL = 2005;
    	// Test button. 
    	public static final int TEST = 2100;
    	
    	/**
    	 * Seek bar controls; displayPodcastDownloaded also uses this id to hide their loading
    	 * progress.
    	 */
    	public static final int SEEK_CONTROLS = 2010;
    	// Record audio message button.
    	public static final int RECORD_AUDIO = 2011;
    }

	/**
	 * Captures the old and new episodes and the listener when fireEpisodeChanged runs, so the
	 * later handler call gets those values even if the player's episode changes before it runs.
	 */
	public static class EpisodeListenerHelper implements Runnable {
		public DownloadItem newEpisode;
		public DownloadItem currentEpisode;
		public EpisodeChangedListener listener;
		
		public EpisodeListenerHelper(DownloadItem currentEpisode, DownloadItem newEpisode, EpisodeChangedListener listener) {
			this.newEpisode = newEpisode;
			this.currentEpisode = currentEpisode;
			this.listener = listener;
		}

		@Override
		public void run() {
			// The argument order matches the constructor: the previous episode first, then the new
			// one.
			listener.onEpisodeChanged(currentEpisode, newEpisode);			
		}
	}
	
	/**
	 * Implementations are called from the activity's handler through EpisodeListenerHelper, not on
	 * the thread that called fireEpisodeChanged.
	 */
	public interface EpisodeChangedListener {
		/**
		 * Called when current episode was changed.
		 * @param currentEpisode current episode.
		 * @param newEpisode new episode.
		 */
		void onEpisodeChanged(DownloadItem currentEpisode, DownloadItem newEpisode);
	}
}
