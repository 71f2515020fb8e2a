/*
 * Runs a test media browser service that exposes one browsable root holding three fixed audio file
 * paths, and a media session whose callbacks only publish metadata and playback state. onCreate
 * builds the session, registers the callback and session token, and creates a PlaybackManager that
 * owns the current item and a state value. Each play, pause or stop call on the manager publishes
 * a new PlaybackStateCompat to that same session. Play requests end up in onPlayFromMediaId, which
 * sets the session metadata from the media ID and passes it to the manager. No audio is played in
 * this code, and the reported position is always 0.
 */
package com.mirabex.tunekast3.auto;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TestSimpleAutoService extends MediaBrowserServiceCompat {

    private MediaSessionCompat session;
    private PlaybackManager playbackManager;


    /**
     * Each callback acts and then logs under the tag TestMediaService.
     */
    final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // An empty or null query resumes the current item. Otherwise playback stops and the
            // query is shown as the title, e.g. "jazz" becomes "Q: jazz", before onPlay runs.
            // onPlay does nothing if no item has been played yet.
            if (TextUtils.isEmpty(query)) {
                onPlay();
            } else {
                onStop();
                session.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Q: " + query)
                        .build());
                onPlay();
            }
            Log.i("TestMediaService", "play from query = " + query);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Activates the session before publishing. The metadata is rebuilt from the media ID
            // alone, so the title is the file name.
            session.setActive(true);
            MediaMetadataCompat metadata = createMetadata(mediaId);
            session.setMetadata(metadata);
            playbackManager.play(metadata);
            Log.i("TestMediaService", "play with id = " + mediaId);
        }

        @Override
        public void onPlay() {
            // With no earlier item, play does nothing except log.
            if (playbackManager.getCurrentMediaId() != null) {
                onPlayFromMediaId(playbackManager.getCurrentMediaId(), null);
            }
            Log.i("TestMediaService", "Play");
        }

        @Override
        public void onPause() {
            playbackManager.pause();
            Log.i("TestMediaService", "Pause");
        }

        @Override
        public void onStop() {
            // This publishes the stopped state and asks the service to stop.
            playbackManager.stop();
            TestSimpleAutoService.this.stopSelf();
            Log.i("TestMediaService", "Stop");
        }

        @Override
        public void onSkipToNext() {
            // Skipping stops playback and the service, then only replaces the displayed title; no
            // other item is selected.
            onStop();
            session.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Play Next")
                    .build());
            Log.i("TestMediaService", "Next");
        }

        @Override
        public void onSkipToPrevious() {
            onStop();
            session.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Play Previous")
                    .build());
            Log.i("TestMediaService", "Previous");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        session = new MediaSessionCompat(this, "MusicService");
        session.setCallback(mediaSessionCallback);
        // Routes media buttons and transport controls to mediaSessionCallback.
        session.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The browser service gives this token to connecting clients, so the session must already
        // exist.
        setSessionToken(session.getSessionToken());

        // Created after the session because the manager publishes every state change through it.
        playbackManager = new PlaybackManager(session);
    }

    @Override
    public void onDestroy() {
        // Publishes a stopped state before release, because updatePlaybackState writes to the
        // session.
        playbackManager.stop();
        session.release();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root ID, which onLoadChildren checks.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren( String parentMediaId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        ArrayList<MediaBrowserCompat.MediaItem> musicList = new ArrayList<>();
        // The match ignores case; any other parent ID gets an empty list rather than an error.
        if (parentMediaId.equalsIgnoreCase("root")) {

            File[] music = new File[] {
                    new File("/sdcard/music_1.aac"),
                    new File("/sdcard/music_2.aac"),
                    new File("/sdcard/music_3.aac")};
            for (File audio : music) {
                // The absolute path is also the media ID, so onPlayFromMediaId later receives the
                // path and createMetadata takes the title from it.
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                        .setTitle(audio.getName())
                        .setMediaId(audio.getAbsolutePath()).build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                musicList.add(item);
            }
        }

        result.sendResult(musicList);
    }

    /**
     * For example, "/sdcard/music_1.aac" yields that path as the media ID and music_1.aac as the
     * title.
     */
    public static MediaMetadataCompat createMetadata(String url) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, url)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, new File(url).getName())
                .build();
    }

    public static class PlaybackManager implements AudioManager.OnAudioFocusChangeListener,
            MediaPlayer.OnCompletionListener {

        private volatile MediaSessionCompat session;
        /**
         * Holds a PlaybackStateCompat state constant; its initial 0 equals STATE_NONE.
         */
        private int mState;
        private volatile MediaMetadataCompat mCurrentMedia;

        public PlaybackManager(MediaSessionCompat session) {
            this.session = session;
        }

        public boolean isPlaying() {
            return mState == PlaybackStateCompat.STATE_PLAYING;
        }

        public MediaMetadataCompat getCurrentMedia() {
            return mCurrentMedia;
        }

        public String getCurrentMediaId() {
            return mCurrentMedia == null ? null : mCurrentMedia.getDescription().getMediaId();
        }

        public int getCurrentStreamPosition() {
            return 0;
        }

        public void play(MediaMetadataCompat media) {
            String mediaId = media.getDescription().getMediaId();
            // Replaces the stored item only when none is stored or its media ID differs, so
            // replaying the same ID keeps the existing metadata object. The state becomes playing
            // either way.
            boolean mediaChanged = (mCurrentMedia == null ||
                    !getCurrentMediaId().equals(mediaId));

            if (mediaChanged) {
                mCurrentMedia = media;
            }

            mState = PlaybackStateCompat.STATE_PLAYING;
            updatePlaybackState();
        }

        public void pause() {
            mState = PlaybackStateCompat.STATE_PAUSED;
            updatePlaybackState();
        }

        /**
         * Keeps mCurrentMedia, so a later onPlay can restart the same item.
         */
        public void stop() {
            mState = PlaybackStateCompat.STATE_STOPPED;
            updatePlaybackState();
            releaseMediaPlayer();
        }

        @Override
        public void onAudioFocusChange(int focusChange) {

            boolean gotFullFocus = false;
            boolean canDuck = false;
            // Focus codes not listed here leave both flags false.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // We have gained focus:
                    gotFullFocus = true;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // We have lost focus; ducking is possible only for a transient loss.
                    canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    break;
            }

            if (!gotFullFocus && !canDuck) {
                // Without focus and without ducking, the playback state is left unchanged.
                if (mState == PlaybackStateCompat.STATE_PLAYING) {
                }
            } else {
                // Full gain and a duckable transient loss both publish the playing state.
                mState = PlaybackStateCompat.STATE_PLAYING;
                updatePlaybackState();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            stop();
        }

        private void releaseMediaPlayer() {
        }

        /**
         * Play, play-from-ID, play-from-search and both skips are always offered; pause is added
         * only while playing.
         */
        private long getAvailableActions() {
            long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            if (isPlaying()) {
                actions |= PlaybackStateCompat.ACTION_PAUSE;
            }
            return actions;
        }

        /**
         * Rebuilds the whole state on each call: actions from getAvailableActions, the current
         * mState, position 0 and speed 1.0, stamped with elapsedRealtime.
         */
        private void updatePlaybackState() {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(getAvailableActions());
            int state = mState;
            stateBuilder.setState(state, getCurrentStreamPosition(), 1.0f, SystemClock.elapsedRealtime());
            session.setPlaybackState(stateBuilder.build());
        }
    }
}
