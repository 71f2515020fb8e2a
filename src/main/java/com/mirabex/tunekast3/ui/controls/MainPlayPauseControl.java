/*
 * Drives the main player's button slot, showing one of the play, stop and load views at a time and
 * spinning the load view while it is shown. The view to show comes from the audio service state
 * when the service context belongs to this player, and from action codes passed to onMessage.
 * While isLockForAd is set, every show method and updateCurrent do nothing, so action 802 leaves
 * the load view up until 803 clears the flag and reads the state again. The enabled state is
 * handled apart from this by lockPlayer, which the preroll check and actions 800 and 801 drive.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public class MainPlayPauseControl extends PlayPauseControl {

	private View playButtonView;
	private View loadButtonView;
	private View stopButtonView;
	private ViewGroup buttonLayout;

	/**
	 * Set only by action 802 and cleared by 803 or setupView; while it is true the shown button
	 * does not change, though lockPlayer still works.
	 */
	private boolean isLockForAd = false;

	public MainPlayPauseControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	protected void pauseOrStopAudio() {
		player.getAudioController().pauseRadio();
	}

	@Override
	protected void playOrResumeAudio() {
		player.getAudioController().playRadio();
	}

	@Override
	public void setupView(final UiCalculations uiCalculations, View playerView) {
		super.setupView(uiCalculations, playerView);

		// A new setup drops any ad lock left over from before.
		isLockForAd = false;

		buttonLayout = (ViewGroup) playerView.findViewById(R.id.player_play_button_layout);
		playButtonView = buttonLayout.findViewById(R.id.player_play_image_view);
		stopButtonView = buttonLayout.findViewById(R.id.player_stop_image_view);
		loadButtonView = buttonLayout.findViewById(R.id.player_load_image_view);

		playButtonView.setOnClickListener(clickListener);
		stopButtonView.setOnClickListener(clickListener);
		loadButtonView.setOnClickListener(clickListener);

		uiCalculations.setup(R.id.player_play_button_layout, buttonLayout);

		// Brings the buttons in line with the current audio state once the click listeners are
		// attached.
		updateCurrent();
	}

	/**
	 * State 1 shows stop, 2 shows load, and anything else shows play. If the audio service context
	 * belongs to another player, play is shown and the enabled state is left as is.
	 */
	private synchronized void updateCurrent() {
		if (!isLockForAd) {
			if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())) {

				int playerState = player.getAudioController().getRawAudioServiceState();

				if (playerState == 1) {
					showStopButton();
				} else if (playerState == 2) {
					showLoadButton();
				} else {
					showPlayButton();
				}

				// Buttons are disabled while isPrerollAudio returns true and enabled otherwise.
				lockPlayer(isPlayerLocked());

			} else {
				showPlayButton();
			}
		}
	}

	private boolean isPlayerLocked() {
		return player.getAudioController().isPrerollAudio();
	}

	private void lockPlayer(boolean isLock) {
		// Example: lockPlayer(true) disables all three views, whichever one is visible.
		boolean enabled = !isLock;
		stopButtonView.setEnabled(enabled);
		playButtonView.setEnabled(enabled);
		loadButtonView.setEnabled(enabled);
	}

	private void fadeOutInView(View view) {
	}

	/**
	 * Set PLAY button image
	 */
	public void showPlayButton() {
		if (!isLockForAd) {
			// The spin is cleared before the load view is hidden; showLoadButton starts it again.
			stopLoadingAnimation();
			stopButtonView.setVisibility(View.GONE);
			loadButtonView.setVisibility(View.GONE);
			playButtonView.setVisibility(View.VISIBLE);
			fadeOutInView(playButtonView);
		}
	}

	/**
	 * Set STOP button image
	 */
	public void showStopButton() {
		if (!isLockForAd) {
			stopLoadingAnimation();
			playButtonView.setVisibility(View.GONE);
			loadButtonView.setVisibility(View.GONE);
			stopButtonView.setVisibility(View.VISIBLE);
			fadeOutInView(stopButtonView);
		}
	}

	/**
	 * Set LOAD button image
	 */
	public void showLoadButton() {
		if (!isLockForAd) {
			playButtonView.setVisibility(View.GONE);
			stopButtonView.setVisibility(View.GONE);
			loadButtonView.setVisibility(View.VISIBLE);
			// startLoadingAnimation does nothing if an animation is already attached, so repeated
			// calls do not restart the spin.
			startLoadingAnimation();
			fadeOutInView(loadButtonView);
		}
	}

	@Override
	public void onMessage(int category, int action, Bundle bundle) {
		// super.onMessage is not called, so the category is ignored and only the action codes
		// below have any effect.
		switch (action) {
			case 50:
				showLoadButton();
				break;

			case 10:
			case 25:
				showStopButton();
				break;

			case 20:
			case 30:
				showPlayButton();
				break;

			// player button lock / unlock requests
			case 800:
				lockPlayer(true);
				break;
			case 802:
				lockPlayer(true);
				showLoadButton();
				// The flag is set after showLoadButton because that method does nothing once the
				// flag is set.
				isLockForAd = true;
				break;
			case 801:
				lockPlayer(false);
				break;
			case 803:
				isLockForAd = false;
				// Reads the audio state again, since show calls made during the lock were dropped.
				updateCurrent();
				break;

			// audio service state changed
			case 301:
				// Same steps as updateCurrent, written out inline.
				if (!isLockForAd) {
					if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())) {
						int playerState = player.getAudioController().getRawAudioServiceState();
						if (playerState == 1) {
							showStopButton();
						} else if (playerState == 2) {
							showLoadButton();
						} else {
							showPlayButton();
						}
						lockPlayer(isPlayerLocked());
					} else {
						showPlayButton();
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		// The keys are display labels for the four views found in setupView; every value is null
		// before setupView runs.
		HashMap<String, View> views = new HashMap<>();
		views.put("Root layout", buttonLayout);
		views.put("Play button", playButtonView);
		views.put("Load button", loadButtonView);
		views.put("Stop button", stopButtonView);
		return views;
	}

	@Override
	public String getName() {
		return "Play-Pause control";
	}

	private void startLoadingAnimation() {
		if (loadButtonView.getAnimation() == null) {
			// Repeats a 2000 ms full turn without end.
			loadButtonView.startAnimation(getRotationAnimation(2000));
		}
	}

	private void stopLoadingAnimation() {
		if (loadButtonView.getAnimation() != null) {
			loadButtonView.clearAnimation();
		}
	}

	private Animation getRotationAnimation(int duration) {
		// Turns from 360 to 0 degrees about the view's centre (0.5, 0.5 relative to itself), which
		// spins it counter-clockwise.
		Animation rotation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(duration);
		rotation.setRepeatCount(Animation.INFINITE);
		return rotation;
	}
}
