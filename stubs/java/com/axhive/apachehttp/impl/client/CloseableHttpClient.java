/*
 * Stand-in for com.axhive.apachehttp.impl.client.CloseableHttpClient (the axhive repackaging of
 * Apache HttpClient 4, not served by any registry): hands on to the served
 * org.apache.httpcomponents:httpclient client it wraps.
 */
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.client.methods.CloseableHttpResponse;

import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

public class CloseableHttpClient {

	private final org.apache.http.impl.client.CloseableHttpClient client;

	CloseableHttpClient(org.apache.http.impl.client.CloseableHttpClient client) {
		this.client = client;
	}

	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		return new CloseableHttpResponse(client.execute(request));
	}

	public void close() throws IOException {
		client.close();
	}
}
