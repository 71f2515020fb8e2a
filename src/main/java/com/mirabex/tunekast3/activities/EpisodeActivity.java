/*
 * Shows one podcast episode with its title, image, player and download state, and keeps that
 * display in step with the download service. onCreate parses the episode passed in the intent and
 * swaps in the downloads copy if one exists. It then builds the player and loads the title and
 * image through changeDownloadItem. onResume registers the status and progress listeners under the
 * current item's id and refreshes the download state with updateAudio; onPause unregisters them.
 * Those listeners filter events by id and redraw the player. When the player reports another
 * episode, the progress listener is moved to the new id.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import roboguice.inject.InjectView;

/**
 * Manages playing and downloading podcast episodes
 */

public class EpisodeActivity extends BaseAdActivity {
    /**
     * Stays null when no episode could be loaded; onResume and onPause test it to skip all
     * listener work while the activity closes.
     */
    private PodcastPlayer podcastPlayer;

    public final static String EXTRA_USE_DOWNLOADS = "EXTRA_USE_DOWNLOADS";

    /**
     * Read from the intent in onCreate and passed to createPodcastPlayer; it defaults to false
     * when absent.
     */
    public static final String EXTRA_DISABLE_NEXT_PREV_EPISODE = "EXTRA_DISABLE_NEXT_PREV_EPISODE";

    private boolean disableNextPrevEpisode = false;

    @Inject
    private ParserFactory parserFactory;

    @InjectView(R.id.episode_layout)
    private ViewGroup episodeLayout;

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    @InjectView(R.id.episode_header_layout)
    private View buttonArea;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;

    @InjectView(R.id.episode_player_relative_layout)
    private ViewGroup episodePlayerLayout;

    @InjectView(R.id.episode_imageview)
    private ImageView episodeImageView;

    /**
     * Activated in onResume and told to cancel all loads in onPause, so image loads only run while
     * the activity is in the foreground.
     */
    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;

    /**
     * The episode shown; its id is the key for progress listener registration and for filtering
     * all download callbacks, and it is replaced by changeDownloadItem and by the error and
     * complete callbacks.
     */
    private DownloadItem downloadItem;

    PodcastPlayer.EpisodeChangedListener episodeChangedListener = new PodcastPlayer.EpisodeChangedListener() {
        @Override
        public void onEpisodeChanged(DownloadItem currentItem, DownloadItem selectedItem) {
            // Acts only if the player passes whetherAnCurrentEpisodeToPlayer, the same test
            // onResume uses before registering this listener.
            if (podcastPlayer != null && podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                // Unregisters under the old id before changeDownloadItem replaces downloadItem;
                // otherwise the listener would stay registered under an id onPause no longer
                // removes.
                podcastDownloader.unregisterProgressListener(downloadItem.getId(), progressListener);
                changeDownloadItem(selectedItem);
                podcastDownloader.registerProgressListeer(downloadItem.getId(), progressListener);
            }
        }
    };

