/*
 * Holds one entry of a station list as plain mutable fields. An entry is either a radio station,
 * described by station id, names, genres, city, state, icon and two text lines, or a podcast,
 * described by the underscore-prefixed fields. isPodcast() decides which set of fields applies. It
 * is true whenever the station id is null or empty, so an item counts as a podcast until
 * setStationId gets a non-empty value. The JsonStorable part keeps a raw JSON string and a
 * load-complete flag, and returns both exactly as they were set.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

public class MultistationItem implements Serializable, JsonStorable{
	private String stationId;
	private String displayStationName;
	private String stationName;
	private String genreNameSpa;
	private String genreName;
	private String city;
	private String state;
	
	private String icon;
	private String iconMd5;
	private String text1;
	private String text2;
	private String nxtSrnUrl;
	private String jsonData;
	/**
	 * False until setLoadComplete(true) is called; getLoadComplete returns it unchanged.
	 */
	private boolean isLoadComplete = false;
	
	/**
	 * Podcast fields: when isPodcast() is true, MultistationMaster.getStationByStationId matches
	 * an item's id against _podcastId instead of stationId.
	 */
	private String _podcastId;
	private String _podcastLine1;
	private String _podcastLine2;
	private String _podcastLine3;
	private String _podcastImgUrl;
	private String _podcastImgMd5;
	private String _podcastNextScreenUrl;
	private boolean isDivider = false;

	
	
	public boolean isDivider() {
		return isDivider;
	}

	public void setDivider(boolean isDivider) {
		this.isDivider = isDivider;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String stitleName) {
		this.displayStationName = stitleName;
	}

	public String getStationName() {
		return stationName;
	}
	
	/**
	 * Joins city and state only when state is non-empty; for example city "Austin" and state "TX"
	 * give "Austin, TX". With no state it returns city alone, or "" when city is also null or
	 * empty.
	 */
	public String getAddress(){
		if(!TextUtils.isEmpty(state)){
			 return city + ", " + state;
		}else if (TextUtils.isEmpty(city)){
			return "";
		}else{
			return city;
		}
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getGenreNameSpa() {
		return genreNameSpa;
	}

	public void setGenreNameSpa(String genreName) {
		this.genreNameSpa = genreName;
	}

	public String getGenreName() {
		return genreName;
	}

	/**
	 * The argument is stored in genreName, which is the field MultistationMaster reads when it
	 * lists genres and filters stations by genre.
	 */
	public void setGenreName(String genre_name_spa) {
		this.genreName = genre_name_spa;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconMd5() {
		return iconMd5;
	}

	public void setIconMd5(String icon_md5) {
		this.iconMd5 = icon_md5;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public String getNxtSrnUrl() {
		return nxtSrnUrl;
	}

	public void setNxtSrnUrl(String nxt_srn_url) {
		this.nxtSrnUrl = nxt_srn_url;
	}	
	
	/**
	 * Leaves out the podcast fields and the divider flag.
	 */
	@Override
	public String toString() {
		return "MultistationItem [stationId=" + stationId
				+ ", displayStationName=" + displayStationName + ", stationName=" + stationName
				+ ", genreNameSpa=" + genreNameSpa + ", genreName=" + genreName
				+ ", city=" + city + ", state=" + state 
				+ ", icon=" + icon + ", iconMd5=" + iconMd5
				+ ", text1=" + text1 + ", text2=" + text2
				+ ", nxtSrnUrl=" + nxtSrnUrl + "," 
				+ " jsonData=" + jsonData + 
				", isLoadComplete=" + isLoadComplete + "]";
	}

	/**
	 * The Context is not used; the result is whatever setJsonData last stored, or null before
	 * that.
	 */
	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String data) {
		this.jsonData = data;		
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;		
	}

	@Override
	public void setLoadComplete(boolean value) {
		this.isLoadComplete = value;
		
	}
	
	/**
	 * TextUtils.isEmpty is true for both null and "", so any item without a station id counts as a
	 * podcast.
	 */
	public boolean isPodcast(){
		return TextUtils.isEmpty(stationId);
	}

	public String get_podcastId() {
		return _podcastId;
	}

	public void set_podcastId(String _podcastId) {
		this._podcastId = _podcastId;
	}

	public String get_podcastLine1() {
		return _podcastLine1;
	}

	public void set_podcastLine1(String _podcastLine1) {
		this._podcastLine1 = _podcastLine1;
	}

	public String get_podcastLine2() {
		return _podcastLine2;
	}

	public void set_podcastLine2(String _podcastLine2) {
		this._podcastLine2 = _podcastLine2;
	}

	public String get_podcastLine3() {
		return _podcastLine3;
	}

	public void set_podcastLine3(String _podcastLine3) {
		this._podcastLine3 = _podcastLine3;
	}

	public String get_podcastImgUrl() {
		return _podcastImgUrl;
	}

	public void set_podcastImgUrl(String _podcastImgUrl) {
		this._podcastImgUrl = _podcastImgUrl;
	}

	public String get_podcastImgMd5() {
		return _podcastImgMd5;
	}

	public void set_podcastImgMd5(String _podcastImgMd5) {
		this._podcastImgMd5 = _podcastImgMd5;
	}

	public String get_podcastNextScreenUrl() {
		return _podcastNextScreenUrl;
	}

	public void set_podcastNextScreenUrl(String _podcastNextScreenUrl) {
		this._podcastNextScreenUrl = _podcastNextScreenUrl;
	}
	
	
}
