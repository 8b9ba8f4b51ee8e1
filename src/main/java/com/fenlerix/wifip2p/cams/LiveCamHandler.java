package com.fenlerix.wifip2p.cams;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.util.Utils;
import com.fenlerix.wifip2p.Constants;

/**
 * What the live camera threads share with the live view: the app, the peer's address, the flags
 * for the frame in flight and the capture asked for, and the view showing the peer's frames.
 */
public class LiveCamHandler implements Consts {
	public MainApp mApp;
	// Cleared while a frame is on its way out; the sending thread sets it again when done.
	public volatile boolean isSendable = true;
	// Set by a tap on the live view; the receiving thread saves the peer's next frame and clears it.
	public volatile boolean isCapturableRemote = false;

	ImageView mRemoteView = null;
	final Handler mUiHandler = new Handler(Looper.getMainLooper());

	public LiveCamHandler(MainApp app) {
		mApp = app;
	}

	// null while there is no group, so no peer to send to
	public String getOppositeIP() {
		if (mApp.mP2pInfo == null) return null;
		return mApp.getOppositeAddr();
	}

	// Called by the receiving thread; the frame is shown on the UI thread.
	public void setRemoteView(final Bitmap bmp) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mRemoteView != null) mRemoteView.setImageBitmap(bmp);
			}
		});
	}

	public void showToastMessage(String msg) {
		Utils.showToastMessage(mApp, msg);
	}

	// Captures go to the app's base folder.
	public String getSaveFolder() {
		return Constants.BASE_DIR;
	}
}
