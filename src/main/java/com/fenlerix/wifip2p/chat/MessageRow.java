package com.fenlerix.wifip2p.chat;

import org.json.JSONObject;

import java.io.Serializable;

public class MessageRow implements Serializable {
	public String mSender;
	public String mMsg;
	public String mTime;
	public static JSONObject getAsJSONObject(MessageRow row) { return null; }
	public static MessageRow parseMessageRow(String s) { return new MessageRow(); }
}
