/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerView (YouTube Android Player API,
 * not served by any registry; a plain stand-in, no video is fetched or played): initialize()
 * succeeds (on the main thread) with a player that shows in this view the id of the video it was
 * given and its state, and logs it: loadVideo reports it loaded and playing; it ends after
 * VIDEO_LENGTH_MS of playing; pause() stops the clock until the next loadVideo; release() ends
 * the player.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.axhive.logging.LogFactory;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	/** How long a stand-in video plays before it reports ended. */
	static final long VIDEO_LENGTH_MS = 30 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final TextView label;

	public YouTubePlayerView(Context context) {
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
			}
		});
	}

	private void report(String videoId, String state) {
		LogFactory.get().i(YouTubePlayerView.class, "Video " + videoId + ": " + state);
		label.setText("YouTube video " + videoId + "\n" + state);
	}

	private class Player implements YouTubePlayer {
		private String videoId;
		private boolean playing;
		private long playedMs;
		private long startedAt;
		private final Runnable end = new Runnable() {
			@Override
			public void run() {
				playing = false;
				playedMs = VIDEO_LENGTH_MS;
				report(videoId, "ended");
			}
		};

		@Override
		public void loadVideo(String videoId) {
			handler.removeCallbacks(end);
			if (!videoId.equals(this.videoId) || playedMs >= VIDEO_LENGTH_MS) {
				this.videoId = videoId;
				playedMs = 0;
				report(videoId, "loaded");
			}
			playing = true;
			startedAt = System.currentTimeMillis();
			handler.postDelayed(end, VIDEO_LENGTH_MS - playedMs);
			report(videoId, "playing");
		}

		@Override
		public boolean isPlaying() {
			return playing;
		}

		@Override
		public void pause() {
			if (playing) {
				handler.removeCallbacks(end);
				playing = false;
				playedMs += System.currentTimeMillis() - startedAt;
				report(videoId, "paused");
			}
		}

		@Override
		public void release() {
			handler.removeCallbacks(end);
			playing = false;
			label.setText("");
		}
	}
}
