/*
 * Shows three buffer sizes in edit fields. Each value comes from the default preferences, or from
 * its string-resource default when it was never saved. On save all three are checked, then written
 * back as strings in one commit before the screen closes. The notifications button opens
 * OneSignalTagsSetupActivity inside this app's package. Edits are kept only through the save
 * button; leaving any other way drops them.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.utils.CustomToast;

/**
 * The settings the app reads: the audio buffer sizes of the media service (bytes, kept as strings
 * in the default preferences, as StationLoaderHelper sets their defaults), and the push
 * notification topics, set in OneSignalTagsSetupActivity.
 */
public class SettingsActivity extends BaseActivity {

    private EditText totalBufferEdit;
    private EditText startPlayBufferEdit;
    private EditText resumeDownloadBufferEdit;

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
        setContentView(R.layout.settings_activity);

        setupHeader(R.string.screens_settings_title);

        totalBufferEdit = (EditText) findViewById(R.id.settings_total_buffer_size);
        startPlayBufferEdit = (EditText) findViewById(R.id.settings_buffer_start_play);
        resumeDownloadBufferEdit = (EditText) findViewById(R.id.settings_buffer_resume_download);
        // Both the preference keys and the defaults are string resources, so a value never saved
        // shows its default text.
        totalBufferEdit.setText(preferences.getString(getString(R.string.pref_total_buffer_size), getString(R.string.total_buffer_size_default)));
        startPlayBufferEdit.setText(preferences.getString(getString(R.string.pref_buffer_start_play), getString(R.string.buffer_start_play_default)));
        resumeDownloadBufferEdit.setText(preferences.getString(getString(R.string.pref_buffer_resume_download), getString(R.string.buffer_resume_download_default)));

        findViewById(R.id.settings_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBufferSizes();
            }
        });

        findViewById(R.id.settings_notifications_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, OneSignalTagsSetupActivity.class);
                intent.setPackage(getPackageName());
                MirabexAppUtils.openActivity(SettingsActivity.this, OneSignalTagsSetupActivity.class, intent);
            }
        });
    }

    /**
     * The media service reads the sizes as integers, so only whole positive numbers are kept.
     */
    private void saveBufferSizes() {
        // Trimmed so leading or trailing spaces don't fail the digits-only check.
        String total = totalBufferEdit.getText().toString().trim();
        String startPlay = startPlayBufferEdit.getText().toString().trim();
        String resumeDownload = resumeDownloadBufferEdit.getText().toString().trim();
        // All or nothing: one bad field rejects the whole save, and no preference is written.
        if (!isPositiveNumber(total) || !isPositiveNumber(startPlay) || !isPositiveNumber(resumeDownload)) {
            CustomToast.showToast(this, R.string.screens_settings_wrong_number);
            return;
        }
        // commit() writes synchronously, so the values are stored before the success toast and
        // finish.
        preferences.edit()
                .putString(getString(R.string.pref_total_buffer_size), total)
                .putString(getString(R.string.pref_buffer_start_play), startPlay)
                .putString(getString(R.string.pref_buffer_resume_download), resumeDownload)
                .commit();
        CustomToast.showToast(this, R.string.screens_settings_saved);
        finish();
    }

    /**
     * An empty string is rejected, and isDigitsOnly rejects signs, spaces and decimal points. At
     * most 9 digits keeps parseInt within int range (999,999,999 is below 2,147,483,647), and the
     * final > 0 rejects "0" and "000". For example, "65536" gives true, "1234567890" fails on
     * length and "-5" fails the digit check.
     */
    private static boolean isPositiveNumber(String value) {
        if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value) || value.length() > 9) {
            return false;
        }
        return Integer.parseInt(value) > 0;
    }
}
