/*
 * Handles native media service events while an ad plays before the stream, in filter context 2. It
 * forwards UI actions to contexts 10 and 25 and ends the pre-roll through the
 * AudioServiceController. Stop and pause call onPreRollAudioFinished with arguments chosen by the
 * stop reason, while resume moves on with runNextPlay. The interrupt flag cleared at start is set
 * again only when the ad stops with context 2. Every handler returns true except buffering, which
 * reports the event as handled only while something other than radio is playing.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter{

	public MediaServiceAdBeforeStreamFilter( AudioServiceController audioServiceController )
	{
		super( audioServiceController );
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getFilterContext()
	{
		return 2;
	}

	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public String getName()
	{
		return "AdBeforeStreamFilter";
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStartNative(){
		// Cleared at each ad start, so an interrupt flag left by an earlier stop does not carry
		// over.
		audioServiceController.setStreamInterrupt(false);
		audioServiceController.log("Start native: ad before stream");
		
		// notify both UI contexts (10 and 25)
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
		audioServiceController.log("Stop ad before stream");
		// Action 801 goes to both contexts on every stop, before the pre-roll check and whatever
		// its outcome.
		updateUi(10, 801);
		updateUi(25, 801);

			// Only a pre-roll still in progress is finished here; otherwise the stop is just
			// logged.
			if(audioServiceController.getStateController().isProcessingPreRollAudio()){
				audioServiceController.getStateController().setAudioAdPlayed(false);
				audioServiceController.log("Stopping Ad Audio....");

				// Contexts 2 and 0 send action 20 to both UIs and finish with a false last
				// argument, and context 2 also sets the stream interrupt flag. Contexts 1 and 3
				// send no action 20 and finish with a true last argument. Any other context is
				// only logged.
				if(stopStreamContext == 2){

					audioServiceController.log("Ad Audio Stop by interupt");
					audioServiceController.setStreamInterrupt(true);

					updateUi(10, 20);
					updateUi(25, 20);
					audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
				}else if(stopStreamContext == 0){
					audioServiceController.log("Ad Audio Stop by user");
					updateUi(10, 20);
					updateUi(25, 20);
					audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);


				}else if(stopStreamContext == 1 ){
					audioServiceController.log("Ad Audio Stop by end");

					audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);

				}else if(stopStreamContext == 3){
					audioServiceController.log("Ad Audio Stop by error");
					audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
				}else
				   audioServiceController.log("Stop preRoll, stop context - unknown");

			}else{
				audioServiceController.log("Stop preRoll, beacuse finished or Not started");
			}

		return true;

	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onPauseNative(int position)
	{
		audioServiceController.log("Paused ad before strea - call finished");
		updateUi(10, 20);
		updateUi(25, 20);
		// A pause is handled like a stop in context 0: action 20 goes to both UIs and the pre-roll
		// finishes with both flags false.
		audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onResumeNative()
	{
		audioServiceController.log("Resume: ad before stream - call next");
		// Resume does not restart the ad; it goes on to the next play.
		audioServiceController.runNextPlay();
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onBufferingNative()
	{
		boolean res = false;
		// While radio is playing, nothing is sent and false is returned.
		if( audioServiceController.isPlayingNotRadio() == true )
		{
			updateUi(10, 50);
			updateUi(25, 50);
			res = true;
		}
		return res;
	}
		
	//////////////////////////////////////////////////////////////////////////
}
