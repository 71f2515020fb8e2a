/*
 * Runs an inline form for first name, last name, email and telephone, shown and hidden by changing
 * view visibility inside a given parent rather than opening a separate window. The expected order
 * is the constructor, then initialize() once to inflate, wire listeners, prefill and hide, then
 * showDialog and hideDialog as needed. Send copies the fields into userInfo and posts onOkPressed
 * to the parent's message queue. Cancel and back presses post onCaneled. The send button is
 * enabled only while the three text fields are non-empty and the email matches the platform email
 * pattern. The isDialogShown flag makes repeated show or hide calls no-ops.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.UserInfo;

import java.util.regex.Matcher;

public class UserInfoDialogController {

    private View dialogView;
    private EditText fieldFirstName;
    private EditText fieldLastName;
    private EditText fieldEmail;
    private EditText fieldTelephone;
    private Button sendButton;
    private Button cancelButton;

    private boolean isDialogShown;
    private Context context;
    private ViewGroup dialogParentView;
    private Runnable onOkPressed;
    private Runnable onCaneled;
    private String okButtonLabel;
    private UserInfo userInfo;

    public UserInfoDialogController(Context context, ViewGroup dialogParentView, Runnable onOkPressed, Runnable onCaneled, String okButtonLabel, UserInfo userInfo) {
        this.context = context;
        this.dialogParentView = dialogParentView;
        this.onOkPressed = onOkPressed;
        this.onCaneled = onCaneled;
        this.okButtonLabel = okButtonLabel;
        this.userInfo = userInfo;

        this.isDialogShown = false;
    }

    public void initialize() {

        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a non-null root attaches the layout to dialogParentView and returns that
        // root. So dialogView is dialogParentView itself, and the visibility changes below act on
        // the parent.
        dialogView = inflater.inflate(R.layout.user_name_and_enail_dialog, dialogParentView);

        fieldFirstName = (EditText) dialogView.findViewById(R.id.auth_first_name_field);
        fieldLastName = (EditText) dialogView.findViewById(R.id.auth_last_name_field);
        fieldEmail = (EditText) dialogView.findViewById(R.id.auth_email_field);
        fieldTelephone = (EditText) dialogView.findViewById(R.id.auth_telephone_field);
        sendButton = (Button) dialogView
                .findViewById(R.id.auth_button_send);
        sendButton.setText(this.okButtonLabel);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Form values are written into userInfo before the posted callback runs, so
                // onOkPressed sees them. A null userInfo is replaced by a new one.
                if (userInfo == null) {
                    userInfo = new UserInfo();
                }
                getDataFromDialog(userInfo);

                // post runs the callback later on the parent's thread, after this handler has
                // returned and the form is hidden.
                dialogParentView.post(onOkPressed);
                hideKeyboard();
                hideDialog();
            }
        });
        cancelButton = (Button) dialogView
                .findViewById(R.id.auth_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel posts its callback without copying any field values into userInfo.
                dialogParentView.post(onCaneled);
                hideDialog();
            }
        });

        // One watcher is shared by all four fields, so any edit re-checks the whole form.
        TextWatcher inputListener = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isOnButtonEnabled()) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        fieldFirstName.addTextChangedListener(inputListener);
        fieldLastName.addTextChangedListener(inputListener);
        fieldEmail.addTextChangedListener(inputListener);
        fieldTelephone.addTextChangedListener(inputListener);

        // Prefilling uses setText, which notifies the watcher just attached, so the send button's
        // state follows the loaded values.
        updateViewByUserInfo();

        // The form starts hidden, and showDialog must be called to display it.
        dialogView.setVisibility(View.GONE);

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) dialogView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
    }

    private void updateViewByUserInfo() {
        if (userInfo != null) {
            fieldFirstName.setText(userInfo.getFirstName());
            fieldLastName.setText(userInfo.getLastName());
            fieldEmail.setText(userInfo.getEmail());
            fieldTelephone.setText(userInfo.getTelephone());
        } else {
            fieldFirstName.setText("");
            fieldLastName.setText("");
            fieldEmail.setText("");
            fieldTelephone.setText("");
        }
    }


    /**
     * Null or empty input returns false before the regex. Otherwise the whole sequence must match
     * Patterns.EMAIL_ADDRESS, not just a part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(target);
            return matcher.matches();
        }
    }

    /**
     * Names and telephone only need to be non-empty, so a lone space passes. Only the email gets a
     * format check.
     */
    private boolean isOnButtonEnabled() {
        return !TextUtils.isEmpty(fieldFirstName.getText().toString())
                && !TextUtils.isEmpty(fieldLastName.getText().toString())
                && isValidEmail(fieldEmail.getText().toString())
                && !TextUtils.isEmpty(fieldTelephone.getText().toString());
    }

    private void getDataFromDialog(UserInfo storeTo) {
        storeTo.setFirstName(fieldFirstName.getText().toString());
        storeTo.setLastName(fieldLastName.getText().toString());
        storeTo.setEmail(fieldEmail.getText().toString());
        storeTo.setTelephone(fieldTelephone.getText().toString());

        // Marks the record as filled in from the form.
        storeTo.setLoadComplete(true);
    }

    /**
     * Each show reloads the fields from userInfo, so edits made before an earlier hide without
     * Send are replaced.
     */
    public void showDialog() {
        if (!isDialogShown) {
            updateViewByUserInfo();

            dialogView.setVisibility(View.VISIBLE);
            isDialogShown = true;
        }

    }

    public void hideDialog() {
        if (isDialogShown) {
            dialogView.setVisibility(View.GONE);

            isDialogShown = false;
        }
    }

    /**
     * A new userInfo reaches the fields only on the next showDialog, and a visible form is not
     * refreshed.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isDialogShown() {
        return isDialogShown;
    }


    /**
     * Returns true when the back press was consumed by closing the form, which also posts the
     * cancel callback. It returns false when the form was already hidden, leaving the press to the
     * caller.
     */
    public boolean processBackPressing() {
        if (isDialogShown) {
            hideDialog();
            dialogParentView.post(onCaneled);
            return true;
        } else {
            return false;
        }
    }
}
