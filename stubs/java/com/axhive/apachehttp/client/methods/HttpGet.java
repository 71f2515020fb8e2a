/*
 * Stand-in for com.axhive.apachehttp.client.methods.HttpGet (the axhive repackaging of Apache
 * HttpClient 4, not served by any registry): the served org.apache.httpcomponents:httpclient class
 * under the axhive name.
 */
package com.axhive.apachehttp.client.methods;

public class HttpGet extends org.apache.http.client.methods.HttpGet {

	public HttpGet(String uri) {
		super(uri);
	}
}
