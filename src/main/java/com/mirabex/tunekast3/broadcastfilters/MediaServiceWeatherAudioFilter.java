package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the weather audio sequence under filter context 6. Each part that ends (or fails) is
 * followed by the next one; the radio player shows the weather audio (contexts 10 and 25).
 */
public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

	public MediaServiceWeatherAudioFilter( AudioServiceController audioServiceController )
	{
		super( audioServiceController );
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getFilterContext()
	{
		return 6;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public String getName()
	{
		return "WeatherAudioFilter";
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStartNative()
	{
		audioServiceController.log("Start native: weather audio");
		updateUi(10, 10);
		updateUi(25, 10);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStopNative(int stopStreamContext, int position)
	{
		audioServiceController.log("Stop weather audio, stop context = " + stopStreamContext);
		updateUi(10, 30);
		updateUi(25, 30);
		// End (1) and error (3) go on with the next part; playNextWeatherAudio tells the listener
		// when none is left. A user stop (0) ends the sequence. An interruption (2) means other
		// audio has taken over, which is left playing.
		if( stopStreamContext == 1 || stopStreamContext == 3 )
		{
			audioServiceController.playNextWeatherAudio();
		}
		else if( stopStreamContext == 0 && audioServiceController.getWeatherAudioListener() != null )
		{
			audioServiceController.getWeatherAudioListener().onAudioStopped();
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onBufferingNative()
	{
		updateUi(10, 50);
		updateUi(25, 50);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////
}
