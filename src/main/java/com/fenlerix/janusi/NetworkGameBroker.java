/*
 * Exchanges game messages with a remote peer as JSON objects. Each send method starts from a base
 * object that carries the game-protocol marker and this device's name, adds a "Job" code and that
 * job's fields, and passes it to the app's sendData. receiveMessage reads the Job code and hands
 * off to the app: start requests open a stone-choice dialog, start answers begin the online game
 * or show a denial, and moves are placed. Rows travel as "Y" and columns as "X". The broker keeps
 * no state beyond the app reference, through which every send and every received effect passes.
 */
package com.fenlerix.janusi;

import android.app.DialogFragment;
import android.graphics.Point;

import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.reversi.StoneChoiceFragment;
import com.fenlerix.util.Utils;
import com.fenlerix.wifip2p.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkGameBroker {
	MainApp mApp;
	public final String TAG = NetworkGameBroker.class.getName();
	
	public NetworkGameBroker(MainApp app) {
		mApp = app;
	}
	
	////////////////////////////
	//  RECEIVE
	public void receiveMessage(JSONObject bundle) {
		Utils.Logs.d(TAG, "receiveMessage: " + bundle.toString());
		
		// A missing key is swallowed and leaves an empty string, which matches no job constant, so
		// the message is ignored. If "DeviceName" is absent, the exception comes before "Job" is
		// read, so the whole message is dropped.
		String deviceName = "", jobName = "";
		try {
			deviceName = bundle.getString("DeviceName");
			jobName = bundle.getString("Job");
		} catch(JSONException e) {
		}
		
		if (REQ_START.equals(jobName)) {
			int status = 0;
			boolean isHideHint = false, isNoComputer = false;
			try {
				// These reads share one try, so a missing "Status" also skips the two flags.
				// Status then stays 0, which means a fresh game, and both flags stay false.
				status = bundle.getInt("Status");
				isHideHint = bundle.getBoolean("isHideHint");
				isNoComputer = bundle.getBoolean("isNoComputer");
			} catch(JSONException e) {
			}
			receiveReqGameStart(deviceName, status, isHideHint, isNoComputer);
		} else if (ANS_START.equals(jobName)) {
			boolean isJoinIn = false, isBlack = false;
			try {
				isJoinIn = bundle.getBoolean("isJoinIn");
				isBlack = bundle.getBoolean("isBlack");
			} catch(JSONException e) {
			}
			
			receiveAnsGameStart(deviceName, isJoinIn, isBlack);
		} else if (REQ_NEWPOS.equals(jobName)) {
			// This request carries no coordinates; it only tells the local player to move.
			mApp.receiveGameJobMessage(mApp.getString(R.string.your_move));
		} else if (REQ_REPOS.equals(jobName)) {
			String reason = "";
			int r = -1, c = -1;
			try {
				reason = bundle.getString("Reason");
				r = bundle.getInt("Y");
				c = bundle.getInt("X");
			} catch(JSONException e) {
			}
			
			// For example, reason "Invalid" at row 2, column 5 shows "Retry. Invalid (r2, c5)".
			// Missing coordinates appear as -1.
			mApp.receiveGameJobMessage("Retry. " + reason + " (r" + r + ", c" + c + ")");
		} else if (NTF_STOP.equals(jobName)) {
			receiveForceGameStop();
		} else if (ANS_NEWPOS.equals(jobName) || ANS_REPOS.equals(jobName)) {
			// A repositioned move, the answer to a retry request, is played as any new move.
			int r = -1, c = -1;
			try {
				r = bundle.getInt("Y");
				c = bundle.getInt("X");
			} catch(JSONException e) {
			}
			
			// Point takes x first, so the column becomes x and the row becomes y.
			mApp.setNewPos(new Point(c, r));
		}
	}
	
	private void receiveForceGameStop() {
		mApp.forceStopOnlineGame();
	}
	
	/**
	 * Status 1 (replay) and status 2 (another game) cast the base activity to ActivityGame and
	 * default to the player's current colour. Any other status defaults to black. Strings come
	 * from the base activity, but the dialog is shown on whichever activity is on top.
	 */
	private void receiveReqGameStart(String deviceName, int status, boolean isHideHint, boolean isNoComputer) {
		String title = mApp.mBaseActivity.getString(R.string.game_in);
		boolean isDefaultBlack = true;
		if (status == 1) {
			title = mApp.mBaseActivity.getString(R.string.game_replay);
			isDefaultBlack = ((ActivityGame)mApp.mBaseActivity).isBlackPlayer();
		} else if (status == 2) {
			title = mApp.mBaseActivity.getString(R.string.game_another);
			isDefaultBlack = ((ActivityGame)mApp.mBaseActivity).isBlackPlayer();
		}
		DialogFragment choiceDialog = StoneChoiceFragment.newInstance(deviceName, title,
				mApp.mBaseActivity.getString(R.string.choose_stone), isDefaultBlack);
		choiceDialog.show(mApp.getCurrentTopActivity().getFragmentManager(), "choice_dialog");
	}
	
	/**
	 * isBlack is the answering peer's choice, so the local side plays the opposite colour.
	 */
	private void receiveAnsGameStart(String deviceName, boolean isJoinIn, boolean isBlack) {
		if (isJoinIn) {
			mApp.setOnlineGameOn(!isBlack, deviceName);
		} else {
			mApp.mBaseActivity.showNotification(mApp.mBaseActivity.getString(R.string.denied_opponent), 5000);
		}
	}
	
	
	////////////////////////////
	// SEND
	public void requestGameStart(boolean isOnlineGameOn, boolean isGameOn) {
		// Online with a game running gives 1 (replay); online with no game gives 2 (another game);
		// not online gives 0. The receiver picks its dialog title from these values, and hint and
		// computer flags are always sent as false.
		int status = 0;
		if (isOnlineGameOn && isGameOn) {
			status = 1;
		} else if (isOnlineGameOn && !isGameOn) {
			status = 2;
		}
		requestGameStart(status, false, false);
	}
	
	
	
	public final static String REQ_START = "Q_START";
	public void requestGameStart(int status, boolean isHideHint, boolean isNoComputer) {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", REQ_START);
			bundle.put("Status", status);
			bundle.put("isHideHint", isHideHint);
			bundle.put("isNoComputer", isNoComputer);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	public final static String ANS_START = "A_START";
	public void answerGameStart(boolean isJoinIn, boolean isBlack) {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", ANS_START);
			bundle.put("isJoinIn", isJoinIn);
			bundle.put("isBlack", isBlack);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	
	public final static String REQ_NEWPOS = "Q_NEWPOS";
	public void requestNewPosition() {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", REQ_NEWPOS);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	public final static String ANS_NEWPOS = "A_NEWPOS";
	/**
	 * The row is sent under "Y" and the column under "X", the same layout the receiver reads back.
	 */
	public void answerNewPosition(int row, int col) {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", ANS_NEWPOS);
			bundle.put("Y", row);
			bundle.put("X", col);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	public final static String REQ_REPOS = "Q_REPOS";
	public void requestRePosition(String reason, int row, int col) {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", REQ_REPOS);
			bundle.put("Reason", reason);
			bundle.put("Y", row);
			bundle.put("X", col);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	public final static String ANS_REPOS = "A_REPOS";
	public void answerRePosition(int row, int col) {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", ANS_REPOS);
			bundle.put("Y", row);
			bundle.put("X", col);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	
	public final static String NTF_PASS = "C_PASS";
	public void notifyPass() {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", NTF_PASS);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	public final static String NTF_STOP = "C_STOP";
	public void notifyForceStop() {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", NTF_STOP);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	public final static String NTF_OVER = "C_OVER";
	public void notifyGameOver(boolean isWinnerBlack, int score) {
		JSONObject bundle = getBaseBundle();
		try {
			bundle.put("Job", NTF_OVER);
			bundle.put("isWinnerBlack", isWinnerBlack);
			bundle.put("Score", score);
		} catch(JSONException e) {
		}
		sendBundleData(bundle);
	}
	
	
	/**
	 * The protocol marker goes under the transport's job key, which is separate from the game's
	 * own "Job" key added by each sender. A failed put is swallowed, so the object may be sent
	 * incomplete.
	 */
	private JSONObject getBaseBundle() {
		JSONObject bundle = new JSONObject();
		try {
			bundle.put(Constants.MSG_EXTRA_JOB, Constants.PROTOCOL_GAME);
			bundle.put("DeviceName", mApp.getDeviceName());
		} catch(JSONException e) {
		}
		return bundle;
	}
	
	private void sendBundleData(JSONObject bundle) {
		mApp.sendData(bundle);
	}
}
