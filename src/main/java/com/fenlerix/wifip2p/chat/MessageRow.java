package com.fenlerix.wifip2p.chat;

import com.fenlerix.wifip2p.Constants;
import com.fenlerix.wifip2p.JSONUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message: who sent it, the text and when. It travels to the peer as JSON and is kept on
 * file with the conversation.
 */
public class MessageRow implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mSender;
	public String mMsg;
	public String mTime;

	public MessageRow(String sender, String msg, String time) {
		mSender = sender;
		mMsg = msg;
		mTime = time;
	}

	public static JSONObject getAsJSONObject(MessageRow row) {
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put(Constants.MSG_SENDER, row.mSender);
			jsonobj.put(Constants.MSG_CONTENT, row.mMsg);
			jsonobj.put(Constants.MSG_TIME, row.mTime);
		} catch (JSONException e) {
		}
		return jsonobj;
	}

	/**
	 * The row back from the JSON that getAsJSONObject made; any other text becomes a row holding
	 * that text.
	 */
	public static MessageRow parseMessageRow(String jsonstring) {
		JSONObject jsonobj = JSONUtils.getJsonObject(jsonstring);
		if (jsonobj == null || !jsonobj.has(Constants.MSG_CONTENT)) {
			return new MessageRow("", jsonstring, "");
		}
		return new MessageRow(jsonobj.optString(Constants.MSG_SENDER),
				jsonobj.optString(Constants.MSG_CONTENT), jsonobj.optString(Constants.MSG_TIME));
	}
}
