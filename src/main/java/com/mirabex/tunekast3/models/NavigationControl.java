/*
 * Describes a navigation menu: element count and display time, a polling URL and interval, and
 * four background images, each given as a URL plus MD5. It also holds two menu item lists, one
 * with and one without ad entries. The counts come from menuItems by item name, where "ad" and
 * "empty" are treated specially. Lookup by app reference name searches only menuItemsWithoutAd.
 * equals(NavigationControl) compares a fixed subset of fields and the menu items' simple strings,
 * and logs an error when they differ.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;

public class NavigationControl extends BaseModel{
	
	private static final long serialVersionUID = -7622854972358377623L;
	public static final String BACKGROUND_NAME = "background_name";
	public static final String CLOSE_BACKGROUND_NAME = "close_background_name";
	public static final String SEMI_BACKGROUND_NAME = "semi_background_name";
	public static final String CONTROL_BACKGROUND_NAME = "control_background_name";
	
	private int elementCount;
	private int displayTime;
	
	private int pollingTime;
	private String pollingUrl;
	
	private String backgroundUrl;
	private String backgroundMd5;
	
	private String closeBackgroundUrl;
	private String closeBackgroundMd5;
	
	private String semiBackgroundUrl;
	private String semiBackgroundMd5;
	
	private String controlBackgroundUrl;
	private String controlBackgroundMd5;
	
	/**
	 * The two lists are independent: each setter replaces only its own list, and this class never
	 * derives one from the other.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	private ArrayList<MenuItem> menuItemsWithoutAd = new ArrayList<MenuItem>();
	
	
	public int getElementCount() {
		return elementCount;
	}

	public void setElementCount(int elementCount) {
		this.elementCount = elementCount;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl = backgroundUrl;
	}
	
	public String getCloseBackgroundUrl() {
		return closeBackgroundUrl;
	}

	public void setCloseBackgroundUrl(String closeBackgroundUrl) {
		this.closeBackgroundUrl = closeBackgroundUrl;
	}

	public String getCloseBackgroundMd5() {
		return closeBackgroundMd5;
	}

	public void setCloseBackgroundMd5(String closeBackgroundMd5) {
		this.closeBackgroundMd5 = closeBackgroundMd5;
	}

	public String getSemiBackgroundUrl() {
		return semiBackgroundUrl;
	}

	public void setSemiBackgroundUrl(String semiBackgroundUrl) {
		this.semiBackgroundUrl = semiBackgroundUrl;
	}

	public String getSemiBackgroundMd5() {
		return semiBackgroundMd5;
	}

	public void setSemiBackgroundMd5(String semiBackgroundMd5) {
		this.semiBackgroundMd5 = semiBackgroundMd5;
	}

	public String getControlBackgroundUrl() {
		return controlBackgroundUrl;
	}

	public void setControlBackgroundUrl(String controlBackgroundUrl) {
		this.controlBackgroundUrl = controlBackgroundUrl;
	}

	public String getControlBackgroundMd5() {
		return controlBackgroundMd5;
	}

	public void setControlBackgroundMd5(String controlBackgroundMd5) {
		this.controlBackgroundMd5 = controlBackgroundMd5;
	}

	public String getBackgroundMd5() {
		return backgroundMd5;
	}

	public void setBackgroundMd5(String backgroundMd5) {
		this.backgroundMd5 = backgroundMd5;
	}

	public ArrayList<MenuItem> getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(ArrayList<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}
	
	public ArrayList<MenuItem> getMenuItemsWithoutAd() {
		return menuItemsWithoutAd;
	}

	public void setMenuItemsWithoutAd(ArrayList<MenuItem> menuItemsWithoutAd) {
		this.menuItemsWithoutAd = menuItemsWithoutAd;
	}

	/**
	 * Counts every item, ad entries included; returns 0 when the list is null.
	 */
	public int getSize() {
		return menuItems != null ? menuItems.size() : 0;
	}
	
	/**
	 * Counts items whose name is not exactly "ad" (case-sensitive), and every name must be
	 * non-null; for example, names home, ad, radio give 2.
	 */
	public int getSizeWithoutAd() {
		int count = 0;
		if (menuItems != null){
			for (int i = 0; i < menuItems.size(); i++){
				if (!menuItems.get(i).getName().equals("ad")){
					count++;
				}
			}
		}
		return count;
	}
	
	public int getPollingTime() {
		return pollingTime;
	}

	public void setPollingTime(int pollingTime) {
		this.pollingTime = pollingTime;
	}

	public String getPollingUrl() {
		return pollingUrl;
	}

	public void setPollingUrl(String pollingUrl) {
		this.pollingUrl = pollingUrl;
	}
	
	/**
	 * Works like getSizeWithoutAd but skips items named "empty", and expects menuItems to be
	 * non-null.
	 */
	public int getCountOfNonEmptyItems(){
		int count = 0;
		for (int i = 0; i < menuItems.size(); i++){
			if (!menuItems.get(i).getName().equals("empty")){
				count++;
			}
		}
		return count;
	}

	/**
	 * Omits the close, semi and control backgrounds and menuItemsWithoutAd.
	 */
	@Override
	public String toString() {
		return "NavigationControl [countOfElement=" + elementCount + ", displayTime=" + displayTime
				+ ", backgroundUrl=" + backgroundUrl + ", backgroundMd5=" + backgroundMd5 + ", menuItems=" + menuItems 
				+ "pollingTime =" + pollingTime + "pollingUrl = " + pollingUrl + "]";
	}
	
	/**
	 * Compares only getAppRefName, ignoring case, and searches menuItemsWithoutAd. It returns the
	 * first match, or null for empty input or no match.
	 */
	public MenuItem findByNameOrAppRefName(String appRefName){
		MenuItem result = null;
		if (!TextUtils.isEmpty(appRefName)){
			for (MenuItem menuItem : menuItemsWithoutAd){
				if (appRefName.equalsIgnoreCase(menuItem.getAppRefName())){
					result = menuItem;
					break;
				}
			}
		}
		return result;		
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and equals(Object) calls do
	 * not use it. Fields are checked in order and the first difference decides. This object's
	 * backgroundUrl, backgroundMd5 and pollingUrl must be non-null.
	 */
	public boolean equals(NavigationControl navigationControl) {
		boolean res = true;
		if (this.elementCount != navigationControl.elementCount){
			res = false;
		}else if (this.displayTime != navigationControl.displayTime){
			res = false;
		}else if (!this.backgroundUrl.equals(navigationControl.backgroundUrl)){
			res = false;
		}else if (!this.backgroundMd5.equals(navigationControl.backgroundMd5)){
			res = false;
		}else if (!this.pollingUrl.equals(navigationControl.pollingUrl)){
			res = false;
		}else if (this.pollingTime != navigationControl.pollingTime){
			res = false;
		}else if(this.getCountOfNonEmptyItems() != navigationControl.getCountOfNonEmptyItems()){
			res = false;
		} else{
			// Compares by position over the first N entries of menuItems, where N is the count of
			// non-empty items. For example, with items a, empty, b on both sides, N is 2, so
			// positions 0 and 1 are compared and b is not.
			for(int i = 0; i < this.getCountOfNonEmptyItems(); i++){
				if (!this.menuItems.get(i).toSimpleString().equals(navigationControl.menuItems.get(i).toSimpleString())){
					res = false;
				}
			}
		}
		if (!res){
			LogFactory.get().e(NavigationControl.class, "navigation controls are not equal");
		}
		return res;
	}
}
