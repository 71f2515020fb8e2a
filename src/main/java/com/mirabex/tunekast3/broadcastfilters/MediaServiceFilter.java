package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the audio service's events for one play context (getFilterContext). AudioServiceController
 * asks the filters of the event's context in turn; the first that returns true consumes the event.
 * Every event is left alone (false) unless a filter overrides it.
 */
public abstract class MediaServiceFilter {

	protected AudioServiceController audioServiceController;

	public MediaServiceFilter( AudioServiceController audioServiceController )
	{
		this.audioServiceController = audioServiceController;
	}

	public abstract int getFilterContext();

	public abstract String getName();

	public boolean onBufferingNative()
	{
		return false;
	}

	public boolean onBufferingClib()
	{
		return false;
	}

	public boolean onStreamBuffering(int percent)
	{
		return false;
	}

	public boolean onStartNative()
	{
		return false;
	}

	public boolean onStopNative(int stopStreamContext, int position)
	{
		return false;
	}

	public boolean onPauseNative(int position)
	{
		return false;
	}

	public boolean onResumeNative()
	{
		return false;
	}

	public boolean onBufferingPercentNative(int percent)
	{
		return false;
	}

	public boolean onStartClib()
	{
		return false;
	}

	public boolean onStopClib(int stopStreamContext)
	{
		return false;
	}

	/**
	 * Sends a player UI event (category, action) through the controller.
	 */
	protected void updateUi(int category, int action)
	{
		audioServiceController.updateUi(category, action);
	}

	protected void updateUi(int category, int action, Bundle params)
	{
		audioServiceController.updateUi(category, action, params);
	}
}
