/*
 * Puts the web page in a layout that has back, forward and reload buttons. getLayoutId supplies
 * that layout to the parent's onCreate, which loads the url, and the buttons are wired afterwards.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.R;

/**
 * The web screen with back, forward and reload buttons under the page.
 */
public class WebControlsActivity extends WebContentActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.web_controls_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the layout yielded no WebView, since each click handler dereferences
        // it.
        if (webView == null) {
            return;
        }

        findViewById(R.id.web_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and forward check the history first, so at either end a tap does nothing.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        findViewById(R.id.web_forward_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        findViewById(R.id.web_reload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload always re-requests the current page, with no history check.
                webView.reload();
            }
        });
    }
}
