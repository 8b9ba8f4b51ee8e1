package com.fenlerix.wifip2p;

import org.json.JSONObject;

public class FileTransferManager {
	public FileTransferManager(ConnectionService service) {}
	public void requestFileReceive(JSONObject jsobj) {}
	public void acceptFileReceive(String host, JSONObject jsobj) {}
}
