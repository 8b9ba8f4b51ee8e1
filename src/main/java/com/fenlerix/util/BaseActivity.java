package com.fenlerix.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * The app's activities extend this. MainApp reaches the front screen through it to show notices;
 * a screen with its own notification area overrides them.
 */
public class BaseActivity extends Activity {

	public void showNotification(String msg) {
		showNotification(msg, 3000);
	}

	public void showNotification(String msg, int duration) {
		Utils.showToastMessage(this, msg, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}

	public void showWarnNotification(String msg) {
		showWarnNotification(msg, 3000);
	}

	public void showWarnNotification(String msg, int duration) {
		showNotification(msg, duration);
	}

	/**
	 * Called when the link to the peer comes up (true) or goes down (false).
	 */
	public void setEnableExtraService(boolean enabled) {
	}
}
