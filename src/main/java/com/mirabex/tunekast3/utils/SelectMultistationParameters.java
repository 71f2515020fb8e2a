package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stations handed to the station picker of one genre or city, as an intent extra named after
 * this class.
 */
public class SelectMultistationParameters implements Serializable {

	private ArrayList<MultistationItem> items = new ArrayList<MultistationItem>();

	public ArrayList<MultistationItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<MultistationItem> items) {
		this.items = items;
	}
}
