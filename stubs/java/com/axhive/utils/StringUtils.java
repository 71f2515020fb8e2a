/*
 * Stand-in for com.axhive.utils.StringUtils (axhive utils library, not served by any registry):
 * empty checks, and extractString, which cuts the first row that fits a width from a text (used by
 * AutoEllipsizedTextView to lay text out row by row).
 */
package com.axhive.utils;

import android.text.TextPaint;

public class StringUtils {

	static final String ELLIPSIS = "...";

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Cuts the first row of text that fits width pixels drawn with paint. A row ends at a line
	 * break, else at the last space that fits, else at the last character that fits. On the last
	 * row (lastRow) text that does not fit is cut the same way and ends with "...", and the whole
	 * text counts as used. Returns null when not even one character fits.
	 */
	public static ExtractedString extractString(String text, int width, boolean lastRow, TextPaint paint) {
		if (text == null) {
			return null;
		}
		int newLine = text.indexOf('\n');
		String line = newLine >= 0 ? text.substring(0, newLine) : text;
		if (paint.measureText(line) <= width) {
			if (newLine < 0) {
				return new ExtractedString(line, text.length());
			}
			if (!lastRow) {
				return new ExtractedString(line, newLine + 1);
			}
		}
		if (!lastRow) {
			int fit = fitting(line, width, paint);
			if (fit <= 0) {
				return null;
			}
			int space = line.lastIndexOf(' ', fit);
			if (space > 0 && fit < line.length()) {
				return new ExtractedString(line.substring(0, space), space + 1);
			}
			return new ExtractedString(line.substring(0, fit), fit);
		}
		int fit = fitting(line, width - paint.measureText(ELLIPSIS), paint);
		if (fit <= 0 && line.length() > 0) {
			return null;
		}
		int space = line.lastIndexOf(' ', fit);
		int end = space > 0 && fit < line.length() ? space : fit;
		return new ExtractedString(line.substring(0, end).trim() + ELLIPSIS, text.length());
	}

	/** How many leading characters of line fit into width. */
	private static int fitting(String line, float width, TextPaint paint) {
		int low = 0;
		int high = line.length();
		while (low < high) {
			int mid = (low + high + 1) / 2;
			if (paint.measureText(line, 0, mid) <= width) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		return low;
	}
}
