package com.mirabex.tunekast3.activities;

/**
 * The weather page of the station, its url carrying the lat and lon of the device.
 */
public class WeatherActivity extends WebContentActivity {
}