    @Override
    protected AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }

    @Override
    protected ViewGroup getAdBannerContainer() {
        return adMarvelContainer;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        AdRequestProperties adBannerProperties = (AdRequestProperties)
                JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
        return adBannerProperties;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.episode_activity);

        // The intent carries the episode as a string under the DownloadItem simple class name, and
        // it is parsed back with the factory's DownloadItemParser.
        String downloadItemString =
                getIntent().getStringExtra(DownloadItem.class.getSimpleName());
        downloadItem = ((DownloadItemParser) parserFactory.getParser(DownloadItem.class)).parse(downloadItemString);

        disableNextPrevEpisode = (getIntent().getBooleanExtra(EXTRA_DISABLE_NEXT_PREV_EPISODE, false));

        if (downloadItem != null && downloadItem.getEpisode() != null) {
            String startItemId = downloadItem.getId();

            // Prefers the downloader's own record for the same id, so the status shown matches
            // what is already downloaded or downloading.
            DownloadItem curentItem = podcastDownloader.findItemInDownloads(startItemId);
            if (curentItem != null) {
                downloadItem = curentItem;
            }

            podcastPlayer = uiManager.createPodcastPlayer(this, downloadItem, disableNextPrevEpisode);

            changeDownloadItem(downloadItem);

            setupListeners();
            initializeAdBanner();

        } else {
            LogFactory.get().e(EpisodeActivity.class, "Start Episode activity, start episode is null -> close activity");
            CustomToast.showToast(this, "Fail to get Episode");
            // finish is posted through the handler rather than called inline, so it runs after
            // onCreate has returned; onResume still runs meanwhile and returns early on the null
            // player.
            handlerWrapper.post(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    }

    private void changeDownloadItem(DownloadItem item) {
        downloadItem = item;
        // Assumes the item has an episode; onCreate checks this for the first item, but items from
        // the episode-changed listener are used unchecked.
        titleTextView.setText(downloadItem.getEpisode().getEpisodeTitle());
        oneImageAtlasCache.loadOrGetDrawable(downloadItem.getPodcastImgUrl(), null, null, null, null, false, null, new AtlasCache.LoadDrawableCallback() {
                    @Override
                    public void loaded(Drawable drawable, Object o) {
                        // A failed or empty load leaves the previous image in place instead of
                        // blanking it.
                        if (drawable != null) {
                            episodeImageView.setImageDrawable(drawable);
                        }
                    }
                },
                handlerWrapper.getHandler()
        );
    }


    @Override
    protected void onResume() {
        super.onResume();

        oneImageAtlasCache.activate();

        // No episode was loaded; the activity is about to close
        if (podcastPlayer == null) {
            return;
        }

        podcastDownloader.registerStatusListener(statusListener);
        // Registered under the id current at resume; onPause removes it with the same id, so the
        // two must stay paired.
        podcastDownloader.registerProgressListeer(downloadItem.getId(), progressListener);
        // Events sent while paused were missed, so the state is read fresh here instead of waiting
        // for the next callback.
        updateAudio();

        if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
            podcastPlayer.registerEpisodeChangedListener(episodeChangedListener);
        }

    }

    /**
     * update audio download status in episode activity
     */
    public void updateAudio() {
        // If the downloader is not ready nothing is drawn yet; the status listener's onReady calls
        // this method again once it is.
        if (podcastDownloader.isReady()) {
            PodcastDownloader.DownloadStatus status = podcastDownloader.getItemStatus(downloadItem.getId());

            // States 1 and 3 both show the loading view, with 3 at zero progress, and 0 and 4 both
            // show not downloaded; any other value leaves the player unchanged.
            switch (status.state) {
                case 0:
                    podcastPlayer.displayPodcastNotDownloaded();
                    break;
                case 1:
                    podcastPlayer.displayPodcastInLoad(status.progress);
                    break;
                case 2:
                    podcastPlayer.displayPodcastDownloaded();
                    break;
                case 3:
                    podcastPlayer.displayPodcastInLoad(0);
                    break;
                case 4:
                    podcastPlayer.displayPodcastNotDownloaded();
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        if (podcastPlayer != null) {
            podcastDownloader.unregisterStatusListener(statusListener);
            podcastDownloader.unregisterProgressListener(downloadItem.getId(), progressListener);

            podcastPlayer.unregisterEpisodeChangedListener(episodeChangedListener);
        }
        super.onPause();

        oneImageAtlasCache.cancelAll();

        // The player is removed from the UI manager only when the activity is really finishing,
        // not on an ordinary pause.
        if (isFinishing()) {
            uiManager.removePodcastPlayer(podcastPlayer);
        }
    }

    private void setupListeners() {
        headerBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {

        // Drops the drawable so the view no longer holds the cached image once the activity is
        // destroyed.
        if (episodeImageView != null) {
            episodeImageView.setImageDrawable(null);
        }

        super.onDestroy();
    }

    private void expandTouchAreas() {
        expandTouchArea(buttonArea, headerBackButton);
    }


    ///////////////////////////////
    // PodcastDownloader Listeners


    private PodcastDownloader.ProgressListener progressListener = new PodcastDownloader.ProgressListener() {
        @Override
        public void onUpdated(DownloadItem item, int read) {
        }

        @Override
        public void onProgress(final DownloadItem item, final float progress) {
            // Progress arrives for every download; ids are compared ignoring case, so only the
            // shown episode's bar moves.
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastInLoad(progress);
            }
        }
    };

    private PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener() {
        @Override
        public void onItemError(final DownloadItem item, final Object error) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                // Keeps the callback's item, which carries the latest download state, as the
                // current record.
                downloadItem = item;
                podcastPlayer.displayPodcastNotDownloaded();
                CustomToast.showToast(EpisodeActivity.this, "Download Error");
            }
        }

        @Override
        public void onItemComplete(final DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                downloadItem = item;
                podcastPlayer.setPodcast(item);
                podcastPlayer.displayPodcastDownloaded();
                CustomToast.showToast(EpisodeActivity.this, "Download complete");
                // After a completed download the player switches to its own episode only when it
                // passes whetherAnCurrentEpisodeToPlayer and playback is paused or stopped, so
                // audio that is playing is not cut off.
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer() && audioServiceController.isPausedOrStopped()) {

                    podcastPlayer.changeEpisodeToPlayersEpisode();
                }
            }
        }

        @Override
        public void onItemCanceled(DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastNotDownloaded();

            }
        }

        @Override
        public void onItemAdded(DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastInLoad(0);
            }
        }

        @Override
        public void onReady() {
            updateAudio();
        }
    };

    public void openShareMenu() {
        // Returns early when a share menu is already open at the bottom, so a second tap does not
        // stack another one.
        ShareController sharePlayer = (ShareController) uiManager.playerOfClass(Gravity.BOTTOM, ShareController.class);
        if (sharePlayer != null && sharePlayer.isOpen()) {
            LogFactory.get().w(EpisodeActivity.class, "Share menu is open!");
            return;
        }

        RelativeLayout shareLayout = (RelativeLayout) findViewById(R.id.episode_share_layout);
        // Subject and image come from the player's item, while the sharing link and text come from
        // the station profile.
        String subject = podcastPlayer.getDownloadItem().getTrackName();
        String appSharingUrl = dataManager.getStationProfile().getAppSharingUrl();
        String content = dataManager.getStationProfile().getDisplayStationName();
        String image = podcastPlayer.getDownloadItem().getPodcastImgUrl();
        uiManager.createShareMenu(this, handlerWrapper, shareLayout, 2, subject, image, appSharingUrl, null, content);
    }

    @Override
    public void onBackPressed() {
        // The UI manager gets the back press first, and the activity closes only when it reports
        // the press as not handled.
        if (!uiManager.handleBackPressed(this)) {
            super.onBackPressed();
        }
    }
}
