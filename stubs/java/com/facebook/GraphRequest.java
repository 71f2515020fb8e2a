/*
 * Stand-in for com.facebook.GraphRequest (Facebook Android SDK 4.x, not served by any registry;
 * a plain stand-in, no Facebook service is reached): a "me" request answers the signed-in local
 * user's id and, of the "fields" asked for, name, first_name, last_name and email; a post request
 * to the feed of the user or of the stand-in's one group (STATION_GROUP_ID, the station's listener
 * group: config.properties fbStationGroupId) adds the object to an in-memory feed under its path and
 * answers its new id; a post to another object answers an error, as does a request without a token.
 * Answers come on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	/** The stand-in's one group: the station's listener group. */
	public static final String STATION_GROUP_ID = "2015001";

	private static final Map<String, List<JSONObject>> feeds = new HashMap<String, List<JSONObject>>();

	private final AccessToken accessToken;
	private final String graphPath;
	private final JSONObject graphObject;
	private final Callback callback;
	private final GraphJSONObjectCallback jsonCallback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback,
			GraphJSONObjectCallback jsonCallback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.graphObject = graphObject;
		this.callback = callback;
		this.jsonCallback = jsonCallback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", null, null, callback);
	}

	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject,
			Callback callback) {
		return new GraphRequest(accessToken, graphPath, graphObject, callback, null);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					answer = accessToken == null ? error("An active access token must be used") : answer();
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				GraphResponse response = new GraphResponse(answer.toString());
				if (jsonCallback != null) {
					jsonCallback.onCompleted(answer, response);
				} else if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private JSONObject answer() throws JSONException {
		if (graphObject == null) {
			return me();
		}
		String object = graphPath.replaceAll("^/+", "").split("/")[0];
		if (!STATION_GROUP_ID.equals(object) && !"me".equals(object) && !object.equals(accessToken.getUserId())) {
			return error("Unsupported post request. Object with ID '" + object + "' does not exist");
		}
		synchronized (feeds) {
			List<JSONObject> feed = feeds.get(graphPath);
			if (feed == null) {
				feed = new ArrayList<JSONObject>();
				feeds.put(graphPath, feed);
			}
			feed.add(graphObject);
			return new JSONObject().put("id", graphPath.replace("/", "") + "_" + feed.size());
		}
	}

	private JSONObject me() throws JSONException {
		JSONObject me = new JSONObject().put("id", accessToken.getUserId());
		String fields = parameters.getString("fields");
		String[] asked = fields == null || fields.length() == 0 ? new String[] {"name"} : fields.split(",");
		for (String field : asked) {
			String value = LoginManager.localUserField(field.trim());
			if (value != null) {
				me.put(field.trim(), value);
			}
		}
		return me;
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message));
	}
}
