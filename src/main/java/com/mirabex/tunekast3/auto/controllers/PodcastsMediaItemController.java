/*
 * Serves the podcast branch of the Android Auto browse tree and drives podcast playback through
 * the player's audio controller. Browsing goes from the root entry "podcast" to one browsable node
 * per loaded podcast ("podcast-<id>"), then to playable episodes
 * ("podcast_episode-<podcastId>:<episodeId>"). The static extract methods parse these ids back.
 * Selecting an episode rebuilds the audio playlist from its podcast, and skipping goes through a
 * switch callback that records the new item in currentDownloadItem. Audio messages become playback
 * state and metadata pushed to the Auto service, while loadState decides whether the root entry
 * shows.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;
import java.util.List;

public class PodcastsMediaItemController extends MediaItemController {
    public static final String PODCAST = "podcast";

    /**
     * Values held in loadState. setLoadState compares against them, and getMenuDisplayItem
     * switches on them.
     */
    public static class LoadStates {
        public final static int LOADING = 0;
        public final static int LOAD_SUCCESS = 1;
        public final static int LOAD_FAIL = 2;
    }

    private String menuTitle;
    private String menuIconUrl;
    private int loadState;
    private String podcastsUrl;
    private String prerollUrl;
    /**
     * Replaced wholesale by setPodcasts. Browsing and findPodcast read whatever list is current at
     * the time of the call.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> podcastItems = new ArrayList<>();
    /**
     * The item set by the last completed next-episode switch. playPauseWithId clears it, and while
     * it is null setFromCurrent falls back to the audio controller's current episode.
     */
    private DownloadItem currentDownloadItem;

    public void setPodcasts(ArrayList<AutoUiController.MenuPodcastItem> podcasts) {
        this.podcastItems = podcasts;
    }

    public PodcastsMediaItemController(UiController player, int version, String podcastsUrl, String menuTitle, String menuItemIcon, String prerollUrl) {
        super(player, version);
        this.prerollUrl = prerollUrl;
        this.podcastsUrl = podcastsUrl;
        this.menuIconUrl = menuItemIcon;
        this.menuTitle = menuTitle;
        // Starts at LOADING (0), so the root entry shows "Loading..." until setLoadState moves it
        // on.
        this.loadState = 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void fireEpisodeChanged(DownloadItem oldEpisode, DownloadItem newEpisode) {
        // Runs only when there was a previous episode and the audio controller reports episode or
        // podcast playback. newEpisode must be non-null, and the switch listener guarantees that.
        if (oldEpisode != null && player.getAudioController().isEpisodeOrPodcastApp()) {
            DisplayInfo xDisplayInfo = getDisplayInfoForEpisode(newEpisode.getPodcastId(), newEpisode.getPodcastImgUrl(), newEpisode.getEpisode());
            int state = player.getAudioController().getRawAudioServiceState();
            xDisplayInfo.fromAudioServiceState(state);
            xDisplayInfo.setPlayPosition(player.getAudioController().getEpisodePosition());
            xDisplayInfo.setPlayDuration(player.getAudioController().getEpisodeDuration());
            // Pushes playback state and metadata together so the Auto screen shows the new episode
            // with its current position and duration.
            asAuto().getService().update(xDisplayInfo.toPlaybackState(), xDisplayInfo.toMetadata());
        }
    }

    private void setPodcast(DownloadItem item) {
        this.currentDownloadItem = item;
    }

    private RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> onSwitchCompleteListener = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            if (getParam() != null && getParam().nextEpisode != null) {
                String id = getParam().nextEpisode.getId();
                DownloadItem nextEpisode = null;
                // Prefers the copy held by the downloads controller for the same id, and falls
                // back to the episode carried in the switch info when there is no downloads
                // controller or no match.
                if (asAuto().getDownloadsController() != null) {
                    nextEpisode = asAuto().getDownloadsController().getPodcastDownloader().findItemInDownloads(id);
                }
                if (nextEpisode == null) {
                    nextEpisode = getParam().nextEpisode;
                }
                setPodcast(nextEpisode);
                player.getAudioController().playDownloadItem(nextEpisode, prerollUrl, 1);
                // Compares against the episode that was current before the switch, so
                // fireEpisodeChanged does nothing when there was none.
                fireEpisodeChanged(getParam().currentEpisode, nextEpisode);
            } else {
                LogFactory.get().w(PodcastPlayer.class, "Fail to switch to next item, next items is null");
                asAuto().showError(asAuto().getContext().getString(R.string.connection_error));
            }
        }
    };

    public void setLoadState(int loadState) {
        // Only a real change posts a refresh. Setting the same state twice posts nothing.
        if (this.loadState != loadState) {
            this.loadState = loadState;
            // Posted through the player's handler, so the notification runs on that handler's
            // thread rather than the caller's.
            player.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    asAuto().getService().notifyChildrenChanged("root");
                }
            });
        }
    }

    @Override
    public DisplayInfo getMenuDisplayItem() {
        DisplayInfo displayInfo = null;
        // LOAD_FAIL, and any other value since there is no default, yields null, so the root entry
        // is hidden.
        switch (loadState) {
            case LoadStates.LOADING:
                displayInfo = new DisplayInfo(PODCAST);
                displayInfo.setTitle(menuTitle);
                displayInfo.setSubTitle("Loading...");
                displayInfo.setIconUrl(menuIconUrl);
                break;
            case LoadStates.LOAD_SUCCESS:
                displayInfo = new DisplayInfo(PODCAST);
                displayInfo.setTitle(menuTitle);
                displayInfo.setSubTitle("");
                displayInfo.setIconUrl(menuIconUrl);
                break;
            case LoadStates.LOAD_FAIL:
                displayInfo = null;
                break;
        }
        return displayInfo;
    }

    @Override
    public boolean hasSubMenu(String mediaId) {
        boolean result;
        // An empty id or the root id is browsable only after a successful load. For example,
        // during LOADING, hasSubMenu("podcast") is false.
        if (TextUtils.isEmpty(mediaId) || PODCAST.equalsIgnoreCase(mediaId)) {
            result = loadState == LoadStates.LOAD_SUCCESS;
        } else {
            // "podcast_episode-..." never matches this prefix, because the character after
            // "podcast" is '_', so the order of these two tests does not matter.
            if (mediaId.startsWith(PODCAST + "-")) {
                result = true;
            } else if (mediaId.startsWith("podcast_episode-")) {
                result = false;
            } else {
                LogFactory.get().e(PodcastsMediaItemController.class, "hasSubmenu : not podcasts, unknown media id = " + mediaId);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void pauseOrStop() {
        player.getAudioController().pauseEpisode();
    }

    @Override
    public void resumeOrStart() {
        // Resumes only an episode that is playing or paused. Otherwise this stops any audio
        // instead of starting something.
        if (player.getAudioController().isEpisodePlayOrPaused()) {
            player.getAudioController().playEpisode();
        } else {
            player.getAudioController().stopAnyAudio();
        }
    }

    public void playNextItem() {
        // The true argument asks for the next episode, and the switch result arrives through
        // onSwitchCompleteListener.
        player.getAudioController().switchToNextOrPreviousEpisode(onSwitchCompleteListener, true);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (TextUtils.isEmpty(parentId)) {
            // Every unanswered case detaches without sending items.
            result.detach();
        } else {
            if (parentId.equalsIgnoreCase(PODCAST)) {
                // this is root
                ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>(podcastItems.size());
                for (AutoUiController.MenuPodcastItem podcastItem : podcastItems) {
                    // Children of the root are browsable nodes with ids like "podcast-42", one per
                    // entry in podcastItems, in list order.
                    DisplayInfo displayInfo = new DisplayInfo(PODCAST + "-" + podcastItem.podcast.getPodcastId());
                    displayInfo.setTitle(podcastItem.getTitle());
                    displayInfo.setSubTitle(podcastItem.getSubtitle());
                    displayInfo.setIconUrl(podcastItem.getImgUrl());
                    // create menu item
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(displayInfo.toMediaDescription()
                            , MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    mediaItems.add(mediaItem);
                }
                result.sendResult(mediaItems);
            } else {
                if (parentId.startsWith(PODCAST + "-")) {
                    // this is podcast item
                    String podcastId = parentId.substring((PODCAST + "-").length());
                    // find podcast by id
                    AutoUiController.MenuPodcastItem item = findPodcast(podcastId);
                    if (item != null) {
                        ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>(podcastItems.size());
                        for (Episode episode : item.episodes) {
                            DisplayInfo episodeDisplayInfo = new DisplayInfo(mediaIdFrom(item.podcast.getPodcastId(), episode.getId()));
                            episodeDisplayInfo.setTitle(episode.getEpisodeTitle());
                            episodeDisplayInfo.setSubTitle(episode.getEpisodeDescription());
                            episodeDisplayInfo.setIconUrl(item.podcast.getImgUrl());
                            // Episodes are leaves that take the podcast's image as their icon and
                            // are flagged FLAG_PLAYABLE.
                            MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(episodeDisplayInfo.toMediaDescription()
                                    , MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                            mediaItems.add(mediaItem);
                        }
                        result.sendResult(mediaItems);
                    } else {
                        // This id names a podcast that is no longer in podcastItems.
                        result.detach();
                    }
                } else {
                    result.detach();
                }
            }
        }
    }

    @Override
    public boolean isMatch(String mediaId) {
        // Also true for "podcast-42" and "podcast_episode-42:7", since both start with "podcast".
        return !TextUtils.isEmpty(mediaId) && mediaId.startsWith(PODCAST);
    }

    private String mediaIdFrom(String podcastId, String episodeId) {
        // Builds an episode id. Podcast "42" and episode "7" give "podcast_episode-42:7", which
        // extractPodcastId and extractEpisodeId take apart.
        return "podcast_episode-" + podcastId + ":" + episodeId;
    }

    public DisplayInfo getDisplayInfoForEpisode(String podcastId, String podcastImage, Episode episode) {
        DisplayInfo result = new DisplayInfo(mediaIdFrom(podcastId, episode.getId()));
        result.setTitle(episode.getEpisodeTitle());
        result.setSubTitle(episode.getEpisodeDescription());
        result.setImageUrl(podcastImage);
        return result;
    }

    public static String extractPodcastId(String mediaId) {
        String id = null;
        if (!TextUtils.isEmpty(mediaId)) {
            int start = mediaId.indexOf('-');
            int end = mediaId.indexOf(':');
            // Returns the text between the first '-' and the first ':'. For
            // "podcast_episode-42:7", '-' is at 15 and ':' at 18, giving "42". "podcast-42" has no
            // ':' and gives null.
            if (start > 0 && end > 0) {
                id = mediaId.substring(start + 1, end);
            }
        }
        return id;
    }

    public static String extractEpisodeId(String mediaId) {
        String id = null;
        if (!TextUtils.isEmpty(mediaId)) {
            int end = mediaId.indexOf(':');
            if (end > 0) {
                // Returns everything after the first ':'. For example, "podcast_episode-42:7"
                // gives "7", and an id with no ':' gives null.
                id = mediaId.substring(end + 1);
            }
        }
        return id;
    }

    public static String extractMultistationId(String mediaId) {
        String id = null;
        if (!TextUtils.isEmpty(mediaId)) {
            int end = mediaId.indexOf('-');
            if (end > 0) {
                // Returns everything after the first '-'. For example, "podcast-42" gives "42",
                // and an id with no '-' or with '-' at index 0 gives null.
                id = mediaId.substring(end + 1);
            }
        }
        return id;
    }

    private DisplayInfo setFromCurrent() {
        DownloadItem current;
        // Prefers the item recorded by the last switch over the audio controller's current
        // episode.
        if (currentDownloadItem != null) {
            current = currentDownloadItem;
        } else {
            current = player.getAudioController().getCurrentEpisode();
        }
        DisplayInfo displayInfo;
        if (current != null) {
            displayInfo = new DisplayInfo(mediaIdFrom(current.getPodcastId(), current.getId()));
            displayInfo.setTitle(current.getEpisode().getEpisodeTitle());
            displayInfo.setSubTitle(current.getEpisode().getEpisodeDescription());
            displayInfo.setImageUrl(current.getPodcastImgUrl());
        } else {
            // When nothing is current, a placeholder with the root id and empty texts is used, so
            // the result is never null.
            displayInfo = new DisplayInfo(PODCAST);
            displayInfo.setTitle("");
            displayInfo.setSubTitle("");
        }
        // Position and duration are filled in every branch, including the placeholder.
        displayInfo.setPlayPosition(player.getAudioController().getEpisodePosition());
        displayInfo.setPlayDuration(player.getAudioController().getEpisodeDuration());
        return displayInfo;
    }


    private DisplayInfo getDisplayInfoForState(int cmd, Bundle data) {
        DisplayInfo result = null;
        // Each known cmd builds from setFromCurrent and differs only in the offered actions and
        // play state: pause while playing, play while paused or stopped, stop while buffering. Any
        // unknown cmd returns null.
        switch (cmd) {
            case 10:
            case 25:
                // audio is playing
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE);
                result.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                break;
            case 20:
                // audio is paused
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE);
                result.setPlayState(PlaybackStateCompat.STATE_PAUSED);
                break;
            case 30:
                // audio is stopped
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE);
                result.setPlayState(PlaybackStateCompat.STATE_STOPPED);
                break;
            case 50:
                // audio is buffering
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE);
                result.setPlayState(PlaybackStateCompat.STATE_BUFFERING);
                break;
            case 900:
            case 901: {
                // take state from the audio service
                result = setFromCurrent();
                int state = player.getAudioController().getRawAudioServiceState();
                // Here the actions and state come from the raw audio service state, with skip to
                // next and skip to previous always added.
                result.setPlayActions(AutoUiController.audioServiceStateToPlayBackActions(state)
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                result.setPlayState(AutoUiController.audioServiceStateToPlayBackState(state));
                result.setPlayPosition(player.getAudioController().getEpisodePosition());
                result.setPlayDuration(player.getAudioController().getEpisodeDuration());
                break;
            }
            default:
                break;
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onMessage(int msgCategory, int cmd, Bundle data) {
        DisplayInfo info = getDisplayInfoForState(cmd, data);
        // Null for any cmd that getDisplayInfoForState does not handle, so those messages update
        // nothing.
        if (info != null) {
            asAuto().getService().update(info.toPlaybackState(), info.toMetadata());
        }
    }

    @Override
    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        DisplayInfo result = null;
        if (isMatch(mediaId)) {
            String podcastId = extractPodcastId(mediaId);
            String episodeId = extractEpisodeId(mediaId);
            // Both parts are needed. For "podcast-42" the episode id is null, so this falls
            // through to the active episode.
            if (!TextUtils.isEmpty(podcastId) && !TextUtils.isEmpty(episodeId)) {
                AutoUiController.MenuPodcastItem podcast = findPodcast(podcastId);
                if (podcast != null) {
                    Episode episode = podcast.getEpisode(episodeId);
                    if (episode != null) {
                        result = getDisplayInfoForEpisode(podcast.podcast.getPodcastId(), podcast.podcast.getImgUrl(), episode);
                    }
                }
            }
        }
        if (result == null) {
            // Falls back to whatever is playing, and that can also be null when nothing qualifies.
            result = getActiveDisplayInfo();
        }
        return result;
    }

    private DisplayInfo getActiveDisplayInfo() {
        DisplayInfo result = null;
        // Gives a result only while the audio controller reports episode or podcast playback and
        // has a current episode; otherwise this returns null.
        if (player.getAudioController().isEpisodeOrPodcastApp()) {
            if (player.getAudioController().getCurrentEpisode() != null) {
                DownloadItem item = player.getAudioController().getCurrentEpisode();
                result = new DisplayInfo(mediaIdFrom(item.getPodcastId(), item.getId()));
                result.setTitle(item.getEpisode().getEpisodeTitle());
                result.setSubTitle(item.getEpisode().getEpisodeDescription());
                result.setImageUrl(item.getPodcastImgUrl());
            }
        }
        return result;
    }

    private AutoUiController.MenuPodcastItem findPodcast(String podcastId) {
        AutoUiController.MenuPodcastItem item = null;
        if (!TextUtils.isEmpty(podcastId)) {
            for (AutoUiController.MenuPodcastItem podcast : podcastItems) {
                // Case-insensitive and stops at the first match. Entries without a podcast are
                // skipped, and an empty or null id returns null.
                if (podcast.podcast != null && podcastId.equalsIgnoreCase(podcast.podcast.getPodcastId())) {
                    item = podcast;
                    break;
                }
            }
        }
        return item;
    }

    public String getPodcastsUrl() {
        return podcastsUrl;
    }

    @Override
    public void playPauseWithId(String mediaId) {
        boolean episodePlayed = false;
        // Only episode ids are played. Anything else, or a podcast or episode that is not found,
        // ends in stopAnyAudio below.
        if (!TextUtils.isEmpty(mediaId) && mediaId.startsWith("podcast_episode-")) {
            String podcastId = extractPodcastId(mediaId);
            String episodeId = extractEpisodeId(mediaId);
            AutoUiController.MenuPodcastItem podcast = findPodcast(podcastId);
            if (podcast != null) {
                Episode episode = podcast.getEpisode(episodeId);
                if (episode != null) {
                    // clear current list
                    player.getAudioController().clearEpisodesPlaylist();
                    // setup podcasts list
                    ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
                    for (Episode e : podcast.episodes) {
                        items.add(downloadItemFromEpisodeAndPodcast(e, podcast.podcast));
                    }
                    // setup episodes playlist
                    player.getAudioController().addEpisodesToPlayList(items);
                    // start selected episode
                    setPodcast(null);
                    // Runs after the playlist is filled, since the chosen episode is named only by
                    // its id.
                    player.getAudioController().switchAndStartItemFromList(episodeId);
                    episodePlayed = true;
                }
            }
        }
        // stop any audio if nothing was started
        if (!episodePlayed) {
            player.getAudioController().stopAnyAudio();
        }
    }

    /**
     * Wraps a browsed episode as a DownloadItem by copying the podcast's name, image, description
     * and pre-roll fields, with an empty track name. playPauseWithId uses it to build the
     * playlist.
     */
    public static DownloadItem downloadItemFromEpisodeAndPodcast(Episode episode, PodcastEpisode podcast) {
        DownloadItem result = new DownloadItem();
        result.setEpisode(episode);
        result.setPodcastId(podcast.getPodcastId());
        result.setPodcastDescription(podcast.getPodcastDescription());
        result.setPodcastName(podcast.getPodcastName());
        result.setPodcastImgUrl(podcast.getImgUrl());
        result.setPodcastImgMd5(podcast.getImgUrlMd5());
        result.setPodcastImgHeight(podcast.getImgHeight());
        result.setPodcastImgWidth(podcast.getImgWidth());
        result.setTrackName("");
        result.setPodcastPreRollAudioUrl(podcast.getPreRollAudioUrl());
        result.setPodcastPreRollVideoPeriod(podcast.getPreRollVideoRestartTimeout());
        result.setPodcastPreRollAudioVideoState(podcast.getPreRollVideoPreRollAudio());
        result.setAdInterstitialData(podcast.extractPreRollVideoData());
        return result;
    }

}
