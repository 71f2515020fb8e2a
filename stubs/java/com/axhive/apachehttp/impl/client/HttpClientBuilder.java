/*
 * Stand-in for com.axhive.apachehttp.impl.client.HttpClientBuilder (the axhive repackaging of
 * Apache HttpClient 4, not served by any registry): hands on to the served
 * org.apache.httpcomponents:httpclient HttpClientBuilder.
 */
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.client.config.RequestConfig;

import org.apache.http.client.RedirectStrategy;
import org.apache.http.conn.HttpClientConnectionManager;

/**
 * Forwards each setting to a served httpclient HttpClientBuilder and wraps what it builds; only
 * three setters exist.
 */
public class HttpClientBuilder {

	private final org.apache.http.impl.client.HttpClientBuilder builder =
			org.apache.http.impl.client.HttpClientBuilder.create();

	public static HttpClientBuilder create() {
		return new HttpClientBuilder();
	}

	public HttpClientBuilder setConnectionManager(HttpClientConnectionManager connectionManager) {
		builder.setConnectionManager(connectionManager);
		return this;
	}

	public HttpClientBuilder setDefaultRequestConfig(RequestConfig config) {
		builder.setDefaultRequestConfig(config.getConfig());
		return this;
	}

	public HttpClientBuilder setRedirectStrategy(RedirectStrategy redirectStrategy) {
		builder.setRedirectStrategy(redirectStrategy);
		return this;
	}

	public CloseableHttpClient build() {
		return new CloseableHttpClient(builder.build());
	}
}
