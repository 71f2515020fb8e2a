/*
 * Supplies the shared template for JSON models. parse turns a string into a JSONObject and calls
 * deserialize, which takes the prepared model or one from newModel and fills it through
 * doDeserialize. serialize takes the prepared JSONObject or a new one and fills it through
 * doSerialize. Subclasses override only these hooks; with the defaults, serialize returns an empty
 * object and parse returns null.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BaseModel;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Простой парсер-сериализатор моделей из/в Json
 * @param <M> Модель
 */
public class SimpleJsonParserSerializer<M> implements Parser<M>, Serializer<M, JSONObject> {

	@Override
	public JSONObject serialize(M model, JSONObject preparedData) {
		JSONObject jsonObject = null;
		if (model != null) {
			if (preparedData == null) {
				jsonObject = new JSONObject();
			} else {
				jsonObject = preparedData;
			}

			try {
				doSerialize(jsonObject, model);
			} catch (JSONException ex) {
				// On a write error the result is null, although a passed-in prepared object may
				// already hold some keys.
				jsonObject = null;

				LogFactory.get().e(getClass(), "Fail to serialize : " + model, ex);
			}

			System.gc();
		}

		return jsonObject;
	}

	protected void doSerialize(JSONObject jsonObject, M model) throws JSONException {
		// Do nothing
	}

	/**
	 * Subclasses that fill models must return a new one here, otherwise deserialize without a
	 * prepared model hands null to doDeserialize.
	 */
	protected M newModel() {
		return null;
	}

	@Override
	public M deserialize(JSONObject json, M preparedModel) {
		M model = null;
		if (json != null) {
			if (preparedModel == null) {
				model = newModel();
			} else {
				model = preparedModel;
			}

			// Reached only with a non-null json; a null json returns null without touching the
			// prepared model.
			doDeserialize(model, json);

			System.gc();
		}

		return model;
	}

	protected void doDeserialize(M model, JSONObject json) {
		// Do nothing
	}

	@Override
	public M parse(String data) {
		M model = null;
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				model = deserialize(jsonObject, null);

				// The raw string and the load-complete flag are set only on this path. A model
				// from deserialize alone gets neither unless its doDeserialize sets them.
				if (model != null && model instanceof JsonStorable) {
					((JsonStorable) model).setJsonData(data);
					((JsonStorable) model).setLoadComplete(true);
				}
			} catch (JSONException e) {
				LogFactory.get().e(getClass(), "Parser error ", e);
			}
		} else {
			LogFactory.get().e(getClass(), "Parser error: Input data is empty!");
		}

		System.gc();
		return model;
	}

	/**
	 * Reads six keys built from the prefix; for example, ad_list_ gives ad_list_site_id through
	 * ad_list_poll. Missing keys are set to empty strings.
	 */
	protected void deserializeAdProperties(BaseModel.AdProperties adProperties, String prefix, JSONObject jsonObject) {
		adProperties.setAdSiteId(jsonObject.optString(prefix + "site_id", ""));
		adProperties.setAdPartnerId(jsonObject.optString(prefix + "partner_id", ""));
		adProperties.setAdParameters(jsonObject.optString(prefix + "parameters", ""));
		adProperties.setAdWidth(jsonObject.optString(prefix + "width", ""));
		adProperties.setAdHeight(jsonObject.optString(prefix + "height", ""));
		adProperties.setAdPollTime(jsonObject.optString(prefix + "poll", ""));
	}

	protected void serializeAdProperties(BaseModel.AdProperties adProperties, String prefix, JSONObject jsonObject) throws JSONException {
		jsonObject.put(prefix + "site_id", adProperties.getAdSiteId());
		jsonObject.put(prefix + "partner_id", adProperties.getAdPartnerId());
		jsonObject.put(prefix + "parameters", adProperties.getAdParameters());
		// The first three keys are always put, but width, height and poll time are written only
		// when non-empty. Reading back restores the omitted ones as empty strings.
		if (!TextUtils.isEmpty(adProperties.getAdWidth())) {
			jsonObject.put(prefix + "width", adProperties.getAdWidth());
		}
		if (!TextUtils.isEmpty(adProperties.getAdHeight())) {
			jsonObject.put(prefix + "height", adProperties.getAdHeight());
		}
		if (!TextUtils.isEmpty(adProperties.getAdPollTime())) {
			jsonObject.put(prefix + "poll", adProperties.getAdPollTime());
		}
	}
}
