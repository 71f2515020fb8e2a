package phone;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's web renderer (Chromium's WebView), which Robolectric lacks: its WebView
 * records loadUrl and does nothing more. A plain renderer in its place: a URL a WebView loads is
 * fetched over HTTP, the WebViewClient hears onPageStarted/onPageFinished (onReceivedError when the
 * page cannot be reached), and the page is kept as its address, its text (tags stripped), its form
 * fields, buttons and links, which the phone lists and lets the user fill and tap. A redirect's
 * Location, a tapped link or a GET form goes to shouldOverrideUrlLoading first and loads only when
 * that returns false and the client did not call stopLoading. With JavaScript enabled, a
 * javascript: URL may set fields and click elements by id (document.getElementById(..).value=..,
 * .click()); no other script runs. No cookies, images or style. Loaded HTML (loadData,
 * loadDataWithBaseURL) is kept as a page at its base URL (about:blank without one), its view sized
 * to its text. As the device's renderer does once a WebView starts it, the app may then use
 * CookieSyncManager.getInstance.
 */
final class WebRenderer {

	private static final int MAX_REDIRECTS = 10;
	private static final int LINE = 100;
	private static final Pattern TAG = Pattern.compile("<!--.*?-->|<![^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");
	private static final Pattern BLOCK = Pattern.compile("p|div|br|h[1-6]|li|ul|ol|tr|table|form|label|title|section|article|header|footer|blockquote|pre|hr|dt|dd");
	private static final Pattern SCRIPT_STEP = Pattern.compile(
			"document\\.getElementById\\(\\s*['\"]([^'\"]*)['\"]\\s*\\)\\s*\\.\\s*(?:value\\s*=\\s*'([^']*)'|value\\s*=\\s*\"([^\"]*)\"|(click)\\s*\\(\\s*\\))");

	/** A form control: a field the user types into, or a button (submit) the user taps. */
	private static final class Control {
		String type;
		String name;
		String id;
		String value;
		String text;
		Form form;

		boolean isButton() {
			return type.equals("submit") || type.equals("image");
		}

		boolean isField() {
			return !isButton() && !type.equals("hidden") && !type.equals("button") && !type.equals("reset")
					&& !type.equals("checkbox") && !type.equals("radio") && !type.equals("file");
		}
	}

	private static final class Form {
		String action;
		String method;
		final List<Control> controls = new ArrayList<>();
	}

	/** One shown page: its address, and its parts in document order (text lines, controls, links). */
	private static final class Page {
		String url;
		String title = "";
		final List<Object> parts = new ArrayList<>();
	}

	private static final class Link {
		String text;
		String href;
	}

	/** What the renderer knows of one WebView. */
	private static final class State {
		Page page;
		String requested;
		Object loadData;
		Object loadDataWithBaseUrl;
		int moves;
		boolean watched;
		boolean stopped;
	}

	private final Map<WebView, State> states = new WeakHashMap<>();
	private boolean started;

	/** Loads what the app asked each WebView on the screen to load since the last look. */
	void load(List<View> roots) {
		List<WebView> views = webViews(roots, false);
		if (!started && !views.isEmpty()) {
			// the device's renderer, once a WebView starts it, lets the app use the cookie sync manager
			started = true;
			CookieSyncManager.createInstance(views.get(0).getContext());
		}
		for (WebView view : views) {
			ShadowWebView shadow = shadowOf(view);
			State state = state(view);
			// loaded HTML shows as a page too, at its base URL, its view sized to its text
			if (shadow.getLastLoadData() != state.loadData) {
				state.loadData = shadow.getLastLoadData();
				state.page = loaded(view, shadow.getLastLoadData().data, null);
			}
			if (shadow.getLastLoadDataWithBaseURL() != state.loadDataWithBaseUrl) {
				state.loadDataWithBaseUrl = shadow.getLastLoadDataWithBaseURL();
				state.page = loaded(view, shadow.getLastLoadDataWithBaseURL().data, shadow.getLastLoadDataWithBaseURL().baseUrl);
			}
			String requested = shadow.getLastLoadedUrl();
			if (requested != null && requested != state.requested) {
				state.requested = requested;
				if (requested.startsWith("javascript:")) {
					if (view.getSettings().getJavaScriptEnabled()) {
						runScript(view, state, Uri.decode(requested.substring("javascript:".length())));
					}
				} else {
					open(view, state, "GET", requested, null, false);
				}
			}
			if (shadow.getGoBackInvocations() + shadow.getGoForwardInvocations() != state.moves) {
				state.moves = shadow.getGoBackInvocations() + shadow.getGoForwardInvocations();
				if (view.getUrl() != null) {
					open(view, state, "GET", view.getUrl(), null, true);
				}
			}
		}
	}

