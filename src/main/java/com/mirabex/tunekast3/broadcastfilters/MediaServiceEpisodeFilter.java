package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles podcast episode playback from the episode screen under filter context 1 (UI category
 * 20). The episode's preroll plays in the same context; when it ends the episode itself starts.
 */
public class MediaServiceEpisodeFilter extends MediaServiceFilter {

	public MediaServiceEpisodeFilter( AudioServiceController audioServiceController )
	{
		super( audioServiceController );
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getFilterContext()
	{
		return 1;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public String getName()
	{
		return "EpisodeFilter";
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStartNative()
	{
		audioServiceController.log("Start native: episode");
		updateUi(20, 10);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStopNative(int stopStreamContext, int position)
	{
		updateUi(20, 30);
		audioServiceController.log("Stop episode, stop context = " + stopStreamContext);

		// Contexts 0 (user), 1 (end) and 3 (error) are normal stops; 2, 4 and 5 interruptions.
		if( stopStreamContext == 1 || stopStreamContext == 0 ||
				stopStreamContext == 3 )
		{
			// Request 4 means the preroll just ended: 5 marks it complete, then the episode plays.
			if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 4 )
			{
				audioServiceController.getEpisodeInfo().setPrerollRequest( 5 );
				audioServiceController.log("Stop episode: preroll stopped - call playEpisode");
				updateUi( 20, 803 );
				audioServiceController.callEpisodePlay();
			}
			else if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 )
			{
				// A finished episode starts from the beginning next time.
				audioServiceController.saveLastEpisodePosition( stopStreamContext == 1 ? 0 : position );
			}
		}
		else if( stopStreamContext == 2 ||
				stopStreamContext == 4 ||
				stopStreamContext == 5 )
		{
			// A changed episode id means the stopped audio belonged to the previous episode, so that
			// episode's request state decides whether its position is saved.
			String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
			String previousEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
			AudioServiceController.EpisodeInfo stopped = !TextUtils.isEmpty( currentEpisodeId ) &&
					currentEpisodeId.equalsIgnoreCase( previousEpisodeId ) ?
					audioServiceController.getEpisodeInfo() : audioServiceController.getPreviousEpisodeInfo();
			if( stopped.getPrerollRequest() == 5 )
			{
				audioServiceController.saveLastEpisodePosition( position );
			}
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onPauseNative(int position)
	{
		if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 )
		{
			audioServiceController.saveLastEpisodePosition( position );
		}
		audioServiceController.log("Paused episode");
		updateUi(20, 20);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onResumeNative()
	{
		audioServiceController.log("Resume: episode");
		updateUi(20, 25);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onBufferingNative()
	{
		updateUi(20, 50);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onBufferingPercentNative(int percent)
	{
		boolean res = false;
		if( audioServiceController.isEpisodePlaying() )
		{
			Bundle params = new Bundle();
			params.putInt( MediaPlayerService.BUFFER_PERCENT, percent );
			updateUi(20, 40, params );
			res = true;
		}
		return res;
	}

	//////////////////////////////////////////////////////////////////////////
}
