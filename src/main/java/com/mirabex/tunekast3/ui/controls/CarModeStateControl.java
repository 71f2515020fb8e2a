/*
 * Keeps the car-mode status label in line with the audio controller. setupView picks the first
 * label from the controller's current state, and onMessage then switches it as action codes
 * arrive; one action shows a toast and leaves the label as it is.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.utils.CustomToast;

public class CarModeStateControl extends UiControl {

	private TextView statusView;

	public CarModeStateControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(final UiCalculations uiCalculations, View playerView) {
		super.setupView(uiCalculations, playerView);

		// setupView must run before any setLabel method or onMessage, since they all use
		// statusView.
		statusView = (TextView) playerView.findViewById(R.id.car_mode_status_label);

		// Checks run in this order, so playing wins over buffering and stopped; if none of them
		// holds, the label is left empty.
		if (player.getAudioController().isPlaying()) {
			setLabelPlaying();
		} else if (player.getAudioController().isBuffering()) {
			setLabelBuffering();
		} else if (player.getAudioController().isStopped()) {
			setLabelStopped();
		} else {
			statusView.setText("");
		}
	}

	public void setLabelBuffering() {
		statusView.setText(R.string.car_mode_status_connecting);
	}

	public void setLabelPlaying() {
		statusView.setText(R.string.car_mode_status_playing);
	}

	public void setLabelStopped() {
		statusView.setText(R.string.car_mode_status_stopped);
	}

	public void setError() {
		Context context = statusView.getContext();
		// Shows the reconnect string as a toast; the label text is not changed.
		CustomToast.showToast(context, context.getString(R.string.stream_reconnected));
	}

	@Override
	public void onMessage(int category, int action, Bundle bundle) {
		super.onMessage(category, action, bundle);
		// audio controller actions
		switch (action) {
			case 10:
			case 25:
				setLabelPlaying();
				break;

			case 20:
			case 30:
				setLabelStopped();
				break;

			case 40:
				setLabelBuffering();
				break;

			case 50:
				setLabelBuffering();
				break;

			case 100:
				setError();
				break;
			default:
				break;
		}

	}

}
