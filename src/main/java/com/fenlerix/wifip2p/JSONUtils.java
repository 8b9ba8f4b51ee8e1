package com.fenlerix.wifip2p;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the messages that go over the link.
 */
public class JSONUtils {

	/**
	 * The JSONObject the text holds, or null when the text is not one.
	 */
	public static JSONObject getJsonObject(String jsonstring) {
		if (jsonstring == null) return null;
		try {
			return new JSONObject(jsonstring);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The newest max entries of the array (its last ones); the oldest are dropped.
	 */
	public static JSONArray truncateJSONArray(JSONArray array, int max) {
		JSONArray newest = new JSONArray();
		for (int i = Math.max(0, array.length() - max); i < array.length(); i++) {
			newest.put(array.opt(i));
		}
		return newest;
	}
}
