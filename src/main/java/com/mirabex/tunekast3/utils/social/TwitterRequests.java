/*
 * Runs an OAuth three-step sign-in and a few signed API calls, each as a runnable on the shared
 * executor, and reports each outcome by posting onSuccess or onError through the handler. The
 * order of calls matters. getRequestToken stores token and tokenSecret, and getAuthenticateUrl
 * builds the sign-in page from that token. When the browser reaches a URL accepted by
 * isCallbackUrl, putOAuthFromCallbackUrl stores the verifier, and getAccessToken exchanges all
 * three for requestsToken and requestsTokenSecret. postMessage, retweet and verifyCredentials sign
 * with that access pair. Each of these fields is written on the executor thread and read from
 * callers without any locking.
 */
package com.mirabex.tunekast3.utils.social;

import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class TwitterRequests {
	private ExecutorService executor;
	private String consumerKey;
	private String consumerSecret;

	/**
	 * Request token pair from the first step, written by RequestTokenRunnable and read by
	 * getAuthenticateUrl, putOAuthFromCallbackUrl and AccessTokenRunnable.
	 */
	private String token;
	private String tokenSecret;

	/**
	 * Verifier from the callback URL. It stays null until putOAuthFromCallbackUrl sees a matching
	 * token, and AccessTokenRunnable sends it.
	 */
	private String verifer;

	/**
	 * Access pair used to sign posting, retweeting and credential checks; AccessTokenRunnable
	 * fills it, or setAccessTokens restores it.
	 */
	private String requestsToken;
	private String requestsTokenSecret;

	private HandlerWrapper handler;

	private Config config;

	public TwitterRequests(ExecutorService executor, String consumerKey,
			String consumerSecret, HandlerWrapper handler, Config config) {
		super();
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.handler = handler;
		this.executor = executor;
		this.config = config;
	}

	/**
	 * config.properties twitterApiBaseUrl, when set, replaces https://api.twitter.com in the
	 * RequestUrls (for a stand-in of the service).
	 */
	private String url(String requestUrl) {
		// An empty or missing property leaves the URL unchanged; a base B turns the request-token
		// URL into B/oauth/request_token.
		String apiBaseUrl = config.getProperty("twitterApiBaseUrl");
		return TextUtils.isEmpty(apiBaseUrl) ? requestUrl : requestUrl.replace("https://api.twitter.com", apiBaseUrl);
	}

	/**
	 * Restores a saved access pair; hasAccessToken is true afterwards only if both values are
	 * non-empty.
	 */
	public void setAccessTokens(String requestsToken, String requestsTokenSecret) {
		this.requestsToken = requestsToken;
		this.requestsTokenSecret = requestsTokenSecret;
	}

	public String getRequestsTokenSecret() {
		return requestsTokenSecret;
	}

	public String getRequestsToken() {
		return requestsToken;
	}

	public void putOAuthFromCallbackUrl(String callbackUrl) {
		// The verifier is kept only when the callback's oauth_token matches the stored request
		// token, ignoring case. Otherwise, including when token is still null, verifer keeps its
		// earlier value.
		Uri uri = Uri.parse(callbackUrl);
		String requestToken = uri.getQueryParameter("oauth_token");

		if (requestToken != null && requestToken.equalsIgnoreCase(token)) {
			verifer = uri.getQueryParameter("oauth_verifier");
		}
	}

	public boolean hasAccessToken() {
		return !TextUtils.isEmpty(requestsToken)
				&& !TextUtils.isEmpty(requestsTokenSecret);
	}

	/**
	 * Tells if the URL is a callback url used as token
	 */
	public boolean isCallbackUrl(String url) {
		// Plain prefix match against CALLBACK_URL as written, so url() never rewrites it; a null
		// url throws NullPointerException.
		return url.startsWith(RequestUrls.CALLBACK_URL);
	}

	public void getRequestToken(Runnable onReceiveToken, Runnable onError) {
		// Returns at once; the result arrives later through the posted callbacks.
		executor.execute(new RequestTokenRunnable(onReceiveToken, onError));
	}

	public void getAccessToken(Runnable onSuccess, Runnable onError) {
		executor.execute(new AccessTokenRunnable(onSuccess, onError));
	}

	/**
	 * Post a message on twitter.
	 */
	public void postMessage(String message,
			RunnableWithParams<String> onSuccess, Runnable onError) {
		executor.execute(new PostMessageRunnable(message, onSuccess, onError));
	}

	public void retweet(String originalMessageId, Runnable onSuccess,
			Runnable onError) {
		executor.execute(new RetweetRunnable(originalMessageId, onSuccess,
				onError));
	}

	public void verifyCredentials(Runnable onSuccess, Runnable onError) {
		executor.execute(new VerifyCredentialsRunnable(onSuccess, onError));
	}

	/**
	 * Retrieve the Url of the page to show to authenticate the user
	 */
	public String getAuthenticateUrl() {
		// Meaningful only after getRequestToken has succeeded, because before that token is null
		// and the concatenation writes the text null.
		return url(RequestUrls.AUTHENTICATE_URL) + "?oauth_token=" + token;
	}

	/**
	 * Shared base that holds the two outcome callbacks; each subclass creates its OAuthHelper
	 * inside run, on the executor thread.
	 */
	private abstract static class SuccessErrorRunnable implements Runnable {

		protected OAuthHelper oAuthHelper;

		protected final Runnable onSuccess;
		protected final Runnable onError;

		public SuccessErrorRunnable(Runnable onSuccess, Runnable onError) {
			this.onSuccess = onSuccess;
			this.onError = onError;
		}
	}

	private class RequestTokenRunnable extends SuccessErrorRunnable {

		public RequestTokenRunnable(Runnable onSuccess, Runnable onError) {
			super(onSuccess, onError);
		}

		public void run() {
			oAuthHelper = new OAuthHelper(url(RequestUrls.OAUTH_TOKEN_URL), "POST",
					consumerKey, consumerSecret);
			oAuthHelper
					.withErrorHandler(new OAuthHelper.ErrorHandler() {

						@Override
						public void onError(OAuthHelper helper, int responseCode) {
							// OAuthHelper calls this with the response code when the request
							// fails, and only onError is posted.
							handler.post(onError);
						}
					})
					.withCallback(RequestUrls.CALLBACK_URL)
					.withDataParameter("oauth_callback",
							RequestUrls.CALLBACK_URL)
					.andContentType("application/x-www-form-urlencoded")
					.openConnection()
					.writeUrlEncodedPostData()
					.handleResponseCodeBytOnlySuccess()
					.handleStringData(new OAuthHelper.DataHandler<String>() {

						@Override
						public boolean stopAfterDataHandled(
								OAuthHelper helper, String data) {
							boolean success;

							// Success needs a non-empty response map whose
							// oauth_callback_confirmed parses as true. Boolean.parseBoolean
							// accepts "TRUE" but turns "yes" into false. The token pair is stored
							// even when confirmation fails.
							HashMap<String, String> token = OAuthHelper
									.resultToList(data);

							if (token != null && token.size() > 0) {
								TwitterRequests.this.token = token
										.get("oauth_token");
								tokenSecret = token.get("oauth_token_secret");

								String successStr = token
										.get("oauth_callback_confirmed");

								if (!TextUtils.isEmpty(successStr)) {
									success = Boolean.parseBoolean(successStr);
								} else {
									success = false;
								}
							} else {
								success = false;
							}

							if (success) {
								handler.post(onSuccess);
							} else {
								handler.post(onError);
							}

							// Returns true only when the exchange failed.
							return !success;
						}
					}).closeConnection();

		}

	}

	private class AccessTokenRunnable extends SuccessErrorRunnable {

		public AccessTokenRunnable(Runnable onSuccess, Runnable onError) {
			super(onSuccess, onError);
		}

		public void run() {
			// Signs with the request token pair and sends the verifier, so getRequestToken and the
			// callback handling must come first.
			oAuthHelper = new OAuthHelper(url(RequestUrls.OAUTH_ACCESS_TOKEN_URL),
					"POST", consumerKey, consumerSecret);
			oAuthHelper
					.withErrorHandler(new OAuthHelper.ErrorHandler() {

						@Override
						public void onError(OAuthHelper helper, int responseCode) {
							handler.post(onError);
						}
					})
					.withToken(token)
					.withTokenSecret(tokenSecret)
					.withDataParameter("oauth_verifier", verifer)
					.andContentType("application/x-www-form-urlencoded")
					.openConnection()
					.writeUrlEncodedPostData()
					.handleResponseCodeBytOnlySuccess()
					.handleStringData(new OAuthHelper.DataHandler<String>() {

						@Override
						public boolean stopAfterDataHandled(
								OAuthHelper helper, String data) {
							boolean success;

							HashMap<String, String> token = OAuthHelper
									.resultToList(data);

							// Any non-empty map counts as success even without oauth_token;
							// missing entries come back null, and hasAccessToken then stays false.
							if (token != null && token.size() > 0) {
								requestsToken = token.get("oauth_token");
								requestsTokenSecret = token
										.get("oauth_token_secret");
								success = true;
							} else {
								success = false;
							}

							if (success) {
								handler.post(onSuccess);
							} else {
								handler.post(onError);
							}

							return !success;
						}
					}).closeConnection();
		}
	}

	private class PostMessageRunnable extends SuccessErrorRunnable {

		private String message;

		public PostMessageRunnable(String message,
				RunnableWithParams<String> onSuccess, Runnable onError) {
			super(onSuccess, onError);
			this.message = message;
		}

		@SuppressWarnings("unchecked")
		public void run() {
			// Requires the access pair; status and include_entities travel as URL parameters on
			// the POST.
			oAuthHelper = new OAuthHelper(url(RequestUrls.TWITTER_POST_URL), "POST",
					consumerKey, consumerSecret);
			oAuthHelper
					.withErrorHandler(new OAuthHelper.ErrorHandler() {

						@Override
						public void onError(OAuthHelper helper, int responseCode) {
							handler.post(onError);
						}
					})
					.withToken(requestsToken)
					.withTokenSecret(requestsTokenSecret)
					.withUrlParameter("status", message)
					.withUrlParameter("include_entities", "false")
					.openConnection()
					.handleResponseCodeBytOnlySuccess()
					.handleJSONData(new OAuthHelper.DataHandler<JSONObject>() {

						@Override
						public boolean stopAfterDataHandled(
								OAuthHelper helper, JSONObject data) {

							boolean success = false;

							// optString yields numeric ids as text, for example {"id":123} gives
							// "123". A missing or empty id means failure.
							String ret = data.optString("id", "");

							if (!TextUtils.isEmpty(ret)) {
								// The id is set on onSuccess before it is posted, so the callback
								// can read it; the cast holds because the constructor accepts only
								// a RunnableWithParams.
								success = true;
								((RunnableWithParams<String>) onSuccess)
										.setParam(ret);
							}

							if (success) {
								handler.post(onSuccess);
							} else {
								handler.post(onError);
							}

							return !success;
						}
					}).closeConnection();

		}
	}

	private class RetweetRunnable extends SuccessErrorRunnable {

		private String originalMessageId;

		public RetweetRunnable(String messageId, Runnable onSuccess,
				Runnable onError) {
			super(onSuccess, onError);
			this.originalMessageId = messageId;
		}

		public void run() {

			// Id 42 gives TWITTER_REPOST_URL_START rewritten by url(), then "42.json". The id is
			// also sent again as the id parameter.
			String url = url(RequestUrls.TWITTER_REPOST_URL_START)
					+ originalMessageId + ".json";

			oAuthHelper = new OAuthHelper(url, "POST", consumerKey,
					consumerSecret);
			oAuthHelper
					.withErrorHandler(new OAuthHelper.ErrorHandler() {

						@Override
						public void onError(OAuthHelper helper, int responseCode) {
							handler.post(onError);
						}
					})
					.withToken(requestsToken)
					.withTokenSecret(requestsTokenSecret)
					.withUrlParameter("id", originalMessageId)
					.openConnection()
					.handleResponseCodeBytOnlySuccess()
					.handleJSONData(new OAuthHelper.DataHandler<JSONObject>() {

						@Override
						public boolean stopAfterDataHandled(
								OAuthHelper helper, JSONObject data) {

							// Any parsed JSON response counts as success; its content is not
							// inspected.
							handler.post(onSuccess);

							return false;
						}
					}).closeConnection();

		}
	}

	private class VerifyCredentialsRunnable extends SuccessErrorRunnable {

		public VerifyCredentialsRunnable(Runnable onSuccess, Runnable onError) {
			super(onSuccess, onError);
		}

		public void run() {

			// A GET signed with the access pair that asks for the e-mail and skips the status;
			// like retweet, it checks only that JSON came back.
			oAuthHelper = new OAuthHelper(
					url(RequestUrls.TWITTER_VERIFY_CREDENTIALS_URL), "GET",
					consumerKey, consumerSecret);
			oAuthHelper
					.withErrorHandler(new OAuthHelper.ErrorHandler() {

						@Override
						public void onError(OAuthHelper helper, int responseCode) {
							handler.post(onError);
						}
					})
					.withToken(requestsToken)
					.withTokenSecret(requestsTokenSecret)
					.withUrlParameter("skip_status", "true")
					.withUrlParameter("include_entities", "false")
					.withUrlParameter("include_email", "true")
					.openConnection()
					.handleResponseCodeBytOnlySuccess()
					.handleJSONData(new OAuthHelper.DataHandler<JSONObject>() {

						@Override
						public boolean stopAfterDataHandled(
								OAuthHelper helper, JSONObject data) {

							handler.post(onSuccess);

							return false;
						}
					}).closeConnection();

		}
	}

	public static class RequestUrls {

		public static final String CALLBACK_URL = "http://oauth-callback.example";
		public static final String OAUTH_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
		public static final String OAUTH_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
		public static final String TWITTER_POST_URL = "https://api.twitter.com/1.1/statuses/update.json";
		public static final String TWITTER_REPOST_URL_START = "https://api.twitter.com/1.1/statuses/retweet/";
		public static final String AUTHENTICATE_URL = "https://api.twitter.com/oauth/authenticate";
		public static final String TWITTER_VERIFY_CREDENTIALS_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";
	}
}