	/** type: fills the field of that name on a shown page; false when no shown page has one. */
	boolean type(List<View> roots, String name, String text) {
		for (WebView view : webViews(roots, true)) {
			Page page = state(view).page;
			for (Object part : page == null ? Collections.emptyList() : page.parts) {
				if (part instanceof Control && ((Control) part).isField() && name.equals(((Control) part).name)) {
					((Control) part).value = text;
					return true;
				}
			}
		}
		return false;
	}

	/** tap: submits with the button of that text, or follows the link of that text, on a shown page. */
	boolean tap(List<View> roots, String text) {
		for (WebView view : webViews(roots, true)) {
			Page page = state(view).page;
			for (Object part : page == null ? Collections.emptyList() : page.parts) {
				if (part instanceof Control && ((Control) part).isButton() && text.equals(((Control) part).text)) {
					submit(view, (Control) part);
					return true;
				}
				if (part instanceof Link && text.equals(((Link) part).text)) {
					follow(view, resolve(page.url, ((Link) part).href));
					return true;
				}
			}
		}
		return false;
	}

	/** Lists a shown WebView's page: its address and title, then its text, fields, buttons and links. */
	void print(View view, String id) {
		if (!(view instanceof WebView) || !view.isShown() || state((WebView) view).page == null) {
			return;
		}
		Page page = state((WebView) view).page;
		System.out.println("  " + (id == null ? "-" : id) + ": page " + page.url + (page.title.isEmpty() ? "" : " (" + page.title + ")"));
		for (Object part : page.parts) {
			if (part instanceof String) {
				String text = (String) part;
				while (text.length() > LINE) {
					int cut = text.lastIndexOf(' ', LINE);
					cut = cut <= 0 ? LINE : cut;
					System.out.println("    " + text.substring(0, cut));
					text = text.substring(cut).trim();
				}
				System.out.println("    " + text);
			} else if (part instanceof Link) {
				System.out.println("    link [" + ((Link) part).text + "]");
			} else if (((Control) part).isButton()) {
				System.out.println("    button [" + ((Control) part).text + "]");
			} else if (((Control) part).isField()) {
				Control field = (Control) part;
				String value = field.type.equals("password") ? field.value.replaceAll(".", "*") : field.value;
				System.out.println("    field " + field.name + " (" + field.type + "): " + value);
			}
		}
	}

	private State state(WebView view) {
		State state = states.get(view);
		if (state == null) {
			state = new State();
			states.put(view, state);
		}
		return state;
	}

