/*
 * Plugs the alarm intro into the audio service controller under filter context 7. Start only logs,
 * and every stop hands control back to the controller's alarm flow through continueAlarmIntro.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the alarm intro under filter context 7: when it stops the alarm goes on, told whether
 * the intro failed.
 */
public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

	public MediaServiceAlarmIntroFilter( AudioServiceController audioServiceController )
	{
		super( audioServiceController );
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getFilterContext()
	{
		// The context under which this filter's callbacks are dispatched.
		return 7;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public String getName()
	{
		return "AlarmIntroFilter";
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStartNative()
	{
		audioServiceController.log("Start native: alarm intro");
		// Unlike the breaking news filter, starting the intro sends no UI updates.
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onStopNative(int stopStreamContext, int position)
	{
		// Every stop context reaches continueAlarmIntro, so a user stop, the end and an
		// interruption all go on with the alarm; only context 3 passes true.
		audioServiceController.log("Stop alarm intro, stop context = " + stopStreamContext);
		// 3 is a stop by error
		audioServiceController.continueAlarmIntro(stopStreamContext == 3);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////
}
