/*
 * Shows the live radio stream as a single playable "stream" entry and turns audio-service UI
 * actions into DisplayInfo that carries a PlaybackState state, the allowed actions and now-playing
 * text. onMessage and getScreenDisplayInfo both go through getDisplayInfoForState, and onMessage
 * pushes the result to the Auto service. The isBuffering field links calls: action 50 sets it, and
 * later action 40 percent messages build a display only while it is still set. Now-playing text
 * comes from the first item of the CurrentPlayingManager's last load, or else from the station
 * name and splash image. Search scoring and the play/pause toggle act on the radio through the
 * player's audio controller.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.Pair;

import java.util.ArrayList;

public class StreamMediaItemController extends MediaItemController 
{
	public static final String STREAM = "stream";

	private StationProfile stationProfile;

	/**
	 * Set to true only by action 50. Actions 10, 20, 30 and 100 clear it, and so does an action 40
	 * percent of 100 or more.
	 */
	private boolean isBuffering = false;

	private CurrentPlayingManager currentPlayingManager;

	//////////////////////////////////////////////////////////////////////////

	public StreamMediaItemController( UiController player, int ownerId, StationProfile profile, CurrentPlayingManager currentPlayingManager)
	{
		super(player, ownerId);
		this.stationProfile = profile;
		this.currentPlayingManager = currentPlayingManager;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean hasSubMenu(String parrentId)
	{
		// Always false, so RootMediaItemController flags this entry FLAG_PLAYABLE.
		return false;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public DisplayInfo getMenuDisplayItem()
	{
		// Uses the STREAM id, which isMatch accepts, so a request for this entry routes back to
		// this controller.
		DisplayInfo disp = new DisplayInfo(STREAM);
		disp.setTitle("Play Radio");
		disp.setIconUrl(stationProfile.getIconUrl());
		return disp;
	}

	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public DisplayInfo getScreenDisplayInfo(String mediaItemId)
	{
		DisplayInfo res = null;
		// Returns null unless the audio controller reports radio playback.
		if(player.getAudioController().isRadio())
		{	
			int audioServiceState = player.getAudioController().getRawAudioServiceState();
			int audioServiceUiAction = AutoUiController.audioServiceStateToUiAction(audioServiceState);
			res = getDisplayInfoForState(audioServiceUiAction, null);
		}
		return res;
	}

	//////////////////////////////////////////////////////////////////////////

	private DisplayInfo getDisplayInfoForState(int audioServiceUiAction, Bundle data)
	{
		DisplayInfo res = null;
		// An action not listed below leaves res null, and onMessage then skips the service update.
		switch (audioServiceUiAction)
		{
			case 10:

				isBuffering = false;
				res = new DisplayInfo(STREAM);
				displayInfoFromCurrentPlay(res);

				// Live radio has no seek position, so the position is unknown, and stop is the
				// only action offered while playing.
				res.setPlayPosition(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
				res.setPlayActions(PlaybackState.ACTION_STOP);
				res.setPlayState(PlaybackState.STATE_PLAYING);

				break;

			case 20:
			case 30:

				isBuffering = false;

				res = new DisplayInfo(STREAM);

				displayInfoFromCurrentPlay(res);

				res.setPlayPosition(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
				// Actions 20 and 30 both show a paused state that offers play and
				// play-from-media-id.
				res.setPlayActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID );
				res.setPlayState(PlaybackState.STATE_PAUSED);

				break;

			case 50:

				// Marks buffering, so the percent messages that follow (action 40) are shown.
				isBuffering = true;

				res = new DisplayInfo(STREAM);

				if(currentPlayingManager != null && currentPlayingManager.getLastLoaded()  !=null && currentPlayingManager.getLastLoaded().getSize() > 0)
				{
					CurrentMasterItem item = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);
					res.setTitle(item.getLine1());
					res.setImageUrl(item.getCellImageUrl());
				}
				else
				{
					res.setTitle(stationProfile.getDisplayStationName());
					res.setImageUrl(stationProfile.getSplashScreenUlr());
				}

				// No percent is shown here; the variant with a percent is built under action 40.
				res.setSubTitle("Buffering...");

				res.setPlayPosition(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
				res.setPlayActions(PlaybackState.ACTION_STOP );
				res.setPlayState(PlaybackState.STATE_BUFFERING);

				break;

			case 40:
			{
				// Reads the percent from the bundle, so this case needs non-null data. A missing
				// key counts as 0.
				int percent = data.getInt(MediaPlayerService.BUFFER_PERCENT,0);

				// A value of 100 or more ends buffering before the check below, so that message
				// returns null and sends no update. Example: action 50, then 40 with 37 gives
				// "Buffering...37%", then 40 with 100 gives null.
				if(percent>=100)
				{
					percent = 100;
					isBuffering = false;
				}

				// A percent message that arrives without an earlier action 50, or after buffering
				// has ended, builds no display.
				if(isBuffering)
				{
					res = new DisplayInfo(STREAM);

					CurrentMaster current = currentPlayingManager.getLastLoaded();
					if(current != null && current.getSize() > 0){
						CurrentMasterItem item = current.getCurrentMasterItem(0);
						res.setTitle(item.getLine1());
						res.setImageUrl(item.getCellImageUrl());
					}else{
						res.setTitle(stationProfile.getDisplayStationName());
						res.setImageUrl(stationProfile.getSplashScreenUlr());
					}

					if(percent>100) percent = 100;
					res.setSubTitle("Buffering..." + percent + "%" );

					res.setPlayPosition(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
					res.setPlayActions(PlaybackState.ACTION_STOP );
					res.setPlayState(PlaybackState.STATE_BUFFERING);
				}

				break;
			}

			case 100:
			{
				isBuffering = false;

				res = new DisplayInfo(STREAM);

				CurrentMaster current =  currentPlayingManager.getLastLoaded();
				if(current != null && current.getSize()  > 0){
					CurrentMasterItem item = current.getCurrentMasterItem(0);

					// Both branches use the same error title and subtitle and differ only in the
					// image, which comes from the first now-playing item or from the splash
					// screen.
					res.setTitle(asAuto().getContext().getString(R.string.auto_connection_error_title));
					res.setSubTitle( asAuto().getContext().getString(R.string.auto_connection_error_subtitle) );
					res.setImageUrl(item.getCellImageUrl());
				}else{
					res.setTitle(asAuto().getContext().getString(R.string.auto_connection_error_title));
					res.setSubTitle( asAuto().getContext().getString(R.string.auto_connection_error_subtitle) );
					res.setImageUrl(stationProfile.getSplashScreenUlr());
				}


				// No play position is set in this state, and play actions are offered from the
				// error state.
				res.setPlayActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID);
				res.setPlayState(PlaybackState.STATE_ERROR);

				break;
			}
		}
		return res;
	}

	//////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unused")
	private DisplayInfo fromCurrentMaster(CurrentMaster master)
	{
		DisplayInfo display = new DisplayInfo(STREAM);
		if(master!=null && master.getSize()>0)
		{
			CurrentMasterItem item = master.getCurrentMasterItem( 0 );
			display.setTitle( item.getLine1() );
			display.setSubTitle( item.getLine2() );
			display.setImageUrl( item.getCellImageUrl() );
		}
		else
		{
			display.setTitle( stationProfile.getDisplayStationName() );
			display.setSubTitle( "" );
			display.setImageUrl( stationProfile.getLogoUrl() );
		}

		return display;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isMatch(String parrentId) {
		// Null or empty ids never match, and the comparison ignores case.
		return !TextUtils.isEmpty( parrentId ) && parrentId.equalsIgnoreCase( STREAM );
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> results, String query)
	{
		// The query must be non-null. Both sides are lowercased because the contains checks below
		// are case-sensitive.
		String stationName = stationProfile.getDisplayStationName().toLowerCase();
		
		query = query.toLowerCase();
		
		// An exact match on "stream", "radio" or the station name scores 1; otherwise a substring
		// match in either direction scores 0.6. Example: for station "City FM", the query "city"
		// scores 0.6 because "city fm" contains "city". An empty query also scores 0.6, since
		// every string contains "".
		if( query.equalsIgnoreCase(STREAM) || 
			query.equalsIgnoreCase("radio") || 
			query.equalsIgnoreCase( stationName ))
		{
			results.add( new Pair<Float, String>( 1f, STREAM ) );
		}
		else if(query.contains(STREAM) || 
				query.contains("radio") || 
				query.contains(stationName) ||
				stationName.contains( query ))	
		{
			results.add( new Pair<Float, String>( 0.6f, STREAM ) );
		}

	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void pauseOrStop()
	{
		player.getAudioController().pauseRadio();
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void resumeOrStart()
	{
		player.getAudioController().playRadio();

		// After playback starts, asks the now-playing manager to refresh so that the title and
		// image follow the stream.
		if(currentPlayingManager != null)
		{
			currentPlayingManager.requestRefresh();
		}
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void playPauseWithId(String itemId)
	{
		// toggle radio playback
		if( !player.getAudioController().isPausedOrStopped() )
		{
			// itemId is ignored; the choice depends only on isPausedOrStopped.
			pauseOrStop();
		}
		else
		{
			resumeOrStart();
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private void displayInfoFromCurrentPlay(DisplayInfo res)
	{
		// The fallback sets only the title and image and leaves any subtitle already in the
		// DisplayInfo unchanged.
		if(currentPlayingManager != null && currentPlayingManager.getLastLoaded() !=null && currentPlayingManager.getLastLoaded().getSize() > 0)
		{
			CurrentMasterItem item = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);
			res.setTitle( item.getLine1() );
			res.setSubTitle( item.getLine2() );
			res.setImageUrl( item.getCellImageUrl() );
		}
		else
		{
			res.setTitle(stationProfile.getDisplayStationName());
			res.setImageUrl(stationProfile.getSplashScreenUlr());
		}
	}

	//////////////////////////////////////////////////////////////////////////

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onMessage(int senderId, int messageId, Bundle data)
	{
		// messageId is used directly as the UI action code and goes through the same switch that
		// getScreenDisplayInfo uses.
		DisplayInfo info = getDisplayInfoForState(messageId, data);
		if(info != null)
		{
			asAuto().getService().update(info.toPlaybackState(), info.toMetadata());
		}
	}
}
