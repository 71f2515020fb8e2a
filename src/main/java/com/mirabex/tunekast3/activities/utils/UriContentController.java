package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.logging.LogFactory;

/**
 * Resolves a url into the screen or app that handles it: tel: dials, sms:/smsto: composes a
 * message, http(s) opens the configured web activity with the url under its extra key, and other
 * schemes are handed to any app that views them. The setters return this, so one controller is
 * reconfigured and reused; clear() brings back the values given to the constructor.
 */
public class UriContentController {

	private final boolean defaultOpenUnknownUrls;
	private final boolean defaultAutoCompleteToHttpAndOpen;
	private final boolean defaultJustResolveUrl;
	private final Class<? extends Activity> defaultWebActivity;
	private final String defaultUrlExtraKey;
	private final String defaultTitleExtraKey;
	private final String defaultTitleValue;

	private boolean openUnknownUrls;
	private boolean autoCompleteToHttpAndOpen;
	private boolean justResolveUrl;
	private Class<? extends Activity> webActivity;
	private String urlExtraKey;
	private String titleExtraKey;
	private String titleValue;
	private boolean resolveHttp = true;
	private boolean forceUsePhone;
	private boolean forceUseSms;

	private String resolvedUrl;

	public UriContentController(boolean openUnknownUrls, boolean autoCompleteToHttpAndOpen, boolean justResolveUrl,
			Class<? extends Activity> webActivity, String urlExtraKey, String titleExtraKey, String titleValue) {
		this.defaultOpenUnknownUrls = openUnknownUrls;
		this.defaultAutoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		this.defaultJustResolveUrl = justResolveUrl;
		this.defaultWebActivity = webActivity;
		this.defaultUrlExtraKey = urlExtraKey;
		this.defaultTitleExtraKey = titleExtraKey;
		this.defaultTitleValue = titleValue;
		clear();
	}

	public UriContentController clear() {
		openUnknownUrls = defaultOpenUnknownUrls;
		autoCompleteToHttpAndOpen = defaultAutoCompleteToHttpAndOpen;
		justResolveUrl = defaultJustResolveUrl;
		webActivity = defaultWebActivity;
		urlExtraKey = defaultUrlExtraKey;
		titleExtraKey = defaultTitleExtraKey;
		titleValue = defaultTitleValue;
		resolveHttp = true;
		forceUsePhone = false;
		forceUseSms = false;
		resolvedUrl = null;
		return this;
	}

	public UriContentController setOpenUnknownUrls(boolean openUnknownUrls) {
		this.openUnknownUrls = openUnknownUrls;
		return this;
	}

	public UriContentController setAutoCompleteToHttpAndOpen(boolean autoCompleteToHttpAndOpen) {
		this.autoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		return this;
	}

	public UriContentController justReslobeUrl(boolean justResolveUrl) {
		this.justResolveUrl = justResolveUrl;
		return this;
	}

	public UriContentController fourceUsePhone(boolean forceUsePhone) {
		this.forceUsePhone = forceUsePhone;
		return this;
	}

	public UriContentController fourceUseSms(boolean forceUseSms) {
		this.forceUseSms = forceUseSms;
		return this;
	}

	/**
	 * With false, http(s) urls are left unresolved, so the caller can open them itself.
	 */
	public UriContentController resloverHttp(boolean resolveHttp) {
		this.resolveHttp = resolveHttp;
		return this;
	}

	/**
	 * The web activity gets the url only, no title.
	 */
	public UriContentController webActiviy(Class<? extends Activity> webActivity, String urlExtraKey) {
		return setWebActiviy(webActivity, urlExtraKey, null, null);
	}

	public UriContentController setWebActiviy(Class<? extends Activity> webActivity, String urlExtraKey,
			String titleExtraKey, String titleValue) {
		this.webActivity = webActivity;
		this.urlExtraKey = urlExtraKey;
		this.titleExtraKey = titleExtraKey;
		this.titleValue = titleValue;
		return this;
	}

	/**
	 * The url of the last successful resolve, with its scheme, e.g. "smsto:5551234".
	 */
	public String getReslovedUrl() {
		return resolvedUrl;
	}

	/**
	 * Returns true when the url was resolved and, unless only resolving was asked, its screen or app
	 * was started.
	 */
	public boolean resloverUrl(String url, Activity activity) {
		resolvedUrl = null;
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		url = url.trim();
		String scheme = Uri.parse(url).getScheme();
		scheme = scheme == null ? "" : scheme.toLowerCase();

		if (forceUsePhone && !"tel".equals(scheme)) {
			url = "tel:" + url;
			scheme = "tel";
		} else if (forceUseSms && !"sms".equals(scheme) && !"smsto".equals(scheme)) {
			url = "smsto:" + url;
			scheme = "smsto";
		}

		if (scheme.length() == 0 && autoCompleteToHttpAndOpen) {
			url = "http://" + url;
			scheme = "http";
		}

		Intent intent;
		if ("tel".equals(scheme)) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		} else if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		} else if ("http".equals(scheme) || "https".equals(scheme)) {
			if (!resolveHttp || webActivity == null) {
				return false;
			}
			resolvedUrl = url;
			if (!justResolveUrl) {
				intent = new Intent();
				intent.setClass(activity, webActivity);
				intent.setPackage(activity.getPackageName());
				intent.putExtra(urlExtraKey, url);
				if (titleExtraKey != null) {
					intent.putExtra(titleExtraKey, titleValue);
				}
				MirabexAppUtils.openActivity(activity, webActivity, intent);
			}
			return true;
		} else if (openUnknownUrls && scheme.length() > 0) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else {
			LogFactory.get().i(UriContentController.class, "url is not resolved: " + url);
			return false;
		}

		resolvedUrl = url;
		if (justResolveUrl) {
			return true;
		}
		// Phone, sms and other apps are outside the app, so a device without one leaves the url
		// unresolved.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			LogFactory.get().i(UriContentController.class, "no app for url: " + url);
			resolvedUrl = null;
			return false;
		}
		activity.startActivity(intent);
		return true;
	}
}
