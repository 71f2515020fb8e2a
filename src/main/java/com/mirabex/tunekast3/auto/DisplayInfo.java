/*
 * Holds the display and playback details of one media item and converts them into the
 * support-library media session types. toMetadata, toMediaDescription and toPlaybackState all read
 * the same fields, so callers fill in the setters before converting. Unset text fields and bitmaps
 * are left out of the metadata, and -1 marks an unknown position or duration.
 * fromAudioServiceState turns one audio-service state code into both the play state and the action
 * mask through AutoUiController. Two static helpers render a PlaybackStateCompat or
 * MediaMetadataCompat as a one-line log string.
 */
package com.mirabex.tunekast3.auto;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

/**
 * Used to store display details from the current track/connection
 * and influence state in the auto controller.
 *
 * Playposition/duration is in milliseconds.
 */
public class DisplayInfo {
    private String mediaId;
    private Bitmap imageBitmap;
    private Bitmap iconBitmap;
    /**
     * Only stored and returned by hasErrors(); none of the conversions here read it.
     */
    private boolean hasErrors;
    /**
     * Starts with only play allowed; toPlaybackState still adds play-from-search on top of
     * whatever mask is stored.
     */
    private long playActions = PlaybackStateCompat.ACTION_PLAY;
    /**
     * Stays STATE_NONE until setPlayState or fromAudioServiceState runs.
     */
    private int playState = PlaybackStateCompat.STATE_NONE;
    /**
     * -1 means unknown; toPlaybackState passes it through unchanged, and playBackToString prints
     * it as unknown.
     */
    private long playPosition = -1;
    /**
     * -1 means unknown; toMetadata then omits the duration key rather than publishing -1.
     */
    private long playDuration = - 1;
    private String imageUrl;
    private String iconUrl;
    private String title;
    private String subTitle;
    private String artist;

    public DisplayInfo(String id) {
        mediaId = id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    public long getPlayActions() {
        return playActions;
    }

    public void setPlayActions(long playActions) {
        this.playActions = playActions;
    }

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public long getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(long playDuration) {
        this.playDuration = playDuration;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Adds a key only when its value is set: strings must be non-null and non-empty, bitmaps
     * non-null and the duration not -1. For example, an item with only a title yields metadata
     * holding just the display title.
     */
    public MediaMetadataCompat toMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        if (!TextUtils.isEmpty(title))
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);

        if (!TextUtils.isEmpty(subTitle))
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle);

