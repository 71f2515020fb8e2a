package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the breaking news items played before the radio stream, under filter context 4. Each UI
 * event is sent to both contexts 10 and 25.
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

	public MediaServiceBreakingNewsFilter( AudioServiceController audioServiceController )
	{
		super( audioServiceController );
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getFilterContext()
	{
		return 4;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public String getName()
	{
		return "BreakingNewsFilter";
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStartNative()
	{
		audioServiceController.setStreamInterrupt(false);
		audioServiceController.setBreakingNewsPlaying(true);
		audioServiceController.log("Start native: breaking news");

		// the player is locked while news plays
		updateUi(10, 10);
		updateUi(10, 800);

		updateUi(25, 10);
		updateUi(25, 800);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStopNative(int stopStreamContext, int position)
	{
		audioServiceController.log("Stop breaking news");
		updateUi(10, 801);
		updateUi(25, 801);

		if( audioServiceController.getStateController().isProcessingBreakingNews() )
		{
			// End (1) and error (3) go on with the next news item; playBreakingNews finishes the
			// news and runs the next step when none is left. Interruption (2) and user (0) end the
			// news, reported as paused.
			if( stopStreamContext == 1 || stopStreamContext == 3 )
			{
				audioServiceController.log("Breaking news stop by end or error - next item");
				audioServiceController.playBreakingNews();
			}
			else if( stopStreamContext == 2 || stopStreamContext == 0 )
			{
				audioServiceController.log("Breaking news stop by interupt or user");
				if( stopStreamContext == 2 )
				{
					audioServiceController.setStreamInterrupt(true);
				}
				updateUi(10, 20);
				updateUi(25, 20);
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			}
			else
			{
				audioServiceController.log("Stop breaking news, stop context - unknown");
			}
		}
		else
		{
			audioServiceController.log("Stop breaking news, beacuse finished or Not started");
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onPauseNative(int position)
	{
		audioServiceController.log("Paused breaking news");
		updateUi(10, 20);
		updateUi(25, 20);
		// Pausing the news finishes them instead of holding them for a later resume.
		audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onResumeNative()
	{
		audioServiceController.log("Resume: breaking news - call next");
		audioServiceController.runNextPlay();
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onBufferingNative()
	{
		boolean res = false;
		if( audioServiceController.isPlayingNotRadio() )
		{
			updateUi(10, 50);
			updateUi(25, 50);
			res = true;
		}
		return res;
	}

	//////////////////////////////////////////////////////////////////////////
}
