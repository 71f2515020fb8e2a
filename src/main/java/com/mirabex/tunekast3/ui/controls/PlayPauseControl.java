package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;

/**
 * Play/pause button: a click pauses (or stops) when audio of this player's context is playing or
 * buffering, and plays (or resumes) otherwise. Subclasses say what pause and play mean.
 */
public abstract class PlayPauseControl extends UiControl {

	protected View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AudioServiceController audioController = player.getAudioController();
			if (player.isMyContext(audioController.getRawAudioServiceContext())
					&& audioController.isPlayingOrBuffering()) {
				pauseOrStopAudio();
			} else {
				playOrResumeAudio();
			}
		}
	};

	public PlayPauseControl(UiController player, int id) {
		super(player, id);
	}

	protected abstract void pauseOrStopAudio();

	protected abstract void playOrResumeAudio();
}
