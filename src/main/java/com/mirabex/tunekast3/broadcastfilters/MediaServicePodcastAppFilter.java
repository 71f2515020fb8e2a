/*
 * Handles native media service events for podcast episodes in filter context 9 and sends UI
 * actions only to context 25. On a stop, the episode info's preroll request value picks the path.
 * Value 4 becomes 5 and the episode itself starts. An end stop with 5 or 0 switches to the next
 * episode. An interrupting stop saves the position. A position-storing timer and an analytics ping
 * timer run from start or resume until stop or pause.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.axhive.utils.RunnableWithParams;

public class MediaServicePodcastAppFilter extends MediaServiceFilter {

	/**
	 * The application context, taken once at construction and used to start the analytics ping
	 * timer.
	 */
	private Context context;



	public MediaServicePodcastAppFilter( AudioServiceController audioServiceController )
	{
		super( audioServiceController );

		
		context = audioServiceController.getAppContext();
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getFilterContext()
	{
		return 9;
	}

	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public String getName()
	{
		return "PodcastAppFilter";
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStartNative()
	{
		audioServiceController.log("Start native: play file");
		updateUi(25, 10);

		// Starts the periodic position storing and also stores the position once right away,
		// passing false.
		audioServiceController.startStorePodacstAppPositionTimer();
		audioServiceController.storePodcastAppCurrentPosition(false);

  		GoogleAnalytics.startPingTimer(context);

		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStopNative(int stopStreamContext, int position)
	{   
		GoogleAnalytics.cancelPingTimer();
		// Action 30 is sent on every stop, and the preroll branch below sends it again, followed
		// by 803.
		updateUi(25, 30);
		audioServiceController.log("Stop podcast app");

		// Contexts 0, 1 and 3 take this branch and 2, 4 and 5 take the next one; any other value
		// is only logged.
		if( stopStreamContext == 1 || stopStreamContext == 0 ||
				stopStreamContext == 3 )
		{
			audioServiceController.log("Stop podcast app: no interupt, mabe preroll finished?");
			//Check if prevoius action was preroll
			if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 4 )
			{// preroll is done
				// Set to 5 before callEpisodePlay, so the next stop of this episode no longer
				// takes the value-4 path.
				audioServiceController.getEpisodeInfo().setPrerollRequest( 5 );
				audioServiceController.log("Stop podcast app: yes, preroll stopped - call playEpisode");
				audioServiceController.saveLastEpisodePosition(position);
				updateUi( 25, 30 );
				updateUi( 25, 803);
				//run episode audio
				audioServiceController.callEpisodePlay();
			}
			else
			{
				int preroll_request = audioServiceController.getEpisodeInfo().getPrerollRequest();
				// Autoplay runs only for context 1 with a preroll request of 5 or 0; every other
				// case waits for the user.
				if( stopStreamContext == 1  && ( preroll_request == 5 ||
						preroll_request == 0 ) )
				{
					//start autoPlay for next item
					audioServiceController.stopStorePodacstAppPositionTimer();

					// The position timer is stopped before the switch. The callback receives
					// SwitchEpisodeInfo through getParam and only logs when that or its
					// nextEpisode is null.
					final RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>
							r = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>(){

						@Override
						public void run()
						{
							if( getParam() != null && ((AudioServiceController.SwitchEpisodeInfo) getParam()).nextEpisode != null )
							{
								DownloadItem nextEpisode = ((AudioServiceController.SwitchEpisodeInfo) getParam()).nextEpisode;

								// The next episode starts with its own preroll URL in context 9,
								// and action 1000 carries its podcast id under EXTRA_SLIDER_ID.
								audioServiceController.playDownloadItem( nextEpisode, nextEpisode.getPodcastPreRollAudioUrl(), 9 );

								Bundle params = new Bundle();
								params.putString( "EXTRA_SLIDER_ID", nextEpisode.getPodcastId() );

								updateUi( 25, 1000, params );

							}else{
								// no next episode to switch to
								audioServiceController.log("Fail to switch to next item, next items is null");
							}
						}
					};

					audioServiceController.switchToNextOrPreviousEpisode( r, true );

				}

				// Logged on both paths, including after autoplay has been scheduled.
				audioServiceController.log("Stop episode: no, wait user action.");
			}
	}
	else if( stopStreamContext == 2 ||
			stopStreamContext == 4 ||
			stopStreamContext == 5 )
	{
		audioServiceController.log("Stop podcast app: stop context = "+stopStreamContext);

		String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
		String previousEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();

		// Nothing is saved unless both the current and the previous episode ids are non-empty.
		if( !TextUtils.isEmpty( currentEpisodeId ) && !TextUtils.isEmpty( previousEpisodeId ) )
		{

			// Ids compare without regard to case. When they match, the current episode's preroll
			// request is checked; otherwise the previous episode's is checked.
			if( currentEpisodeId.equalsIgnoreCase( previousEpisodeId ) )
			{
				audioServiceController.log("Stop podcast app: episode was interupted stop context = "+stopStreamContext);

				if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 )
				{
					// Only when the checked request is 5: saves the stop position, stores it with
					// true, then stops the timer.
					audioServiceController.saveLastEpisodePosition( position );
					audioServiceController.storePodcastAppCurrentPosition(true);
					audioServiceController.stopStorePodacstAppPositionTimer();
				}
			}else
			{
				audioServiceController.log("Stop podcast app: episode was changed stop context = "+stopStreamContext);

				if( audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5 )
				{
					audioServiceController.saveLastEpisodePosition( position );
					audioServiceController.storePodcastAppCurrentPosition(true);
					audioServiceController.stopStorePodacstAppPositionTimer();
				}
			}
		}

	}
	else
	{
		audioServiceController.log( "Stop podcast app: unknown stop context = " + stopStreamContext );
	}
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onPauseNative(int position)
	{
		GoogleAnalytics.cancelPingTimer();

		//save the position of current episode
		if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 )
		{
			// Only a preroll request of 5 saves on pause. Here the timer stops before the final
			// store, the reverse of the order on the stop path.
			audioServiceController.saveLastEpisodePosition( position );
			audioServiceController.stopStorePodacstAppPositionTimer();
			audioServiceController.storePodcastAppCurrentPosition(true);
		}

		audioServiceController.log("Paused podcast app");
		updateUi(25, 20);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onResumeNative()
	{
		audioServiceController.log("Resume: podcast app");
		GoogleAnalytics.startPingTimer(context);
		// Sends action 25 on resume and restarts the position timer after the UI update.
		updateUi(25, 25);

		//start position timer
		audioServiceController.startStorePodacstAppPositionTimer();
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onBufferingNative()
	{
		boolean res = false;
		// The reverse of the ad filter's check: the event is handled only when isPlayingNotRadio
		// is false.
		if( audioServiceController.isPlayingNotRadio() == false )
		{
			updateUi(25, 50);
			res = true;
		}
		return res;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onBufferingPercentNative(int percent)
	{
	  boolean res = false;
	  // Sends action 40 with the percent under MediaPlayerService.BUFFER_PERCENT, the key
	  // StreamMediaItemController reads for that action. Returns false when no episode is playing.
	  if( audioServiceController.isEpisodePlaying() )
	  {
		  Bundle params = new Bundle();
          params.putInt( MediaPlayerService.BUFFER_PERCENT, percent );
	  	  updateUi(25, 40, params );

		  res = true;
      }
      
      return res;
	}

	//////////////////////////////////////////////////////////////////////////
}
