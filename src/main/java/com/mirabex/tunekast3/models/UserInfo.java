/*
 * Holds the sender's contact details and the message tag as plain string fields. Its stored JSON
 * is built from those fields by UserInfoParser rather than kept from received text.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.parsers.UserInfoParser;

import org.json.JSONObject;

/**
 * The sender of an audio message: contact details typed in once and kept, plus the tag of the
 * message being sent.
 */
public class UserInfo extends BaseModel {

    private static final long serialVersionUID = -3154409526012953876L;

    private String firstName;
    private String lastName;
    private String email;
    private String telephone;
    private String tagType;
    private String tagTime;
    private String tag;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    public String getTagTime() {
        return tagTime;
    }

    public void setTagTime(String tagTime) {
        this.tagTime = tagTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    /**
     * The object is filled in the app, so its stored form is written from its fields.
     */
    @Override
    public String getJsonData(Context context) {
        // The object itself is passed to serialize with null as the second argument; a null result
        // gives a null stored form and no exception.
        JSONObject json = new UserInfoParser().serialize(this, null);
        return json != null ? json.toString() : null;
    }

    @Override
    public String toString() {
        // Leaves out the three tag fields, so objects that differ only in their tag print the
        // same, and the log shows the contact details alone.
        return "UserInfo{firstName='" + firstName + "', lastName='" + lastName + "', email='" + email + "', telephone='" + telephone + "'}";
    }
}