        if (!TextUtils.isEmpty(artist))
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);

        // The icon URL goes to the display-icon URI key and the image URL to the art URI key; the
        // matching bitmaps below go to the display-icon and album-art keys.
        if (!TextUtils.isEmpty(iconUrl))
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl);

        if (!TextUtils.isEmpty(imageUrl))
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, imageUrl);

        if (!TextUtils.isEmpty(mediaId))
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);

        if (imageBitmap != null)
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, imageBitmap);

        if (iconBitmap != null)
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconBitmap);

        if (playDuration != -1)
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playDuration);

        return builder.build();
    }

    /**
     * Unlike toMetadata, the media ID, title and subtitle are set even when null; only the icon
     * URI is guarded before Uri.parse. Artist, image URL, bitmaps and duration are not carried
     * into the description.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MediaDescriptionCompat toMediaDescription() {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

        if ( !TextUtils.isEmpty(iconUrl) )
            builder.setIconUri(Uri.parse(iconUrl));

        builder.setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subTitle)
                .build();

        return builder.build();
    }

    public boolean hasErrors() { return hasErrors; }

    /**
     * Always ORs ACTION_PLAY_FROM_SEARCH into the stored actions, reports speed 1.0 and stamps the
     * update with SystemClock.elapsedRealtime() as the time the position was sampled. With the
     * default mask, the result offers play and play-from-search.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PlaybackStateCompat toPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(getPlayActions() | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .setState(getPlayState(),
                        getPlayPosition(),
                        1.0f,
                        SystemClock.elapsedRealtime());

        return builder.build();
    }

    /**
     * Builds the numeric state with its name, the set action flags and the position, e.g.
     * "PlayState (3): playing, Actions : [play pause ], Position : 1500". A null state returns a
     * fixed marker instead of throwing.
     */
    static public String playBackToString(PlaybackStateCompat playbackState) {
        String retVal;
        if ( playbackState == null )
            return "PlayState : <null>";

        StringBuilder sb = new StringBuilder();
        sb.append("PlayState (")
                .append(playbackState.getState())
                .append("): ");

        switch ( playbackState.getState() ) {
            case PlaybackStateCompat.STATE_NONE:
                sb.append("none");
                break;

            case PlaybackStateCompat.STATE_PLAYING:
                sb.append("playing");
                break;

            case PlaybackStateCompat.STATE_BUFFERING:
                sb.append("buffering");
                break;

            case PlaybackStateCompat.STATE_CONNECTING:
                sb.append("connecting");
                break;

            case PlaybackStateCompat.STATE_PAUSED:
                sb.append("paused");
                break;

            case PlaybackStateCompat.STATE_STOPPED:
                sb.append("stopped");
                break;

            case PlaybackStateCompat.STATE_REWINDING:
                sb.append("rewinding");
                break;

            case PlaybackStateCompat.STATE_ERROR:
                sb.append("error");
                break;

            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                sb.append("skip_to_next");
                break;

            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                sb.append("skip_to_previous");
                break;

            // States without a case here, such as STATE_FAST_FORWARDING, print as unknown.
            default:
                sb.append("unknown");
                break;
        }


        sb.append(", Actions : [");
        // Each action is a single bit, so masking and comparing against the flag tests it
        // independently of the others. Only the nine flags checked here are printed, each followed
        // by a space.
        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY) == PlaybackStateCompat.ACTION_PLAY )
            sb.append("play ");

        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) == PlaybackStateCompat.ACTION_PAUSE )
            sb.append("pause ");

        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID) ==
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID )
            sb.append("play_from_id ");

        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH) ==
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH )
            sb.append("play_from_search ");

        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) == PlaybackStateCompat.ACTION_PLAY_PAUSE )
            sb.append("play_pause ");

        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == PlaybackStateCompat.ACTION_SKIP_TO_NEXT )
            sb.append("skip_to_next ");

        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS )
            sb.append("skip_to_previous ");

        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_STOP) == PlaybackStateCompat.ACTION_STOP )
            sb.append("stop ");

        if ( (playbackState.getActions() & PlaybackStateCompat.ACTION_PREPARE) == PlaybackStateCompat.ACTION_PREPARE )
            sb.append("prepare ");

        sb.append("], Position : ");

        // Follows the same -1 convention that playPosition uses.
        if (playbackState.getPosition() == -1 )
            sb.append("unknown");
        else
            sb.append(Long.toString(playbackState.getPosition()));

        retVal = sb.toString();
        return retVal;
    }

    /**
     * Lists every key in the metadata as "key : value, ", with "<null>" for null values. A null
     * metadata returns a fixed marker.
     */
    static public String mediaMetadataToString( MediaMetadataCompat metadata) {
        String retVal;
        if ( metadata == null )
            return "Metadata: <null>";

        StringBuilder sb = new StringBuilder();
        sb.append("Metadata : [");
        for ( String key : metadata.keySet() ) {
            String shortKey = key;
            // Drops the first 23 characters, the length of the "android.media.metadata." prefix on
            // the standard keys, so "android.media.metadata.TITLE" prints as TITLE. Keys of 23 or
            // fewer characters stay whole.
            if ( key.length() > 23 )
                shortKey = key.substring(23);

            // Read through the bundle so that strings, longs and bitmaps are all shown with
            // toString().
            Object obj = metadata.getBundle().get(key);
            String value = "<null>";
            if ( obj != null )
                value = obj.toString();

            sb.append(shortKey).append(" : ").append(value).append(", ");
        }

        sb.append(']');
        retVal = sb.toString();
        return retVal;
    }

    /**
     * Sets the state and the action mask from the same state code so that the two stay consistent;
     * both mappings are done by AutoUiController.
     */
    public void fromAudioServiceState(int state) {
        playState = AutoUiController.audioServiceStateToPlayBackState(state);
        playActions = AutoUiController.audioServiceStateToPlayBackActions(state);
    }
}
