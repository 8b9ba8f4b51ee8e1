package com.fenlerix.wifip2p;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {
	public static JSONObject getJsonObject(String s) { return null; }
	public static JSONArray truncateJSONArray(JSONArray a, int max) { return a; }
}
