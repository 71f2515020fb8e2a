/*
 * Posts a message to Twitter as the app's user and then retweets it from a second "station"
 * account, authorizing each account through a WebView OAuth sign-in when no token pair is stored
 * in default SharedPreferences. tweet() queues a TweetRunnable on a single-thread executor; it
 * chains into PostMessageRunnable, then RepostMessageRunnable, then RepostMessageDoRepostRunnable,
 * mostly by posting to the handler the caller supplies. A CustomWebViewClient watches each sign-in
 * page for the OAuth callback URL and, for the station account only, fills in the login form.
 * Every outcome is reported once through the caller's TweetInterface, as onError or onSuccess.
 */
package com.mirabex.tunekast3.utils.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.RoboGuice;

public class TwitterHelper {

	/**
	 * Callbacks and views supplied by the caller; its handler is where most steps after the first
	 * are posted, so the display methods are expected to run on that handler's thread.
	 */
	public static interface TweetInterface {

		public HandlerWrapper getHandler();

		public void onStart();

		public void displayLoading(boolean show);

		public void onError(String error);

		public void displayWebView(boolean show);

		public WebView getWebView();

		public WebView getStationLoginWebView();

		public void displayStationLoginWebView(boolean show);

		public void onSuccess(String success);

	}

	/**
	 * Preference keys for the two stored token pairs: the user's pair is read in TweetRunnable,
	 * the station's in RepostMessageRunnable, and a missing pair sends that account through the
	 * browser sign-in.
	 */
	public final static String SHARED_USER_TOKEN = "SHARED_USER_TWITTER_TOKEN";
	public final static String SHARED_USER_TOKEN_SECRET = "SHARED_USER_TWITTER_TOKEN_SECRET";

	public final static String SHARED_STATION_TOKEN = "SHARED_STATION_TWITTER_TOKEN";
	public final static String SHARED_STATION_TOKEN_SECRET = "SHARED_STATION_TWITTER_TOKEN_SECRET";

	/**
	 * Substrings that isLoginUrl looks for in a finished page's URL to decide whether to inject
	 * the station login script.
	 */
	public final static String TWITTER_LOGIN_URL_1 = "twitter.com/login"
			.toLowerCase();
	public final static String TWITTER_LOGIN_URL_2 = "api.twitter.com/oauth/authenticate"
			.toLowerCase();

	private Context context;
	/**
	 * One worker thread, so tweets queued by several tweet() calls run their first step one at a
	 * time; it is also handed to every TwitterRequests built here.
	 */
	private ExecutorService executor;

	@Inject
	private Config config;

	/**
	 * Member injection fills config, which TweetRunnable and RepostMessageRunnable read for app
	 * keys and station credentials.
	 */
	public TwitterHelper(Context context) {
		this.context = context;
		RoboGuice.injectMembers(context, this);
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Stops the executor from taking new work once this helper is collected; tasks already queued
	 * still run.
	 */
	@Override
	public void finalize() {
		executor.shutdown();
	}

	/**
	 * onStart runs at once on the caller's thread; the rest of the flow runs later, starting on
	 * the executor.
	 */
	public void tweet(String message, TweetInterface helper) {
		helper.onStart();
		TweetRunnable runnable = new TweetRunnable(message, helper);
		executor.execute(runnable);
	}

	/**
	 * Clears WebView cookies between sign-ins; on API 21+ removal is asynchronous, so the flush is
	 * done in the completion callback, while older APIs remove and sync at once.
	 */
	private void removeAllCookies() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// call sdk21 code for removing cookies

			CookieManager.getInstance().removeAllCookies(
					new ValueCallback<Boolean>() {
						@Override
						@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
						public void onReceiveValue(Boolean value) {
							CookieManager.getInstance().flush();
						}
					});

		} else {

			// call deprecated code for removing cookies
			CookieManager.getInstance().removeAllCookie();
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Only loads the URL; cookies are cleared separately in the success and failure runnables.
	 */
	private void removeAllCookiesAndLoadUrl(WebView webView, String url) {
		webView.loadUrl(url);
	}

	/**
	 * Called after getAccessToken succeeds, when the TwitterRequests instance holds the access
	 * pair; commit writes synchronously, so the next tweet finds the token and skips the browser.
	 */
	private void saveUserAccessToken(TwitterRequests twitterRequests) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String userAccessToken = twitterRequests.getRequestsToken();
		String userAccessTokenSecret = twitterRequests.getRequestsTokenSecret();

		preferences.edit().putString(SHARED_USER_TOKEN, userAccessToken)
				.putString(SHARED_USER_TOKEN_SECRET, userAccessTokenSecret)
				.commit();

	}

