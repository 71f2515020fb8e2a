package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.test.TestPoint;
import com.axhive.logging.LogFactory;

/**
 * Shows the page of extra "content_url" in a WebView under the title of extra "content_title".
 * The other web screens (WebInfo, WebControls, FullScreenWeb, NielsenSetup, Weather) are this
 * screen with their own layout.
 */
public class WebContentActivity extends BaseActivity {

    protected WebView webView;

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }

    protected int getLayoutId() {
        return R.layout.web_content_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // The full-screen layout has no header.
        if (findViewById(R.id.header_title_textview) != null) {
            setTitleText(getIntent().getStringExtra("content_title"));
        }
        if (findViewById(R.id.header_back_button) != null) {
            setupBackButton();
        }

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen, not in the browser.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("content_url");
        if (TextUtils.isEmpty(url)) {
            LogFactory.get().e(WebContentActivity.class, "No content url, close " + getClass().getSimpleName());
            finish();
            return;
        }
        testingHelper.test(TestPoint.TestWebActivity.WEB_VIEW_BEFORE_LOAD_URL, this, url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the page history first.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
