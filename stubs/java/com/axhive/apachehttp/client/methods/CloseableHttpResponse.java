/*
 * Stand-in for com.axhive.apachehttp.client.methods.CloseableHttpResponse (the axhive repackaging
 * of Apache HttpClient 4, not served by any registry): hands on to the served
 * org.apache.httpcomponents:httpclient response it wraps.
 */
package com.axhive.apachehttp.client.methods;

import org.apache.http.StatusLine;

public class CloseableHttpResponse {

	private final org.apache.http.client.methods.CloseableHttpResponse response;

	public CloseableHttpResponse(org.apache.http.client.methods.CloseableHttpResponse response) {
		this.response = response;
	}

	public StatusLine getStatusLine() {
		return response.getStatusLine();
	}
}
