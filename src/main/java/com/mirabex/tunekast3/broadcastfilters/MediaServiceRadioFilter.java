package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;

/**
 * Handles the live stream under filter context 0. Each UI event is sent to both contexts 10 and 25.
 */
public class MediaServiceRadioFilter extends MediaServiceFilter {

	private NielsenHelper nielsenHelper;

	public MediaServiceRadioFilter( AudioServiceController audioServiceController )
	{
		super( audioServiceController );
	}

	public void setNielsenHelper(NielsenHelper nielsenHelper)
	{
		this.nielsenHelper = nielsenHelper;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getFilterContext()
	{
		return 0;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public String getName()
	{
		return "RadioFilter";
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStartClib()
	{
		audioServiceController.log("Start clib: radio stream");
		updateUi(10, 10);
		updateUi(25, 10);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStopClib(int stopStreamContext)
	{
		audioServiceController.log("Stop radio stream, stop context = " + stopStreamContext);
		// An interruption (2: call, audio focus, another audio) shows as paused, any other stop as
		// stopped. Nielsen measurement ends with the stream either way.
		if( stopStreamContext == 2 )
		{
			updateUi(10, 20);
			updateUi(25, 20);
		}
		else
		{
			updateUi(10, 30);
			updateUi(25, 30);
		}
		if( nielsenHelper != null )
		{
			nielsenHelper.stop();
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onBufferingClib()
	{
		updateUi(10, 50);
		updateUi(25, 50);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStreamBuffering(int percent)
	{
		// Message 40 with the BUFFER_PERCENT key is read as buffering progress.
		Bundle params = new Bundle();
		params.putInt( MediaPlayerService.BUFFER_PERCENT, percent );
		updateUi(10, 40, params);
		updateUi(25, 40, params);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////
}
