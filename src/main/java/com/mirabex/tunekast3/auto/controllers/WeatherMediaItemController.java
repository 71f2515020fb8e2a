/*
 * Media item controller for the "weather" id. Its constructor passes only the player and owner id
 * to MediaItemController, and it overrides nothing.
 */
package com.mirabex.tunekast3.auto.controllers;

import com.mirabex.tunekast3.ui.UiController;

public class WeatherMediaItemController extends MediaItemController 
{
	public static final String WEATHER = "weather";
	
	public WeatherMediaItemController( UiController player, int ownerId, String urlLabel, String labelLine1, String labelLine2)
	{
		super(player, ownerId);
	}
}
