/*
 * Stand-in for com.axhive.apachehttp.client.config.RequestConfig (the axhive repackaging of Apache
 * HttpClient 4, not served by any registry): hands on to the served
 * org.apache.httpcomponents:httpclient RequestConfig and its builder.
 */
package com.axhive.apachehttp.client.config;

public class RequestConfig {

	private final org.apache.http.client.config.RequestConfig config;

	RequestConfig(org.apache.http.client.config.RequestConfig config) {
		this.config = config;
	}

	/** The served RequestConfig this one stands for. */
	public org.apache.http.client.config.RequestConfig getConfig() {
		return config;
	}

	public static Builder custom() {
		return new Builder();
	}

	public static class Builder {
		private final org.apache.http.client.config.RequestConfig.Builder builder =
				org.apache.http.client.config.RequestConfig.custom();

		public Builder setSocketTimeout(int socketTimeout) {
			builder.setSocketTimeout(socketTimeout);
			return this;
		}

		public Builder setConnectTimeout(int connectTimeout) {
			builder.setConnectTimeout(connectTimeout);
			return this;
		}

		public Builder setRedirectsEnabled(boolean redirectsEnabled) {
			builder.setRedirectsEnabled(redirectsEnabled);
			return this;
		}

		public RequestConfig build() {
			return new RequestConfig(builder.build());
		}
	}
}
