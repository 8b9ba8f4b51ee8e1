package com.fenlerix.wifip2p;

import android.os.Bundle;

import com.fenlerix.util.Utils;
import com.fenlerix.wifip2p.file.Consts;
import com.fenlerix.wifip2p.file.FileReceiveThread;
import com.fenlerix.wifip2p.file.FileSendThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the two ends of a file transfer: the receiving phone's file server on an announce
 * (PROTOCOL_ASK_FILE_RECEIVE), the sending phone's socket copy on the receiver's answer
 * (PROTOCOL_ANS_FILE_RECEIVE).
 */
public class FileTransferManager {
	private static final String TAG = FileTransferManager.class.getName();

	private ConnectionService mService;

	public FileTransferManager(ConnectionService service) {
		mService = service;
	}

	// receiving phone: open the file server for the announced file, then tell the sender to go on
	public void requestFileReceive(JSONObject jsobj) {
		String fname = jsobj.optString("FName");
		long fsize = jsobj.optLong("FSize");
		Utils.Logs.d(TAG, "requestFileReceive: " + fname + ", " + fsize);

		FileReceiveThread receiver = new FileReceiveThread(mService.mApp);
		receiver.open(fname, fsize);
		receiver.start();

		JSONObject bundle = new JSONObject();
		try {
			bundle.put(Constants.MSG_EXTRA_JOB, Constants.PROTOCOL_ANS_FILE_RECEIVE);
			bundle.put("URI", jsobj.optString("URI"));
			bundle.put("FSize", fsize);
		} catch (JSONException e) {
		}
		mService.mApp.sendData(bundle);
	}

	// sending phone: the receiver at host is ready, copy the file to it
	public void acceptFileReceive(String host, JSONObject jsobj) {
		Utils.Logs.d(TAG, "acceptFileReceive: " + host + ", " + jsobj);
		Bundle extras = new Bundle();
		extras.putString(Consts.EXTRAS_FILE_PATH, jsobj.optString("URI"));
		extras.putLong(Consts.EXTRAS_FILE_SIZE, jsobj.optLong("FSize"));
		extras.putString(Consts.EXTRAS_FILE_HOST, host);
		extras.putInt(Consts.EXTRAS_FILE_PORT, Consts.FILE_PORT);
		new FileSendThread(mService.mApp, extras).start();
	}
}
