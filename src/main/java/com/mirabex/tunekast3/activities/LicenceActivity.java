/*
 * Shows the terms HTML from the app assets in a web view and returns one result code for accept
 * and another for decline. Accept is enabled only when the scroll view reports that its end has
 * been reached. The cancel button and the system back key both return the decline code.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.views.ScrollViewWithScrollListener;

import roboguice.activity.RoboActivity;

public class LicenceActivity extends RoboActivity {

    private WebView webView;
    private Button acceptButton;
    private Button cancelButton;
    private ScrollViewWithScrollListener scrollView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licence_activity);

        // Reads the terms page from the assets folder as one string, which loadData below shows as
        // UTF-8 HTML.
        String licence = MirabexHttpUtils.loadStringFromFileInAssets(this, "terms.html");

        webView = (WebView) findViewById(R.id.licence_web_view);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadData(licence, "text/html; charset=utf-8", "utf-8");

        acceptButton = (Button) findViewById(R.id.licence_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Licence accepted
                setResult(206);
                finish();
            }
        });

        cancelButton = (Button) findViewById(R.id.licence_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Licence declined
                setResult(207);
                finish();
            }
        });

        scrollView = (ScrollViewWithScrollListener) findViewById(R.id.licence_scroll_view);
        // The only place in this activity that enables accept; it fires once the user has scrolled
        // to the bottom of the terms.
        scrollView.setOnEndReached(new Runnable() {
            @Override
            public void run() {
                acceptButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends the same code as the cancel button, so the caller cannot tell the two apart.
        setResult(207);
        finish();
    }

}
