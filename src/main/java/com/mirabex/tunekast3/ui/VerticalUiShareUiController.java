/*
 * Runs a share from a share cell to Twitter or Facebook, using the activity's auth layout and web
 * view for any login page. A share begins through tweet or fbPostToWall, which record the cell.
 * onStart marks the controller busy, shows the cell's loading state and registers it on the
 * back-pressed stack. onSuccess or onError clears that state, hides the web view and unregisters
 * the controller. setActivity must run before setupView, and both must run before any share, since
 * setupView looks up the views and builds the Twitter helper from the activity.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.utils.social.TwitterHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.mirabex.tunekast3.verticalui.VerticalViewShareCell;
import com.mirabex.tunekast3.verticalui.VerticalViewShareWithFacebookCell;
import com.mirabex.tunekast3.verticalui.VerticalViewShareWithTwitterCell;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

public class VerticalUiShareUiController extends UiController implements TwitterHelper.TweetInterface {
	@Inject
	private FacebookHelper facebookHelper;
	@Inject
	private VerticalUiController verticalUiController;

	private TwitterHelper twitterHelper;

	private BaseAdActivity activity;
	private ViewGroup webViewLayout;
	private WebView webView;
	
	/**
	 * The cell whose share is in progress; null when idle, and reset to null by onSuccess and
	 * onError.
	 */
	private VerticalViewShareCell currentShareCell;
	
	/**
	 * True from onStart until onSuccess or onError; while it is true, tweet does nothing.
	 */
	private boolean inWork = false;

	@Override
	public int handleBackPressed(Activity activity) {
		// Returns 0 when no share is in progress; otherwise 2 if the cell cancelled its share and
		// 3 if it did not.
		int result = 0;
		if(currentShareCell != null) {
			if(currentShareCell.tryToCancel())
				result = 2;
			else
				result = 3;
		}
		return result;
	}

	public void setActivity(BaseAdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void setupView() {
		// Needs setActivity to have run first, otherwise activity is null here.
		webViewLayout = (ViewGroup) activity.findViewById(R.id.main_auth_layout);
		webView = (WebView) activity.findViewById(R.id.main_auth_web_view);
		twitterHelper = new TwitterHelper(activity);
	}

	@Override
	public void onStart() {
		inWork = true;
		if(currentShareCell != null)
			currentShareCell.showLoading(true);
		// Registering lets handleBackPressed see back presses during the share; onSuccess and
		// onError remove the controller again.
		activity.getUiManager().addControllerToBackPressedStack(activity, this);
	}

	@Override
	public WebView getWebView() {
		return webView;
	}

	@Override
	public WebView getStationLoginWebView() {
		// Both web view getters return the same view, so login pages and other pages share it.
		return webView;
	}

	@Override
	public HandlerWrapper getHandler() {
		return activity.getHandlerWrapper();
	}

	@Override
	public int getCategory() {
		return 90;
	}

	@Override
	public void displayLoading(boolean show) {
		if(currentShareCell != null)
			currentShareCell.showLoading(show);
	}

	@Override
	public void displayWebView(boolean show) {
		webViewLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		// The cast assumes the web view's parent is a RelativeLayout. The size goes back to full
		// because displayStationLoginWebView may have shrunk it to 0 by 0.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
		layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		webView.setLayoutParams(layoutParams);
		webView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onError(String message) {
		// Shows the message in a dialog titled "Error", then ends the busy state like onSuccess,
		// except that the cell's share is not cleared.
		LogFactory.get().e(activity.getClass(), "Fail to share with twitter : " + message);
		DialogUtils.showMessageBox(activity, "Error", message);
		inWork = false;
		displayLoading(false);
		displayWebView(false);
		currentShareCell = null;
		activity.getUiManager().removeControllerFromBackPressedStack(activity, this);
	}

	@Override
	public void onSuccess(String message) {
		LogFactory.get().i(activity.getClass(), "Share message with twitter - success. " + message);
		// clearShare runs only on success, so after onError the cell keeps its content.
		if(currentShareCell != null)
			currentShareCell.clearShare();
		inWork = false;
		displayLoading(false);
		displayWebView(false);
		currentShareCell = null;
		activity.getUiManager().removeControllerFromBackPressedStack(activity, this);
	}

	@Override
	public void displayStationLoginWebView(boolean show) {
		if(show) {
			displayLoading(true);
			// keep the web view attached but invisible while the login page loads
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
			layoutParams.height = 0;
			layoutParams.width = 0;
			webView.setLayoutParams(layoutParams);
			webView.setVisibility(View.VISIBLE);
		} else {
			// Hides the view first, then restores the full size that was set to 0 by 0 while
			// loading; the loading indicator is not turned off here.
			webView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
			layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			webView.setLayoutParams(layoutParams);
		}
	}

	public void tweet(VerticalViewShareWithTwitterCell currentShareCell, String text) {
		// A tweet request made while a share is in progress is dropped, and the earlier cell stays
		// current.
		if(!inWork) {
			this.currentShareCell = currentShareCell;
			twitterHelper.tweet(text, this);
		}
	}

	public void fbPostToWall(VerticalViewShareWithFacebookCell currentShareCell, String text) {
		// This path starts the busy state itself through onStart before posting.
		this.currentShareCell = currentShareCell;
		onStart();
		facebookHelper.postToStationWall(activity, text, new RunnableWithParams<Boolean>() {
			@Override
			public void run() {
				// The callback's Boolean is not read; completion goes through onSuccess with an
				// empty message, which clears the cell and ends the busy state.
				VerticalUiShareUiController.this.onSuccess("");
			}
		});
	}

}