	/**
	 * Station counterpart of saveUserAccessToken, read back by RepostMessageRunnable.
	 */
	private void saveStationAccessToken(TwitterRequests twitterRequests) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String stationAccessToken = twitterRequests.getRequestsToken();
		String stationAccessTokenSecret = twitterRequests
				.getRequestsTokenSecret();

		preferences.edit().putString(SHARED_STATION_TOKEN, stationAccessToken)
				.putString(SHARED_STATION_TOKEN_SECRET, stationAccessTokenSecret)
				.commit();
	}

	/**
	 * Fields are assigned by the creating code after construction and before the client is
	 * attached, so every flag and runnable must be set before the page loads.
	 */
	private class CustomWebViewClient extends WebViewClient {
		boolean handleCallbackUrl = false;
		/**
		 * Shared by the callback and error paths, so whichever happens first wins and the other is
		 * ignored; an error after the callback was caught posts nothing.
		 */
		boolean callBackWasHandled = false;
		TwitterRequests twitterRequests;
		Runnable onSuccess;
		Runnable onFail;
		TweetInterface helper;

		/**
		 * Only the station flow turns this on; the user flow leaves the login form to the user.
		 */
		boolean handleLoginUrl = false;
		boolean loginUrlWasHandled = false;
		String userName;
		String password;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean overrideResult;

			// Intercepts the OAuth redirect once: the tokens are taken from the URL, loading stops
			// so the WebView never fetches the callback address, and onSuccess is posted.
			if ((!callBackWasHandled && handleCallbackUrl)
					&& twitterRequests.isCallbackUrl(url)) {
				twitterRequests.putOAuthFromCallbackUrl(url);
				view.stopLoading();
				callBackWasHandled = true;
				helper.getHandler().post(onSuccess);
				overrideResult = true;
			} else {
				overrideResult = super.shouldOverrideUrlLoading(view, url);
			}

			return overrideResult;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Injects the login script on the first finished login page only, so a page that
			// reloads after a failed login is not resubmitted.
			if (!loginUrlWasHandled && handleLoginUrl && isLoginUrl(url)) {
				loginUrlWasHandled = true;
				view.loadUrl(getLoginJScript());
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// A page of the sign-in that can't be loaded ends the flow through onFail, once, as
			// the callback URL ends it through onSuccess.
			if (!callBackWasHandled) {
				callBackWasHandled = true;
				helper.getHandler().post(onFail);
			}
		}

		/**
		 * Builds a javascript: URL that writes userName and password into the elements with ids
		 * username_or_email and password, then clicks the element with id allow.
		 */
		private String getLoginJScript() {
			String jScript = "javascript:( function() { "
					+ "document.getElementById('" + "username_or_email"
					+ "').value='" + userName + "'; "
					+ "document.getElementById('" + "password" + "').value='"
					+ password + "';" + "document.getElementById('" + "allow"
					+ "').click();" + "})()";

			return jScript;
		}

		/**
		 * Plain substring test against the URL as given, e.g. a URL containing
		 * api.twitter.com/oauth/authenticate matches the second constant.
		 */
		private boolean isLoginUrl(String url) {
			String lowUrl = url;

			return lowUrl.contains(TWITTER_LOGIN_URL_1)
					|| lowUrl.contains(TWITTER_LOGIN_URL_2);
		}

	}

	/**
	 * First step of a tweet, run on the executor: checks app keys, then either posts the message
	 * at once or first sends the user through browser sign-in.
	 */
	private class TweetRunnable implements Runnable {
		private String message;
		private TweetInterface helper;

		public TweetRunnable(String message, TweetInterface helper) {
			this.message = message;
			this.helper = helper;
		}

		@Override
		public void run() {

			// in sdk lollipop all cookie features are deprecated
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (CookieSyncManager.getInstance() == null) {
					CookieSyncManager.createInstance(context);
				}
				CookieSyncManager.getInstance().startSync();
			}

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			// A null default marks "never signed in"; TwitterRequests.hasAccessToken decides from
			// these values whether sign-in is needed.
			String userAccessToken = preferences.getString(SHARED_USER_TOKEN,
					null);
			String userAccessTokenSecret = preferences.getString(
					SHARED_USER_TOKEN_SECRET, null);

			final String appId = config.getProperty("twitterAppId");
			final String appSecret = config.getProperty("twitterAppSecret");

			// Without both app keys no request can be signed, so the flow ends with the
			// not-configured error posted to the handler.
			if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret)) {
				final TwitterRequests twitterRequests = new TwitterRequests(
						executor, appId, appSecret, helper.getHandler(), config);
				twitterRequests.setAccessTokens(userAccessToken,
						userAccessTokenSecret);

				if (!twitterRequests.hasAccessToken()) {
					// On a request token, shows the authenticate page in the caller's WebView; the
					// second runnable reports failure with the no-access-token error.
					twitterRequests.getRequestToken(new Runnable() {
						@Override
						public void run() {
							String url = twitterRequests.getAuthenticateUrl();

							CustomWebViewClient client = new CustomWebViewClient();
							client.helper = helper;
							client.handleCallbackUrl = true;
							client.twitterRequests = twitterRequests;
							// Runs after the callback URL is caught: cookies are cleared, the
							// WebView is hidden, and the request token is exchanged for an access
							// token, saved, and used to post.
							client.onSuccess = new Runnable() {
								@Override
								public void run() {
									removeAllCookies();
									
									helper.displayWebView(false);
									twitterRequests
											.getAccessToken(
													new Runnable() {
														@Override
														public void run() {
															saveUserAccessToken(twitterRequests);
															helper.displayWebView(false);
															helper.displayLoading(true);
															helper.getHandler()
																	.post(new PostMessageRunnable(
																			twitterRequests,
																			helper,
																			message,
																			appId,
																			appSecret));
														}
													},
													new Runnable() {
														@Override
														public void run() {
															removeAllCookies();
															LogFactory
																	.get()
																	.e(TwitterHelper.class,
																			"Fail to get access token");
															CookieSyncManager
																	.getInstance()
																	.stopSync();
															helper.onError(context
																	.getString(R.string.twitter_no_access_token));
														}
													});
								}
							};
							// Runs when a sign-in page fails to load; reports an error and clears
							// cookies so the next attempt starts signed out.
							client.onFail = new Runnable() {
								@Override
								public void run() {
									removeAllCookies();
									LogFactory
											.get()
											.e(TwitterHelper.class,
													"Fail to login in browser.");
									CookieSyncManager.getInstance()
											.stopSync();
									helper.onError("");
								}
							};

							helper.getWebView().setWebViewClient(client);
							// JavaScript alerts from the sign-in page are shown in the app's own
							// dialog as well as being passed to the default handling.
							helper.getWebView().setWebChromeClient(
									new WebChromeClient() {
										@Override
										public boolean onJsAlert(
												WebView view, String url,
												String message,
												JsResult result) {

											DialogUtils.showMessageBox(
													context, "Alert", message);

											return super.onJsAlert(view, url,
													message, result);
										}
									});

							// Swaps the loading indicator for the WebView before the authenticate
							// page starts loading.
							helper.displayLoading(false);
							helper.displayWebView(true);

							removeAllCookiesAndLoadUrl(helper.getWebView(), url);
						}
					}, new Runnable() {
						@Override
						public void run() {
							LogFactory.get().e(TwitterHelper.class,
									"Fail to get Request token.");

							CookieSyncManager.getInstance().stopSync();
							helper.onError(context
									.getString(R.string.twitter_no_access_token));
						}
					});
				} else {
					// A stored user token skips sign-in and posts the message right away.
					helper.getHandler().post(
							new PostMessageRunnable(twitterRequests, helper,
									message, appId, appSecret));
				}

				// Posted in both branches; the browser path turns loading off and on again itself.
				displayLoading(true);

			} else {
				LogFactory.get().e(TwitterHelper.class,
						"App id or App secret is empty!");
				// Missing app keys end the flow here; the error is posted to the handler because
				// this code runs on the executor.
				CookieSyncManager.getInstance().stopSync();
				helper.getHandler().post(new Runnable() {
					@Override
					public void run() {
						helper.onError(context.getString(R.string.twitter_not_configured));
					}
				});
			}
		}

		/**
		 * Wraps the caller's display method in a post because run() executes on the executor
		 * thread, not the handler's.
		 */
		public void displayLoading(final boolean show) {
			helper.getHandler().post(new Runnable() {
				@Override
				public void run() {
					helper.displayLoading(show);
				}
			});
		}

		public void displayWebView(final boolean show) {
			helper.getHandler().post(new Runnable() {
				@Override
				public void run() {
					helper.displayWebView(show);
				}
			});
		}

	}

	/**
	 * Posts the user's message with the already authorized TwitterRequests and, on a returned
	 * tweet id, moves on to the station retweet.
	 */
	private class PostMessageRunnable implements Runnable {

		private TwitterRequests twitterRequests;
		private String message;
		private TweetInterface helper;

		private String appId;
		private String appSecret;

		public PostMessageRunnable(TwitterRequests twitterRequests,
				TweetInterface helper, String message, String appId,
				String appSecret) {
			this.twitterRequests = twitterRequests;
			this.helper = helper;
			this.message = message;
			this.appId = appId;
			this.appSecret = appSecret;
		}

		@Override
		public void run() {
			twitterRequests.postMessage(message,

			new RunnableWithParams<String>() {

				@Override
				public void run() {
					String tweetId = getParam();

					// An empty id is treated like a failed post, since there is nothing to
					// retweet.
					if (TextUtils.isEmpty(tweetId)) {
						LogFactory
								.get()
								.e(TwitterHelper.class,
										"Tweet id is empty. Error? message:"
												+ message);

						CookieSyncManager.getInstance().stopSync();

						helper.onError(context
								.getString(R.string.twitter_fail_to_post));
					} else {
						helper.getHandler().post(
								new RepostMessageRunnable(tweetId, helper,
										appId, appSecret));
					}
				}
			},

			new Runnable() {

				@Override
				public void run() {
					LogFactory.get().e(TwitterHelper.class,
							"Fail to post message:" + message);
					CookieSyncManager.getInstance().stopSync();

					helper.onError(context
							.getString(R.string.twitter_fail_to_post));
				}
			});

		}
	}

	/**
	 * Prepares a station-account TwitterRequests with the same app keys, loading the station token
	 * pair, and signs the station in through its own WebView when that pair is missing.
	 */
	private class RepostMessageRunnable implements Runnable {

		private String originalMessageId;
		private TweetInterface helper;
		private String appId;
		private String appSecret;

		public RepostMessageRunnable(String originalMessageId,
				TweetInterface helper, String appId, String appSecret) {
			this.originalMessageId = originalMessageId;
			this.helper = helper;
			this.appId = appId;
			this.appSecret = appSecret;
		}

		@Override
		public void run() {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			String stationAccessToken = preferences.getString(
					SHARED_STATION_TOKEN, null);
			String stationAccessTokenSecret = preferences.getString(
					SHARED_STATION_TOKEN_SECRET, null);

			final TwitterRequests stationTwitterRequests = new TwitterRequests(
					executor, appId, appSecret, helper.getHandler(), config);
			stationTwitterRequests.setAccessTokens(stationAccessToken,
					stationAccessTokenSecret);

			if (!stationTwitterRequests.hasAccessToken()) {
				final String stationUserName = config
						.getProperty("twitterUserName");
				final String stationPassword = config
						.getProperty("twitterPassword");

				// Without a stored station token, configured station credentials are needed for
				// the automatic login; if either is empty the retweet is skipped.
				if (!TextUtils.isEmpty(stationUserName)
						&& !TextUtils.isEmpty(stationPassword)) {
					stationTwitterRequests.getRequestToken(

					new Runnable() {
						@Override
						public void run() {
							String url = stationTwitterRequests
									.getAuthenticateUrl();

							CustomWebViewClient client = new CustomWebViewClient();
							client.helper = helper;
							client.handleCallbackUrl = true;
							client.twitterRequests = stationTwitterRequests;
							// Unlike the user flow, the login form is filled and submitted by
							// script, so the station account signs in without typing.
							client.handleLoginUrl = true;
							client.userName = stationUserName;
							client.password = stationPassword;

							client.onSuccess = new Runnable() {
								@Override
								public void run() {
									removeAllCookies();
									helper.displayStationLoginWebView(false);
									stationTwitterRequests
											.getAccessToken(
													new Runnable() {
														@Override
														public void run() {
															saveStationAccessToken(stationTwitterRequests);

															helper.displayStationLoginWebView(false);
															helper.getHandler()
																	.post(new RepostMessageDoRepostRunnable(
																			originalMessageId,
																			helper,
																			stationTwitterRequests));
														}
													},
													new Runnable() {
														@Override
														public void run() {
															LogFactory
																	.get()
																	.e(TwitterHelper.class,
																			"Fail to get station access token");
															CookieSyncManager
																	.getInstance()
																	.stopSync();
															
															// The user's message is already posted at this
															// point, so a station failure still reports success.
															helper.onSuccess(context
																	.getString(R.string.twitter_send_success));
														}
													});
								}
							};
							client.onFail = new Runnable() {
								@Override
								public void run() {
									removeAllCookies();
									LogFactory
											.get()
											.e(TwitterHelper.class,
													"Fail to login station in browser.");
									CookieSyncManager.getInstance()
											.stopSync();
									helper.onSuccess(context
											.getString(R.string.twitter_send_success));
								}
							};

							helper.getStationLoginWebView()
									.setWebChromeClient(new WebChromeClient());
							// JavaScript must be enabled here, or the injected login script would
							// not run.
							helper.getStationLoginWebView().getSettings()
									.setJavaScriptEnabled(true);
							helper.getStationLoginWebView().setWebViewClient(
									client);

							helper.displayStationLoginWebView(true);

							removeAllCookiesAndLoadUrl(
									helper.getStationLoginWebView(), url);

						}
					}, new Runnable() {
						@Override
						public void run() {
							LogFactory.get().e(TwitterHelper.class,
									"Fail to get Request token.");

							CookieSyncManager.getInstance().stopSync();
							// A failed station request token is the only station-side failure
							// reported as an error.
							helper.onError(context
									.getString(R.string.twitter_no_access_token));
						}
					});

				} else {
					LogFactory
							.get()
							.e(TwitterHelper.class,
									"Fail to repost message, no station access token and user name or password is empty!");
					CookieSyncManager.getInstance().stopSync();
					// Skipping the retweet still reports success, as the user's message went out.
					helper.onSuccess(context
							.getString(R.string.twitter_send_success));
				}
			} else {
				// A stored station token skips sign-in and retweets at once.
				helper.getHandler().post(
						new RepostMessageDoRepostRunnable(originalMessageId,
								helper, stationTwitterRequests));
			}
		}
	}

	/**
	 * Last step: retweets the user's message from the station account and reports success whether
	 * or not the retweet works.
	 */
	private class RepostMessageDoRepostRunnable implements Runnable {

		private String originalMessageId;
		private TweetInterface helper;
		private TwitterRequests stationTwitterRequests;

		public RepostMessageDoRepostRunnable(String originalMessageId,
				TweetInterface helper, TwitterRequests stationTwitterRequests) {
			this.originalMessageId = originalMessageId;
			this.helper = helper;
			this.stationTwitterRequests = stationTwitterRequests;
		}

		@Override
		public void run() {
			stationTwitterRequests.retweet(originalMessageId,
					new RunnableWithParams<String>() {

						@Override
						public void run() {
							// Success is posted to the handler before stopping cookie sync and
							// telling the caller.
							helper.getHandler().post(new Runnable() {

								@Override
								public void run() {
									CookieSyncManager.getInstance().stopSync();
									
									helper.onSuccess(context
											.getString(R.string.twitter_send_success));
								}
							});
						}
					},

					new Runnable() {

						@Override
						public void run() {
							LogFactory.get().e(
									TwitterHelper.class,
									"Fail to repost messageId:"
											+ originalMessageId);

							CookieSyncManager.getInstance().stopSync();
							
							// A failed retweet is only logged; the caller still gets the success
							// message.
							helper.onSuccess(context
									.getString(R.string.twitter_send_success));
						}
					});
		}
	}
}
