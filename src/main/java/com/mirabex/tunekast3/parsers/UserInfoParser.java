/*
 * Reads and writes a user's contact details (first and last name, email, telephone) as a flat JSON
 * object. The same four keys are used both ways, so what doSerialize writes, doDeserialize reads
 * back.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the contact details are kept; the tag belongs to one message.
 */
public class UserInfoParser extends SimpleJsonParserSerializer<UserInfo> {

    @Override
    protected UserInfo newModel() {
        return new UserInfo();
    }

    /**
     * Nothing stored yet gives empty details, for the form to fill in.
     */
    @Override
    public UserInfo parse(String data) {
        // TextUtils.isEmpty is true for null and for "", so both give a new UserInfo from newModel
        // without any parsing.
        return TextUtils.isEmpty(data) ? newModel() : super.parse(data);
    }

    @Override
    protected void doDeserialize(UserInfo userInfo, JSONObject jsonObject) {
        // Missing keys become empty strings, so a partly stored record still fills the form.
        userInfo.setFirstName(jsonObject.optString("first_name", ""));
        userInfo.setLastName(jsonObject.optString("last_name", ""));
        userInfo.setEmail(jsonObject.optString("email", ""));
        userInfo.setTelephone(jsonObject.optString("telephone", ""));
    }

    @Override
    protected void doSerialize(JSONObject jsonObject, UserInfo userInfo) throws JSONException {
        jsonObject.put("first_name", userInfo.getFirstName());
        jsonObject.put("last_name", userInfo.getLastName());
        jsonObject.put("email", userInfo.getEmail());
        jsonObject.put("telephone", userInfo.getTelephone());
    }
}
