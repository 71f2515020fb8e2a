/*
 * Reads and writes registration settings as JSON: parse checks the string and delegates to
 * deserialize, while serialize writes only the parts that are set. The introduction URL travels
 * under the privacy_url key in both directions. Fields are exchanged as a plain array of their
 * values.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.RegistrationData;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDataParser implements Parser<RegistrationData>, Serializer<RegistrationData, JSONObject> {

	@Override
	public RegistrationData parse(String data) {
		RegistrationData registrationData = null;
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				// A null prepared model makes deserialize create a new one. Empty input or a JSON
				// error leaves the result null.
				registrationData = deserialize(jsonObject, null);
			} catch (JSONException e) {
				LogFactory.get().e(getClass(), "Parser error ", e);
			}
		} else {
			LogFactory.get().e(getClass(), "Parser error: Input data is empty!");
		}

		System.gc();
		return registrationData;
	}

	@Override
	public JSONObject serialize(RegistrationData registrationData, JSONObject preparedData) {
		JSONObject jsonObject = null;
		if (registrationData != null) {
			if (preparedData == null) {
				jsonObject = new JSONObject();
			} else {
				jsonObject = preparedData;
			}
			try{
				// Empty text and an empty URL are left out, and deserialize reads them back as
				// empty strings.
				if (!TextUtils.isEmpty(registrationData.getIntroductionText())) {
					jsonObject.put("introduction_text", registrationData.getIntroductionText());
				}
				if (!TextUtils.isEmpty(registrationData.getIntroductionUrl())) {
					jsonObject.put("privacy_url", registrationData.getIntroductionUrl());
				}

				// With no fields the array key is omitted, which deserialize treats the same as an
				// empty array.
				if (registrationData.getFields().size() > 0) {
					JSONArray jsonArray = new JSONArray();
					for (RegistrationData.RegistrationField field : registrationData.getFields()) {
						jsonArray.put(field.getValue());
					}
					jsonObject.put("fields_array", jsonArray);
				}

			} catch (JSONException ex) {
				// Returns null even when a prepared object was passed in and may already be partly
				// written.
				jsonObject = null;

				LogFactory.get().e(getClass(), "Fail to serialize : " + registrationData, ex);
			}
		}
		return jsonObject;
	}

	@Override
	public RegistrationData deserialize(JSONObject json, RegistrationData preparedModel) {
		RegistrationData registrationData = null;
		if (json != null) {
			if (preparedModel == null) {
				registrationData = new RegistrationData();
			} else {
				registrationData = preparedModel;
			}

			// optString without a fallback yields an empty string for a missing key.
			registrationData.setIntroductionText(json.optString("introduction_text"));
			registrationData.setIntroductionUrl(json.optString("privacy_url"));

			JSONArray jsonArray = json.optJSONArray("fields_array");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each value is appended, so a prepared model that already has fields keeps
					// them and gains these after them.
					registrationData.add(jsonArray.optString(i));
				}
			}
		}
		return registrationData;
	}
}
