/*
 * Holds the shared codes for the Wi-Fi Direct layer: the socket port, JSON field names, handler
 * message codes and the job codes carried in EXTRA_MSG. Job codes are grouped by thousands, and
 * the is* helpers test which group a code falls in.
 */
package com.fenlerix.wifip2p;

import android.os.Environment;

import java.io.File;

public final class Constants {
	
	public static final String PACKAGE_NAME = Constants.class.getPackage().getName();
	public static final String BASE_DIR = Environment.getExternalStorageDirectory() + File.separator + "janus";
	
	public static final int WFD_PORT = 4080;
	
	// message types
	public static final int MSG_NULL = 0;
	public static final int MSG_SIZE = 50;
	
	// message header
	public static final String MSG_CONTENT = "msg";
	/**
	 * JSON key whose integer value ConnectionService.onPullInData uses to route received text.
	 */
	public static final String MSG_EXTRA_JOB = "EXTRA_MSG";
	public static final String MSG_SENDER = "sender";
	public static final String MSG_TIME = "time";
	
	/**
	 * Handler codes fall in the 1000 block, away from the file, camera and game groups.
	 */
	public static final int FUNDAMENTAL_MSG = 1000;	// generated within program
	public static final int MSG_START_SERVER = FUNDAMENTAL_MSG + 1;
	public static final int MSG_START_CLIENT = FUNDAMENTAL_MSG + 2;
	public static final int MSG_CONNECT = FUNDAMENTAL_MSG + 3;
	public static final int MSG_DISCONNECT = FUNDAMENTAL_MSG + 4;
	public static final int MSG_PUSHOUT_DATA = FUNDAMENTAL_MSG + 5;
	public static final int MSG_NEW_CLIENT = FUNDAMENTAL_MSG + 6;
	public static final int MSG_FINISH_CONNECT = FUNDAMENTAL_MSG + 7;
	public static final int MSG_PULLIN_DATA = FUNDAMENTAL_MSG + 8;
	public static final int MSG_REGISTER_ACTIVITY = FUNDAMENTAL_MSG + 9;
	public static final int MSG_SELECT_ERROR = FUNDAMENTAL_MSG + 10;
	public static final int MSG_BROKEN_CONN = FUNDAMENTAL_MSG + 12;
	
	// data - broker messages...
	public static final int MSG_NOTIFY = 1900;	
	
	public static boolean isFileMessage(int mno) {
		boolean isfile = false;
		// Integer division keeps only the thousands: 2101 / 1000 = 2, times 1000 = 2000, so it is
		// a file code; -1 gives 0 and matches no group.
		if ( ((mno / FUNDAMENTAL_MSG) * FUNDAMENTAL_MSG) == PROTOCOL_FILE) {
			isfile = true;
		}
		return isfile;
	}
	
	public static boolean isCamsMessage(int mno) {
		boolean iscams = false;
		if ( ((mno / FUNDAMENTAL_MSG) * FUNDAMENTAL_MSG) == PROTOCOL_CAMS) {
			iscams = true;
		}
		return iscams;
	}
	
	public static boolean isGameMessage(int mno) {
		boolean isgame = false;
		if ( ((mno / FUNDAMENTAL_MSG) * FUNDAMENTAL_MSG) == PROTOCOL_GAME) {
			isgame = true;
		}
		return isgame;
	}
	
	//file transfer protocol
	public static final int PROTOCOL_FILE = 2000;
	public static final int PROTOCOL_ASK_FILE_RECEIVE = PROTOCOL_FILE + 101;
	public static final int PROTOCOL_ANS_FILE_RECEIVE = PROTOCOL_FILE + 102;
	
	//camshare protocol...
	public static final int PROTOCOL_CAMS = 3000;
	/**
	 * ConnectionService treats every other camera-group code as off.
	 */
	public static final int PROTOCOL_CAMS_TURNON = PROTOCOL_CAMS + 101;
	public static final int PROTOCOL_CAMS_TURNOFF = PROTOCOL_CAMS + 102;
	
	//game broker protocol...
	public static final int PROTOCOL_GAME = 4000;	
}
