/*
 * Adds the picture width and height to the fields of CommonCellItem, kept as strings and not
 * parsed here.
 */
package com.mirabex.tunekast3.models;

/**
 * A web-content tile: the common cell fields plus the size of its picture.
 */
public class WebViewCellItem extends CommonCellItem {

	private static final long serialVersionUID = -2072941826483312086L;

	private String cellImageWidth;
	private String cellImageHeight;

	public String getCellImageWidth() {
		return cellImageWidth;
	}

	public void setCellImageWidth(String cellImageWidth) {
		this.cellImageWidth = cellImageWidth;
	}

	public String getCellImageHeight() {
		return cellImageHeight;
	}

	public void setCellImageHeight(String cellImageHeight) {
		this.cellImageHeight = cellImageHeight;
	}
	@Override
	public String toString() {
		// Appends the size to the parent's text, so the common fields print first, for example
		// "... [width=300, height=250]".
		return super.toString() + " [width=" + cellImageWidth + ", height=" + cellImageHeight + "]";
	}
}
