/*
 * Stand-in for com.facebook.GraphResponse (Facebook Android SDK 4.x, not served by any registry;
 * a plain stand-in): the answer of a GraphRequest, as raw JSON text.
 */
package com.facebook;

public class GraphResponse {

	private final String rawResponse;

	GraphResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	@Override
	public String toString() {
		return "{Response: " + rawResponse + "}";
	}
}
