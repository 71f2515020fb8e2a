package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;

/**
 * Sends a text message as SMS to the station's number (extra nxt_scrn_url, a number or an
 * sms:/smsto: url). Each part's result comes back to this screen and is passed on as the local
 * broadcast "sms_sent" with the parts count, on which MainActivity shows the result once.
 */
public class SmsStationActivity extends BaseActivity {

    /** Extra of "sms_sent": how many parts the message was sent in. */
    public static final String SMS_PARTS_COUNT = "SMS_PARTS_COUNT";
    /** Extra of "sms_sent": the result code of the part, Activity.RESULT_OK when sent. */
    public static final String SMS_RESULT_CODE = "SMS_RESULT_CODE";

    private static final String ACTION_PART_SENT = "com.mirabex.KZENFM.SMS_PART_SENT";

    private EditText messageEdit;

    /**
     * The system answers each part here, as a global broadcast; local receivers can not see it.
     * Registered once on the application, so the results of a message still arrive after this
     * screen closed.
     */
    private static boolean partSentReceiverRegistered;

    private static final BroadcastReceiver PART_SENT_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent sent = new Intent("sms_sent");
            sent.putExtra(SMS_PARTS_COUNT, intent.getIntExtra(SMS_PARTS_COUNT, 1));
            sent.putExtra(SMS_RESULT_CODE, getResultCode());
            LocalBroadcastManager.getInstance(context).sendBroadcast(sent);
        }
    };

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
        setContentView(R.layout.sms_station_activity);

        setupHeader(getIntent().getStringExtra("nxt_scrn_title"));
        messageEdit = (EditText) findViewById(R.id.sms_station_message);
        findViewById(R.id.sms_station_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean requested = preferences.getBoolean("SEND_SMS_PERMISSION_REQUESTED", false);
                permission(requested ? 1 : 0, Manifest.permission.SEND_SMS, getString(R.string.screens_permission_sms_title),
                        getString(R.string.screens_permission_sms_message), new RunnableWithParams<Integer>() {
                            @Override
                            public void run() {
                                preferences.edit().putBoolean("SEND_SMS_PERMISSION_REQUESTED", true).commit();
                                // 0 granted, 1 or 2 declined
                                if (getParam() == 0) {
                                    send();
                                }
                            }
                        });
            }
        });

        if (!partSentReceiverRegistered) {
            partSentReceiverRegistered = true;
            if (Build.VERSION.SDK_INT >= 33) {
                getApplicationContext().registerReceiver(PART_SENT_RECEIVER, new IntentFilter(ACTION_PART_SENT), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getApplicationContext().registerReceiver(PART_SENT_RECEIVER, new IntentFilter(ACTION_PART_SENT));
            }
        }
    }

    private void send() {
        String message = messageEdit.getText().toString().trim();
        String number = getIntent().getStringExtra("nxt_scrn_url");
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(number)) {
            CustomToast.showToast(this, R.string.screens_text_station_empty);
            return;
        }
        // "sms:123" and "smsto:123" name the number after the scheme.
        String scheme = Uri.parse(number).getScheme();
        if ("sms".equalsIgnoreCase(scheme) || "smsto".equalsIgnoreCase(scheme)) {
            number = Uri.parse(number).getSchemeSpecificPart();
        }

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        for (int i = 0; i < parts.size(); i++) {
            Intent partSent = new Intent(ACTION_PART_SENT);
            partSent.setPackage(getPackageName());
            partSent.putExtra(SMS_PARTS_COUNT, parts.size());
            sentIntents.add(PendingIntent.getBroadcast(this, i, partSent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
            LogFactory.get().i(SmsStationActivity.class, "sms sent to the station in " + parts.size() + " parts");
            finish();
        } catch (Exception e) {
            LogFactory.get().e(SmsStationActivity.class, "fail to send sms", e);
            CustomToast.showToast(this, R.string.sms_send_failed_message);
        }
    }
}
