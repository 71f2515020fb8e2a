/*
 * Holds the settings of one page: its id and name, banner and video ad parameters, an ad poll
 * value, and an ordered list of PageMasterItem entries with an MD5 for that list. The JsonStorable
 * part stores a raw JSON string and a load-complete flag and returns them as set, without using
 * the Context passed to getJsonData. Text alignment is named by string constants and layout
 * alignment by integer constants.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageMaster implements Serializable, JsonStorable{


	private static final long serialVersionUID = 4829385779373097415L;
	private String pageId;
	private String pageName;
	private String adSiteId;
	private String adPartnerId;
	private String adParamaters;
	private String adWidth;
	private String adHeight;
	private int adPoll;
	private String adVideoSiteId;
	private String adVideoPartnerId;
	private String adVideoParameters;
	/**
	 * Starts empty and has no setter; addPageItem appends in call order, and getPageItems returns
	 * this same list.
	 */
	private List<PageMasterItem> pageItems = new ArrayList<PageMasterItem>();
	private String jsonData;
	private String itemsMd5;
	public static final String TEXT_ALIGN_LEFT = "left";
	public static final String TEXT_ALIGN_CENTER = "center";
	public static final String TEXT_ALIGN_RIGHT = "right";
	/**
	 * Layout alignment codes, where 0 stands for an alignment that is not known.
	 */
	public static final int LAYOUT_ALIGN_UNKNOWN = 0;
	public static final int LAYOUT_ALIGN_LEFT = 1;
	public static final int LAYOUT_ALIGN_CENTER = 2;
	public static final int LAYOUT_ALIGN_RIGHT = 3;
	/**
	 * False by default; only setLoadComplete changes it.
	 */
	private boolean isLoadComplete;
	
	
	public String getPageId() {
		return pageId;
	}
	public List<PageMasterItem> getPageItems() {
		return pageItems;
	}
	public void addPageItem(PageMasterItem item) {
		pageItems.add(item);
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public String getAdSiteId() {
		return adSiteId;
	}
	public void setAdSiteId(String adSiteId) {
		this.adSiteId = adSiteId;
	}
	public String getAdPartnerId() {
		return adPartnerId;
	}
	public void setAdPartnerId(String adParthnerId) {
		this.adPartnerId = adParthnerId;
	}
	public String getAdParamaters() {
		return adParamaters;
	}
	public void setAdParamaters(String adParamaters) {
		this.adParamaters = adParamaters;
	}
	public String getAdWidth() {
		return adWidth;
	}
	public void setAdWidth(String adWidth) {
		this.adWidth = adWidth;
	}
	public String getAdHeight() {
		return adHeight;
	}
	public void setAdHeight(String adHeight) {
		this.adHeight = adHeight;
	}
	public int getAdPoll() {
		return adPoll;
	}
	public void setAdPoll(int adPoll) {
		this.adPoll = adPoll;
	}	
	public String getItemsMd5() {
		return itemsMd5;
	}
	public void setItemsMd5(String itemsMd5) {
		this.itemsMd5 = itemsMd5;
	}
	
	/**
	 * Returns null until setJsonData has been called.
	 */
	@Override
	public String getJsonData(Context context){
		return jsonData;
	}
	
	@Override
	public void setJsonData(String data){
		this.jsonData = data;
	}
	public boolean getLoadComplete(){
		return this.isLoadComplete;
	}
	
	public void setLoadComplete(boolean value){
		this.isLoadComplete = value;
	}
	
	public String getAdVideoParameters() {
		return adVideoParameters;
	}
	public void setAdVideoParameters(String adVideoParameters) {
		this.adVideoParameters = adVideoParameters;
	}
	public String getAdVideoPartnerId() {
		return adVideoPartnerId;
	}
	public void setAdVideoPartnerId(String adVideoPartnerId) {
		this.adVideoPartnerId = adVideoPartnerId;
	}
	public String getAdVideoSiteId() {
		return adVideoSiteId;
	}
	public void setAdVideoSiteId(String adVideoSiteId) {
		this.adVideoSiteId = adVideoSiteId;
	}
	/**
	 * Leaves out the video ad fields, itemsMd5 and jsonData; pageItems prints through each item's
	 * own toString.
	 */
	@Override
	public String toString() {
		return "PageMaster [pageId=" + pageId + ", pageName=" + pageName + ", adSiteId=" + adSiteId 
				+ ", adParthnerId=" + adPartnerId + ", adParamaters=" + adParamaters + ", adWidth=" + adWidth
				+ ", adHeight=" + adHeight + ", adPoll=" + adPoll + ", pageItems=" + pageItems + "]";
	}
	
	
	
}
