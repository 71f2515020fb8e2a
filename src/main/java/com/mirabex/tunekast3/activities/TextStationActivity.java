/*
 * Sends the trimmed message, and the optional e-mail address, to extra contentUrl through
 * sendText, with the send button disabled while the request runs. A non-null reply toasts success
 * and finishes the screen. A null reply, an error or a timeout goes to showError, which enables
 * the button again so the user can retry.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;

import java.net.SocketTimeoutException;

/**
 * Sends a text message (and an optional e-mail address to answer to) to the station through the
 * url of extra contentUrl.
 */
public class TextStationActivity extends BaseActivity {

    private EditText messageEdit;
    private EditText emailEdit;
    private Button sendButton;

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
        setContentView(R.layout.text_station_activity);

        setupHeader(getIntent().getStringExtra("nxt_scrn_title"));
        ((TextView) findViewById(R.id.text_station_name)).setText(getIntent().getStringExtra("stationName"));

        messageEdit = (EditText) findViewById(R.id.text_station_message);
        emailEdit = (EditText) findViewById(R.id.text_station_email);
        sendButton = (Button) findViewById(R.id.text_station_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String message = messageEdit.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            CustomToast.showToast(this, R.string.screens_text_station_empty);
            return;
        }
        // An empty e-mail field is passed to sendText as null, not as an empty string.
        String email = emailEdit.getText().toString().trim();

        // Disabled before the request so repeated taps can't send the same message twice. Only
        // showError enables it again; success closes the screen instead.
        sendButton.setEnabled(false);
        mirabexHttpUtils.sendText(getIntent().getStringExtra("contentUrl"), message, TextUtils.isEmpty(email) ? null : email,
                handlerWrapper, new DataCallback<TextStation>() {
                    @Override
                    public void onReady(TextStation data) {
                        // The reply may arrive after the screen closed, so the toast and finish
                        // are skipped then.
                        if (isClosed()) {
                            return;
                        }
                        if (data == null) {
                            showError(null);
                            return;
                        }
                        CustomToast.showToast(TextStationActivity.this, R.string.screens_text_station_sent);
                        finish();
                    }

                    @Override
                    public void onError(Exception e) {
                        showError(e);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        showError(e);
                    }
                });
    }

    private void showError(Exception e) {
        LogFactory.get().e(TextStationActivity.class, "fail to send text to the station", e);
        if (!isClosed()) {
            // The button is enabled again only while the screen is open; the error is logged in
            // either case.
            sendButton.setEnabled(true);
            CustomToast.showToast(this, R.string.connection_error);
        }
    }
}
