/*
 * Adds three items to the testing block that let a tester choose a URL and view the HTTP request
 * and response headers it produces. The chosen URL is kept in the default SharedPreferences under
 * SHARED_URL_TO_LIST_HEADERS, and the Config property of that name is the fallback. The URL can be
 * typed in, or captured by arming interception: the next URL seen at the INTERCEPT_URL or
 * EPISODE_SET_URL point is then offered in a dialog and saved if accepted. Loading runs on a new
 * thread, and results reach the UI through the HandlerWrapper taken at TEST_BOCK_CREATE_ITEMS.
 * Dialogs attach to the activity captured at ON_CREATE, so both points must have arrived before
 * any item is used.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.verticalui.TestingBlock;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

public class ListHttpHeadersTest extends SimpleTester {

	/**
	 * Each ON_CREATE replaces this activity, so dialogs always attach to the most recently created
	 * one.
	 */
	private Activity activity;

	private Context context;

	/**
	 * This handler is set at TEST_BOCK_CREATE_ITEMS. interceptUrl posts to it without checking,
	 * while displayHeaders skips the result box when it is null.
	 */
	private HandlerWrapper handler;

	/**
	 * These flags are volatile because hooks may read them on other threads. Each is set 10
	 * seconds after its item is tapped, and both are cleared together when an intercepted URL is
	 * accepted.
	 */
	private volatile boolean interceptAudioRequests;

	private volatile boolean interceptHttpRequests;

	@Inject
	private Config config;

	public ListHttpHeadersTest(TestingHelper helper, Context context) {
		super(helper);
		// This fills the @Inject config field, which requestUrl reads when no URL has been saved.
		RoboGuice.injectMembers(context, this);
		this.context = context;
	}

	@Override
	public String getName() {
		return "ListHttpHeaders";
	}

	@Override
	public String getDescription() {
		return "DisplayAllHttpHeaders";
	}

	@Override
	public void executeTest(int testPoint, Object... args) {
		switch (testPoint) {

			case TestPoint.Application.TEST_MODULE_INITIALIZED:
				testingHelper.switchFeature(TestingHelper.FEATURE_TEST_BLOCK, true);
				break;

			case TestPoint.Activity.ON_CREATE:
				activity = (Activity) args[0];
				break;
		}

	}

	@Override
	public Object prepareTestData(int testPoint, Object model, Object... args) {
		// Defaulting to the model means every point except TEST_BOCK_CREATE_ITEMS hands its data
		// back unchanged. Interception only shows a dialog; it never alters the URL the app goes
		// on to use.
		Object result = model;
		switch (testPoint) {

			case TestPoint.TestMirabexHttpUtils.INTERCEPT_URL:
				// This takes the same lock as the arming runnables, so a flag is read either
				// before or after it is set, never partway through that block.
				synchronized (this) {
					if (interceptHttpRequests) {
						interceptUrl((String) model);
					}
				}
				break;

			case TestPoint.TestAudioServiceController.EPISODE_SET_URL:
				synchronized (this) {
					if (interceptAudioRequests) {
						interceptUrl(((AudioServiceController.EpisodeInfo) model).getEpisodeUrl());
					}
				}
				break;

			case TestPoint.TestMainActivity.TEST_BOCK_CREATE_ITEMS:
				// The model holds the index for the next item. Three items are added, but index is
				// incremented only twice and the return adds one, so an input of 4 returns 7,
				// which is three past the start.
				int index = (Integer) model;
				TestingBlock testingBlock = (TestingBlock) args[0];
				LinearLayout blockLayout = (LinearLayout) args[1];

				final HandlerWrapper handler = (HandlerWrapper) args[2];

				this.handler = handler;

				testingBlock.createTestingItem(blockLayout, "Test Url", new Runnable() {

					@Override
					public void run() {
						requestUrl();
					}
				});
				index++;

				final String intProperty = "Intercept Http requests 10 sec.";
				testingBlock.createTestingItem(blockLayout, intProperty, new Runnable() {

					@Override
					public void run() {
						// Arming happens 10 seconds after the tap, and the toast marks the moment;
						// URLs passing through the hook before then are not offered.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								CustomToast.showToast(context, "Start intercept http requests");
								synchronized (ListHttpHeadersTest.this) {
									interceptHttpRequests = true;
								}
							}
						}, 10000);
					}
				});
				index++;

				final String intAudioProperty = "Intercept Audio requests 10 sec.";
				testingBlock.createTestingItem(blockLayout, intAudioProperty, new Runnable() {

					@Override
					public void run() {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								CustomToast.showToast(context, "Start intercept Audio requests");
								synchronized (ListHttpHeadersTest.this) {
									interceptAudioRequests = true;
								}
							}
						}, 10000);
					}
				});
				result = index + 1;
				break;

		}
		return result;
	}

	/**
	 * Hooks may call this off the UI thread, so the dialog is posted to the handler. Answering yes
	 * stores the URL and disarms both kinds of interception. Answering no leaves interception
	 * armed, so the next URL is offered too.
	 */
	private void interceptUrl(final String url) {
		handler.post(new Runnable() {

			@Override
			public void run() {

				DialogUtils.showCancelableYesNoDialog(activity, "Use this url?", url, new Runnable() {

					@Override
					public void run() {
						SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
						shared.edit().putString("SHARED_URL_TO_LIST_HEADERS", url).commit();
						// Both flags are cleared whichever one was armed, so a single accepted URL
						// ends all interception.
						interceptAudioRequests = false;
						interceptHttpRequests = false;
					}
				}, new Runnable() {

					@Override
					public void run() {

					}
				});
			}
		});

	}

	/**
	 * The saved preference takes precedence over Config. With no URL from either, the edit dialog
	 * opens empty. Otherwise a confirm dialog loads that URL, and declining opens the edit dialog
	 * prefilled with it.
	 */
	private void requestUrl() {
		final String finalUrl;
		{
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			String url = shared.getString("SHARED_URL_TO_LIST_HEADERS", null);
			if (TextUtils.isEmpty(url)) {
				url = config.getProperty("SHARED_URL_TO_LIST_HEADERS");
			}
			finalUrl = url;
		}

		if (TextUtils.isEmpty(finalUrl)) {
			askUrl(finalUrl);
		} else {
			DialogUtils.showCancelableYesNoDialog(activity, "List headers for url?", finalUrl, new Runnable() {

				@Override
				public void run() {
					loadAndListHeaders(finalUrl);
				}
			}, new Runnable() {

				@Override
				public void run() {
					askUrl(finalUrl);
				}
			});
		}

	}

	private void askUrl(final String startUrl) {
		final String CANCEL = "Cancel";
		final String USE = "Save & Load";

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		alertDialogBuilder.setTitle("Enter or Edit Url");

		// Set up the input
		final EditText input = new EditText(activity);
		// URL text input
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		alertDialogBuilder.setView(input);

		input.setText(startUrl);

		alertDialogBuilder.setPositiveButton(USE, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int id) {

				// Empty input removes the stored URL, so the next requestUrl falls back to Config.
				// The empty string is still loaded; new URL("") throws MalformedURLException, and
				// the results then show the invalid-url message.
				final String url = input.getText().toString();

				SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
				if (TextUtils.isEmpty(url)) {
					shared.edit().remove("SHARED_URL_TO_LIST_HEADERS").commit();
				} else {
					shared.edit().putString("SHARED_URL_TO_LIST_HEADERS", url).commit();
				}

				loadAndListHeaders(url);

				dialog.cancel();
			}
		});

		alertDialogBuilder.setNegativeButton(CANCEL, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		});

		alertDialogBuilder.show();

	}

	private void loadAndListHeaders(String url) {
		ProgressDialog dialog = new ProgressDialog(activity);

		dialog.setTitle("Load data from url");
		dialog.setMessage(url);

		// ProgressDialog is a subclass of AlertDialog, which lets the loader receive it as its
		// progress dialog.
		final Loader loader = new UrlConnectionLoader(url, dialog);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the progress dialog, for example with the back key, cancels the
				// loader, so its results are dropped.
				loader.cancel();
			}
		});

		dialog.show();
		// The network work runs on a fresh thread, keeping the request off the UI thread.
		new Thread(loader).start();
	}

	/**
	 * cancel and run both synchronize on the loader, so exactly one of them dismisses the dialog.
	 * If cancel wins, the results are discarded. The request itself is not interrupted: getHeaders
	 * still runs to the end.
	 */
	private abstract class Loader implements Runnable {
		protected String url;

		protected AlertDialog progressDialog;

		protected boolean canceled;

		public Loader(String url, AlertDialog dialog) {
			this.url = url;
			this.progressDialog = dialog;
			canceled = false;
		}

		public void cancel() {
			synchronized (this) {
				if (!canceled) {
					canceled = true;
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}

		}

		protected abstract String getHeaders();

		public void run() {

			// getHeaders runs outside the lock, so a cancel during a slow request is not blocked
			// by the network wait.
			String headers = getHeaders();

			synchronized (this) {
				if (!canceled) {

					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					displayHeaders(headers);
				}
			}

		}

		/**
		 * This runs on the loader thread: the headers are always logged, and the message box is
		 * posted to the handler because it must be built on the handler's thread.
		 */
		private void displayHeaders(final String headers) {
			LogFactory.get().i(ListHttpHeadersTest.class, headers);
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						DialogUtils.showMessageBox(activity, "Results: ", headers);
					}
				});
			}

		}
	}

	private class UrlConnectionLoader extends Loader {

		public UrlConnectionLoader(String url, AlertDialog dialog) {
			super(url, dialog);
		}

		/**
		 * This never throws; every failure is added to the returned text. For example, a file: URL
		 * yields a connection that is not an HttpURLConnection, and the catch of Throwable records
		 * the resulting ClassCastException.
		 */
		@Override
		protected String getHeaders() {
			StringBuilder builder = new StringBuilder();
			HttpURLConnection urlConnection = null;
			URL url = null;
			int code;
			try {
				url = new URL(this.url);
				try {
					urlConnection = (HttpURLConnection) url.openConnection();

					builder.append("List Request Headers:");
					// Request headers are listed before getResponseCode, which is the call that
					// sends the request.
					for (Map.Entry<String, List<String>> entry : urlConnection.getRequestProperties().entrySet()) {
						builder.append("\nheader: '").append(entry.getKey()).append("'\n");
						builder.append(" values: ").append("\n");
						for (String value : entry.getValue()) {
							builder.append(value).append('\n');
						}
					}

					builder.append("Execute\n");
					code = urlConnection.getResponseCode();
					builder.append("Result code: ").append(code).append('\n');
					builder.append("Content Encoding : ").append(urlConnection.getContentEncoding()).append('\n');
					builder.append("Response Message : ").append(urlConnection.getResponseMessage()).append('\n');
					builder.append("Content Length: ").append(urlConnection.getContentLength()).append('\n');
					builder.append("Content Type: ").append(urlConnection.getContentType()).append('\n');

					builder.append("List Response headers:");
					for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
						builder.append("\nheader: '").append(entry.getKey()).append("'\n");
						builder.append(" values: ").append("\n");
						for (String value : entry.getValue()) {
							builder.append(value).append('\n');
						}
					}

					builder.append("Disconnect\n");
					urlConnection.disconnect();
					builder.append("Success!\n");

				} catch (IOException ioex) {
					String errorTitle = "Connection IO Error";
					builder.append(errorTitle).append('\n').append(ioex.toString());
					LogFactory.get().e(ListHttpHeadersTest.class, errorTitle, ioex);
					// On an I/O failure the connection may already be open, so it is disconnected
					// here; on the success path it was disconnected above.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			} catch (MalformedURLException mex) {
				String errorTitle = "Fail to load, invalid url";
				builder.append(errorTitle).append('\n').append(mex.toString());
				LogFactory.get().e(ListHttpHeadersTest.class, errorTitle, mex);
			} catch (Throwable th) {
				String errorTitle = "Fail to load throwable error";
				builder.append(errorTitle).append('\n').append(th.toString());
				LogFactory.get().e(ListHttpHeadersTest.class, errorTitle, th);
			}

			return builder.toString();
		}

	}
}
