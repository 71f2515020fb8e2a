package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.utils.TrafficHelper;

/**
 * Handles traffic reports under filter context 8. In play-all mode a report that ends is followed
 * by the next one. When the reports end, the audio stored before they began plays again.
 */
public class MediaServiceTrafficAudioFilter extends MediaServiceFilter {

	public MediaServiceTrafficAudioFilter( AudioServiceController audioServiceController )
	{
		super( audioServiceController );
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getFilterContext()
	{
		return 8;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public String getName()
	{
		return "TrafficAudioFilter";
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStartNative()
	{
		audioServiceController.log("Start native: traffic audio");
		updateUi(10, 10);
		updateUi(25, 10);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStopNative(int stopStreamContext, int position)
	{
		audioServiceController.log("Stop traffic audio, stop context = " + stopStreamContext);
		updateUi(10, 30);
		updateUi(25, 30);
		TrafficHelper trafficHelper = audioServiceController.getTrafficHelper();
		// End (1) and error (3) move on: the next play-all report, or back to what played before.
		// A stop by the user (0) or by other audio (2) leaves the service as it is.
		boolean finished = stopStreamContext == 1 || stopStreamContext == 3;
		TrafficItem next = finished && trafficHelper.isPlayAll() ? trafficHelper.getNextPlayAllItem() : null;
		if( next != null )
		{
			audioServiceController.playTraffic(true, next.getId(), next.getAudioUrl());
		}
		else
		{
			trafficHelper.onAudioStopped();
			if( finished )
			{
				audioServiceController.restoreCurrent(trafficHelper.getServiceState());
			}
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
