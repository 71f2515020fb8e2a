/*
 * Media item controller for the "traffic" id. Its constructor passes only the player and owner id
 * to MediaItemController, and it overrides nothing.
 */
package com.mirabex.tunekast3.auto.controllers;

import com.mirabex.tunekast3.ui.UiController;

public class TrafficMediaItemController extends MediaItemController 
{
	public static final String TRAFFIC = "traffic";

	public TrafficMediaItemController( UiController player, int ownerId, String urlLabel, String labelLine1, String labelLine2)
	{
		super(player, ownerId);
	}
}
