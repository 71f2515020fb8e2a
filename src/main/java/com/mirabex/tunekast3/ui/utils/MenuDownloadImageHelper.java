package com.mirabex.tunekast3.ui.utils;

import android.widget.ImageView;

import com.mirabex.tunekast3.models.MenuItem;

/**
 * What a menu row or footer button shows, kept as its view tag: the item (sent on click), the
 * image view and the version of the last bind, so a late icon download lands only on the row that
 * still shows that item.
 */
public class MenuDownloadImageHelper {
	public MenuItem item;
	public int version;
	public ImageView image;
}
