/*
 * Fills the message field from the extra and, on send, hands the trimmed text to
 * TwitterHelper.tweet along with tweetInterface. Through tweetInterface the helper drives the
 * screen: the loading view, the sign-in web view, a station login web view, and the final error or
 * success. onError and onSuccess post their work to handlerWrapper, whatever thread calls them;
 * the other display callbacks change views directly, without posting. Back steps through the
 * sign-in web view's history before leaving the screen.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.social.TwitterHelper;
import com.axhive.utils.CustomToast;

/**
 * Tweets the message of extra ShareController.TRACK_NAME_PARAMETER, which the user may edit,
 * through TwitterHelper. The helper shows Twitter's sign-in page in this screen's web view when
 * no user token is stored yet.
 */
public class TwitterActivity extends BaseActivity {

    private EditText messageEdit;
    private Button sendButton;
    private View loadingView;
    private WebView webView;
    private WebView stationLoginWebView;

    /**
     * Created in onCreate with this activity and reused for every send tap.
     */
    private TwitterHelper twitterHelper;

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_activity);

        setupHeader(R.string.screens_twitter_title);

        messageEdit = (EditText) findViewById(R.id.twitter_message);
        sendButton = (Button) findViewById(R.id.twitter_send);
        loadingView = findViewById(R.id.twitter_loading);
        webView = (WebView) findViewById(R.id.twitter_web_view);
        stationLoginWebView = (WebView) findViewById(R.id.twitter_station_login_web_view);

        // A missing extra leaves the field empty, since setText(null) shows no text.
        messageEdit.setText(getIntent().getStringExtra(ShareController.TRACK_NAME_PARAMETER));

        twitterHelper = new TwitterHelper(this);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageEdit.getText().toString().trim();
                // A message that is empty after trimming only toasts; the helper is not called.
                if (TextUtils.isEmpty(message)) {
                    CustomToast.showToast(TwitterActivity.this, R.string.screens_text_station_empty);
                } else {
                    twitterHelper.tweet(message, tweetInterface);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes back within the web view only while it is shown and has history; otherwise the
        // screen handles back as usual.
        if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The steps of the tweet, told by TwitterHelper; errors and success may come from its worker
     * thread.
     */
    private TwitterHelper.TweetInterface tweetInterface = new TwitterHelper.TweetInterface() {
        @Override
        public HandlerWrapper getHandler() {
            // The helper gets this screen's handler to post its own work on.
            return handlerWrapper;
        }

        @Override
        public void onStart() {
            showLoading(true);
        }

        @Override
        public void displayLoading(boolean show) {
            showLoading(show);
        }

        @Override
        public void onError(final String error) {
            // Posted because the helper may report errors from its worker thread, where views must
            // not be touched.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    // An error hides the loading view and the sign-in view, and showLoading(false)
                    // enables send again for a retry.
                    showLoading(false);
                    showWebView(false);
                    CustomToast.showToast(TwitterActivity.this, error);
                }
            });
        }

        @Override
        public void displayWebView(boolean show) {
            showWebView(show);
        }

        @Override
        public WebView getWebView() {
            return webView;
        }

        @Override
        public WebView getStationLoginWebView() {
            return stationLoginWebView;
        }

        @Override
        public void displayStationLoginWebView(boolean show) {
            // Switched directly rather than through showWebView, so it is independent of the
            // sign-in web view.
            stationLoginWebView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onSuccess(final String success) {
            // Posted like onError; the toast is shown before finish closes the screen.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    CustomToast.showToast(TwitterActivity.this, success);
                    finish();
                }
            });
        }
    };

    private void showLoading(boolean show) {
        // While loading, send stays disabled, so a second tweet can't start during the first.
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        sendButton.setEnabled(!show);
    }

    private void showWebView(boolean show) {
        webView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
