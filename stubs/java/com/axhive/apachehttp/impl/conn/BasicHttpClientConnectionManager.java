/*
 * Stand-in for com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager (the axhive
 * repackaging of Apache HttpClient 4, not served by any registry): the served
 * org.apache.httpcomponents:httpclient class under the axhive name.
 * Android (and Robolectric's android-all) carries old copies of some org.apache.http.conn.ssl
 * classes that shadow the served ones, so httpclient's own SSLConnectionSocketFactory fails there
 * (NoSuchFieldError). This manager therefore opens https connections with the platform's default
 * TLS socket factory and host name check instead, and never loads SSLConnectionSocketFactory.
 */
package com.axhive.apachehttp.impl.conn;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class BasicHttpClientConnectionManager extends org.apache.http.impl.conn.BasicHttpClientConnectionManager {

	public BasicHttpClientConnectionManager() {
		super(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new TlsSocketFactory())
				.build());
	}

	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			try {
				sock.connect(remoteAddress, connectTimeout);
			} catch (IOException e) {
				sock.close();
				throw e;
			}
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target,
					port, true);
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
			}
			return ssl;
		}
	}
}
