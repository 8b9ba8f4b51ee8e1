package com.fenlerix.util;

import android.app.Activity;
import android.widget.LinearLayout;

public class NotificationManager {
	public NotificationManager(Activity activity, LinearLayout notiBar) {}
	public void showMessage(String msg, int duration) {}
	public void showWarnMessage(String msg, int duration) {}
	public void toggleNotiBar() {}
}
