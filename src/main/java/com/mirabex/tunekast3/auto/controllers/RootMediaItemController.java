/*
 * Serves the top level of the Android Auto browse tree from an ordered list of child controllers
 * added through add. An empty or "root" parent id returns one MediaItem per child that supplies a
 * menu display item. Any other id goes to the first child whose isMatch accepts it, so the order
 * of registration decides ties. The player passed in must be an AutoUiController, because its
 * context is used for member injection.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.ui.UiController;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class RootMediaItemController extends MediaItemController
{
	public static final String ROOT = "root";

	/**
	 * Children in registration order. getMainMenu returns this same list, so changes made through
	 * it affect both routing and listing.
	 */
	private ArrayList<MediaItemController> menu = new ArrayList<>();
	private boolean needAddLastItemLoading = false;

	public RootMediaItemController( UiController player, int ownerId )
	{
		super( player, ownerId );
		// init Injects
		RoboGuice.injectMembers(getContext(), this);
	}

	//////////////////////////////////////////////////////////////////////////

	public ArrayList<MediaItemController> getMainMenu()
	{
		return menu;
	}

	//////////////////////////////////////////////////////////////////////////

	public void add(MediaItemController controller)
	{
		menu.add(controller);
	}

	//////////////////////////////////////////////////////////////////////////

	private Context getContext(){
		// The cast is unchecked, so a player of another UiController type throws
		// ClassCastException here, already during construction.
		return ((AutoUiController)player).getContext();
	}

	//////////////////////////////////////////////////////////////////////////

	public synchronized void setNeedAddLastItemLoading( boolean needIt)
	{
		needAddLastItemLoading = needIt;
	}

	//////////////////////////////////////////////////////////////////////////

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void getChildrenFor( String parentId, MediaBrowserServiceCompat.Result< List<MediaBrowserCompat.MediaItem> > result )
	{
		// The comparison ignores case, so "ROOT" or "Root" also lists the top menu, and a null id
		// counts as empty.
		if( TextUtils.isEmpty( parentId ) || ROOT.equalsIgnoreCase( parentId ) )
		{
			// root menu items
			result.sendResult( listMenuItems() );

		}
		else
		{
			boolean isMatch = false;
			// search into menu
			for( MediaItemController item: menu )
			{
				if(item.isMatch( parentId ) )
				{
					isMatch = true;
					item.getChildrenFor( parentId, result );
					// Stops at the first match, so only one child answers the result.
					break;
				}
			}
			// No controller claimed the id, so the result is answered here with null.
			if(!isMatch) result.sendResult( null );
		}
	}

	//////////////////////////////////////////////////////////////////////////

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private List<MediaBrowserCompat.MediaItem> listMenuItems()
	{
		ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>();
		for(MediaItemController item : menu)
		{
			DisplayInfo info = item.getMenuDisplayItem();
			// Children without a menu display item are left out of the listing but can still be
			// reached by id through getChildrenFor.
			if(info!=null)
			{
				MediaDescriptionCompat description = info.toMediaDescription();
				// hasSubMenu is asked with a null parent id. True marks the entry browsable, so
				// Auto opens it as a folder; false marks it playable.
				int mediaItemFlag = item.hasSubMenu( null ) ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
				MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem( description, mediaItemFlag );
				items.add( mediaItem );
			}
		}
		return items;
	}

	//////////////////////////////////////////////////////////////////////////
}
