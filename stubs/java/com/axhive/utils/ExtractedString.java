/*
 * Stand-in for com.axhive.utils.ExtractedString (axhive utils library, not served by any registry):
 * the result of StringUtils.extractString: the text of one row and how many characters of the
 * source text it used up.
 */
package com.axhive.utils;

public class ExtractedString {

	private final String string;
	private final int usedSymbols;

	public ExtractedString(String string, int usedSymbols) {
		this.string = string;
		this.usedSymbols = usedSymbols;
	}

	public String getString() {
		return string;
	}

	public int getUsedSymbols() {
		return usedSymbols;
	}
}