	private void collect(View view, List<WebView> views, boolean shownOnly) {
		if (shownOnly && !view.isShown()) {
			return;
		}
		if (view instanceof WebView) {
			views.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views, shownOnly);
			}
		}
	}

	private List<WebView> webViews(List<View> roots, boolean shownOnly) {
		List<WebView> views = new ArrayList<>();
		for (View root : roots) {
			collect(root, views, shownOnly);
		}
		return views;
	}

	/** A link or a GET form: the client may take the URL (shouldOverrideUrlLoading) before the page loads it. */
	private void follow(WebView view, String url) {
		if (url.startsWith("javascript:")) {
			if (view.getSettings().getJavaScriptEnabled()) {
				runScript(view, state(view), Uri.decode(url.substring("javascript:".length())));
			}
		} else if (!overridden(view, state(view), url, false)) {
			open(view, state(view), "GET", url, null, false);
		}
	}

	private void submit(WebView view, Control button) {
		Form form = button.form;
		Page page = state(view).page;
		if (form == null) {
			return;
		}
		StringBuilder query = new StringBuilder();
		for (Control control : form.controls) {
			boolean sent = control.name != null && !control.name.isEmpty()
					&& (control == button || (!control.isButton() && (control.isField() || control.type.equals("hidden"))));
			if (sent) {
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(control.name, StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(control.value, StandardCharsets.UTF_8));
			}
		}
		String action = resolve(page.url, form.action == null || form.action.isEmpty() ? page.url : form.action);
		if ("post".equals(form.method)) {
			open(view, state(view), "POST", action, query.toString(), false);
		} else {
			int hash = action.indexOf('#');
			action = hash < 0 ? action : action.substring(0, hash);
			int mark = action.indexOf('?');
			follow(view, (mark < 0 ? action : action.substring(0, mark)) + "?" + query);
		}
	}

	/** Asks the client whether it takes the URL; a client that calls stopLoading meanwhile ends the load too. */
	private boolean overridden(WebView view, State state, String url, boolean redirect) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		if (client == null) {
			return false;
		}
		watchStopLoading(view, state);
		state.stopped = false;
		boolean taken = client.shouldOverrideUrlLoading(view, request(url, redirect));
		return taken || state.stopped;
	}

	/** Robolectric's WebView hands stopLoading to an empty provider: note the call on the way. */
	private void watchStopLoading(WebView view, State state) {
		if (state.watched) {
			return;
		}
		state.watched = true;
		Object provider = ReflectionHelpers.getField(view, "mProvider");
		Object watching = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
				(proxy, method, args) -> {
					if (method.getName().equals("stopLoading")) {
						state.stopped = true;
					}
					return method.invoke(provider, args);
				});
		ReflectionHelpers.setField(view, "mProvider", watching);
	}

	private static WebResourceRequest request(String url, boolean redirect) {
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return true;
			}

			@Override
			public boolean isRedirect() {
				return redirect;
			}

			@Override
			public boolean hasGesture() {
				return !redirect;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return Collections.emptyMap();
			}
		};
	}

	/** Fetches the page (following redirects the client lets through) and shows it, telling the client as a device does; a page reached by back or forward is already in the history. */
	private void open(WebView view, State state, String method, String url, String body, boolean fromHistory) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		for (int hops = 0; ; hops++) {
			if (client != null) {
				client.onPageStarted(view, url, null);
			}
			Page page = new Page();
			page.url = url;
			String location = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod(method);
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15; phone stand-in) AppleWebKit/537.36 Mobile");
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				int status = connection.getResponseCode();
				location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
				InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
				String type = String.valueOf(connection.getContentType());
				String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				connection.disconnect();
				if (type.startsWith("text/html") || type.equals("null")) {
					parse(page, html);
				} else if (type.startsWith("text/")) {
					page.parts.add(html.trim());
				} else {
					page.parts.add("[" + type + ", " + html.length() + " bytes]");
				}
			} catch (IOException e) {
				if (client != null) {
					client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
				}
				page.title = "Web page not available";
				page.parts.add("The web page at " + url + " could not be loaded: " + e);
			}
			if (location != null && hops < MAX_REDIRECTS) {
				String next = resolve(url, location);
				if (overridden(view, state, next, true)) {
					return;
				}
				method = "GET";
				body = null;
				url = next;
				continue;
			}
			state.page = page;
			if (!fromHistory) {
				shadowOf(view).pushEntryToHistory(url);
			}
			if (client != null) {
				client.onPageFinished(view, url);
			}
			return;
		}
	}

	/**
	 * Robolectric's WebView measures 0 by 0: the view holding one that shows loaded HTML gets at
	 * least the height that the page's text takes across the screen (about 8 by 20 dp a
	 * character), so that it scrolls as on a device.
	 */
	private static Page loaded(WebView view, String html, String baseUrl) {
		Page page = new Page();
		page.url = baseUrl == null ? "about:blank" : baseUrl;
		parse(page, html);
		if (view.getParent() instanceof View && ((View) view.getParent()).getMinimumHeight() == 0) {
			StringBuilder text = new StringBuilder(page.title);
			for (Object part : page.parts) {
				text.append(' ').append(part instanceof String ? (String) part : part instanceof Link ? ((Link) part).text : "");
			}
			float density = view.getResources().getDisplayMetrics().density;
			int width = view.getResources().getDisplayMetrics().widthPixels;
			int lines = text.length() / Math.max(1, (int) (width / (8 * density))) + 1;
			((View) view.getParent()).setMinimumHeight((int) (lines * 20 * density));
		}
		return page;
	}

	private static String resolve(String base, String href) {
		try {
			return new URL(new URL(base), href).toString();
		} catch (IOException e) {
			return href;
		}
	}

	/** Reads the page into its text lines, forms with their controls, and links, in document order. */
	private static void parse(Page page, String html) {
		StringBuilder text = new StringBuilder();
		Form form = null;
		Control textOwner = null;
		Link link = null;
		String skipUntil = null;
		Matcher tag = TAG.matcher(html);
		int at = 0;
		while (true) {
			boolean found = tag.find();
			String between = html.substring(at, found ? tag.start() : html.length());
			at = found ? tag.end() : html.length();
			if (skipUntil == null) {
				String words = decode(between).replaceAll("\\s+", " ");
				if (textOwner != null) {
					textOwner.text += words;
				} else if (link != null) {
					link.text += words;
				} else {
					text.append(words);
				}
			} else if ("title".equals(skipUntil)) {
				page.title += decode(between).replaceAll("\\s+", " ").trim();
			}
			if (!found) {
				break;
			}
			if (tag.group(2) == null) {
				continue; // a comment
			}
			boolean end = !tag.group(1).isEmpty();
			String name = tag.group(2).toLowerCase(Locale.ROOT);
			if (skipUntil != null) {
				if (end && name.equals(skipUntil)) {
					skipUntil = null;
				}
				continue;
			}
			Map<String, String> attributes = attributes(tag.group(3));
			if (!end && (name.equals("script") || name.equals("style") || name.equals("title"))) {
				skipUntil = name;
			} else if (BLOCK.matcher(name).matches()) {
				flush(page, text);
			}
			if (name.equals("form")) {
				form = end ? null : new Form();
				if (form != null) {
					form.action = attributes.get("action");
					form.method = String.valueOf(attributes.get("method")).toLowerCase(Locale.ROOT);
				}
			} else if (name.equals("a") && !end && attributes.containsKey("href")) {
				flush(page, text);
				link = new Link();
				link.href = attributes.get("href");
				link.text = "";
			} else if (name.equals("a") && end && link != null) {
				link.text = link.text.trim().isEmpty() ? link.href : link.text.trim();
				page.parts.add(link);
				link = null;
			} else if (!end && (name.equals("input") || name.equals("button"))) {
				flush(page, text);
				Control control = new Control();
				control.type = attributes.getOrDefault("type", name.equals("input") ? "text" : "submit").toLowerCase(Locale.ROOT);
				control.name = attributes.get("name");
				control.id = attributes.get("id");
				control.value = attributes.getOrDefault("value", "");
				control.text = control.isButton() && name.equals("input")
						? attributes.getOrDefault("value", "Submit") : "";
				control.form = form;
				if (form != null) {
					form.controls.add(control);
				}
				page.parts.add(control);
				if (name.equals("button")) {
					textOwner = control;
				}
			} else if (end && name.equals("button") && textOwner != null) {
				textOwner.text = textOwner.text.trim();
				textOwner = null;
			} else if (!end && name.equals("img") && attributes.containsKey("alt")) {
				text.append(' ').append(attributes.get("alt")).append(' ');
			}
		}
		flush(page, text);
	}

	private static void flush(Page page, StringBuilder text) {
		String line = text.toString().trim();
		if (!line.isEmpty()) {
			page.parts.add(line);
		}
		text.setLength(0);
	}

	private static Map<String, String> attributes(String source) {
		Map<String, String> attributes = new LinkedHashMap<>();
		Matcher m = ATTRIBUTE.matcher(source);
		while (m.find()) {
			String value = m.group(2) == null ? "" : m.group(2);
			if (value.startsWith("\"") || value.startsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			attributes.put(m.group(1).toLowerCase(Locale.ROOT), decode(value));
		}
		return attributes;
	}

	private static String decode(String text) {
		if (text.indexOf('&') < 0) {
			return text;
		}
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String entity = m.group(1);
			String character = entity.startsWith("#x") ? new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)))
					: entity.startsWith("#") ? new String(Character.toChars(Integer.parseInt(entity.substring(1))))
					: entity.equals("amp") ? "&" : entity.equals("lt") ? "<" : entity.equals("gt") ? ">"
					: entity.equals("quot") ? "\"" : entity.equals("apos") ? "'" : " ";
			m.appendReplacement(out, Matcher.quoteReplacement(character));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** The part of JavaScript that a sign-in page's helper scripts use: set a field's value, click an element, by id. */
	private void runScript(WebView view, State state, String script) {
		Page page = state.page;
		if (page == null) {
			return;
		}
		Matcher step = SCRIPT_STEP.matcher(script);
		while (step.find()) {
			for (Object part : page.parts) {
				if (part instanceof Control && step.group(1).equals(((Control) part).id)) {
					Control control = (Control) part;
					if (step.group(4) != null) {
						if (control.isButton()) {
							submit(view, control);
							return; // a new page replaces this one and its script
						}
					} else {
						control.value = step.group(2) != null ? step.group(2) : step.group(3);
					}
					break;
				}
			}
		}
	}
}
