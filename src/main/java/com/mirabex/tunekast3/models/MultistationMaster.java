/*
 * Holds a page of station and podcast items along with page metadata such as tabs, cache period
 * and poll URL, and the id of the last played station. The item list is built with
 * addCurrentMasterItem or replaced with setCurrentMasterItems, and then queried. Queries give
 * sorted distinct genres and cities, filtered copies by genre or city, and lookup by id. For
 * JsonStorable it keeps the raw JSON from setJsonData, and on read it adds last_update_time and
 * last_played_station_id to that JSON.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultistationMaster implements JsonStorable, Serializable {
	
	public static final String SHARED_MULTISTATION_FIRST = "SHARED_MULTISTATION_FIRST";
	/**
	 * Stays -1 until setLastUpdateTime is called; getJsonData writes it under last_update_time.
	 */
	private long lastUpdateTime = -1;
	/**
	 * Empty means no station has been played, and getLastSelectedMultistationItem then returns
	 * null without searching.
	 */
	private String lastPlayedStationId = "";
	private long timeTaken;
	private String pageName;
	private String listMd5;
	private String[] tabs;
	private String jsonData;
	private int cachePriod;
	private String cachePollUrl;
	private String pageTitle;
	/**
	 * Can be replaced, including by null, through setCurrentMasterItems; getSize,
	 * getMultistationItem and addCurrentMasterItem check for null before use.
	 */
	private List<MultistationItem> stations = new ArrayList<MultistationItem>();

	
	
	public String getLastPlayedStationId() {
		return lastPlayedStationId;
	}

	public void setLastPlayedStationId(String lastPlayedStationId) {
		this.lastPlayedStationId = lastPlayedStationId;
	}



	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public int getCachePriod() {
		return cachePriod;
	}

	public void setCachePriod(int cachePriod) {
		this.cachePriod = cachePriod;
	}

	public String getCachePollUrl() {
		return cachePollUrl;
	}

	public void setCachePollUrl(String cachePollUrl) {
		this.cachePollUrl = cachePollUrl;
	}

	public long getTimeTaken() {
		return timeTaken;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	public String getListMd5() {
		return listMd5;
	}

	public void setListMd5(String listMd5) {
		this.listMd5 = listMd5;
	}
	
	/**
	 * Returns the list itself, so changes made by the caller show up in this object.
	 */
	public List<MultistationItem> getStations() {
		return stations;
	}
	
	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * Keeps the caller's list reference, so later addCurrentMasterItem and removePodcasts calls
	 * change that same list.
	 */
	public void setCurrentMasterItems(List<MultistationItem> stations) {
		this.stations = stations;	
	}
	
	public void addCurrentMasterItem(MultistationItem multistationItem) {
		if (stations != null) {
			stations.add(multistationItem);
		}
	}

	public String[] getTabs() {
		return tabs;
	}

	public void setTabs(String[] tabs) {
		this.tabs = tabs;
	}

	public int getSize(){
		return stations != null ? stations.size() : 0;
	}
	
	/**
	 * Out-of-range positions give null; for example, pos 3 on a three-item list.
	 */
	public MultistationItem getMultistationItem(int pos){
		return stations != null && pos >= 0 && pos < stations.size() ? stations.get(pos) : null;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;		
	}
	
	public String getPageTitle() {
		return this.pageTitle;		
	}

	@Override
	public String getJsonData(Context context) {		
		JSONObject json = null;
		try {
			// Parses the stored text and adds or replaces the two keys, so the returned JSON
			// carries the current update time and last played id.
			json = new JSONObject(jsonData);			
			json.put("last_update_time", lastUpdateTime);
			json.put("last_played_station_id", lastPlayedStationId);
		} catch (JSONException e) {			
			LogFactory.get().e(MultistationMaster.class, "fail to get json", e);
		}		
		// When parsing fails, the exception is logged and json stays null, so the stored text is
		// returned unmodified.
		return json != null ? json.toString() : jsonData;
	}

	@Override
	public void setJsonData(String data) {
		this.jsonData = data;		
	}

	/**
	 * Always reports complete, and setLoadComplete ignores its argument.
	 */
	@Override
	public boolean getLoadComplete() {
		return true;
	}
	
	@Override
	public void setLoadComplete(boolean value) {
	}

	
	
	/**
	 * The set drops duplicates, and null or empty genres are skipped. The list is then sorted in
	 * case-sensitive String order; for example Rock, Jazz, Rock give [Jazz, Rock].
	 */
	public List<String> getGenres(){
		HashSet<String> items = new HashSet<String>();
		for (MultistationItem station : stations){
			if (!TextUtils.isEmpty(station.getGenreName())){
				items.add(station.getGenreName());
			}
		}
		
		ArrayList<String> result = new ArrayList<String>(items);
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Returns a new list holding the same item objects: adding to or removing from it leaves this
	 * master's list alone, but changes to an item are shared.
	 */
	public ArrayList<MultistationItem> getForNoFull(){
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		result.addAll(stations);
		return result;
	}
	
	public List<String> getCites(){
		HashSet<String> items = new HashSet<String>();
		for (MultistationItem station : stations){
			if (!TextUtils.isEmpty(station.getCity())){
				items.add(station.getCity());
			}
		}
		
		ArrayList<String> result = new ArrayList<String>(items);
		Collections.sort(result);
		return result;
	}

	/**
	 * Uses an exact, case-sensitive match on genreName; a null genre matches nothing and yields an
	 * empty list.
	 */
	public ArrayList<MultistationItem> getStationsByGenre(String genre){
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem station : stations){
			if (!TextUtils.isEmpty(station.getGenreName()) && station.getGenreName().equals(genre)){
				result.add(station);
			}
		}		
		return result;
	}
	
	public ArrayList<MultistationItem> getStationsByCity(String city){
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem station : stations){
			if (!TextUtils.isEmpty(station.getCity()) && station.getCity().equals(city)){
				result.add(station);
			}
		}		
		return result;
	}
	
	public MultistationItem getLastSelectedMultistationItem(){
		MultistationItem result = null;
		if (!TextUtils.isEmpty(lastPlayedStationId)){
			result = getStationByStationId(lastPlayedStationId);
		}
		return result;
	}
	
	/**
	 * Matching ignores case and the first match wins. Stations are compared by station id and
	 * podcasts by podcast id; an empty id returns null.
	 */
	public MultistationItem getStationByStationId(String stationId){
		
		MultistationItem result = null;
		if (!TextUtils.isEmpty(stationId)){
			for (MultistationItem station : stations){
				
				if (!station.isPodcast()){
					if (stationId.equalsIgnoreCase(station.getStationId())){
						result = station;
						break;
					}					
				}else{
					if (stationId.equalsIgnoreCase(station.get_podcastId())){
						result = station;
						break;
					}
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Filters into a temporary list and then refills the same list object, which keeps item order
	 * and any reference shared through setCurrentMasterItems.
	 */
	public void removePodcasts(){
		ArrayList<MultistationItem> itemsWithoutPodcasts = new ArrayList<MultistationItem>();
		for (MultistationItem itemOrPodcast : stations){
			if (!itemOrPodcast.isPodcast()){
				itemsWithoutPodcasts.add(itemOrPodcast);
			}
		}
		stations.clear();
		stations.addAll(itemsWithoutPodcasts);
	}
	
}
