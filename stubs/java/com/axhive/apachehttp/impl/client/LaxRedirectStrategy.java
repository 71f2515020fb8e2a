/*
 * Stand-in for com.axhive.apachehttp.impl.client.LaxRedirectStrategy (the axhive repackaging of
 * Apache HttpClient 4, not served by any registry): the served org.apache.httpcomponents:httpclient
 * class under the axhive name (follows redirects for every method).
 */
package com.axhive.apachehttp.impl.client;

public class LaxRedirectStrategy extends org.apache.http.impl.client.LaxRedirectStrategy {
}
