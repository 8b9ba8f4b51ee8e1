package com.fenlerix.util;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The board's notification bar: each message shows as a line in the bar for its time, then goes;
 * the bar hides when it holds no message.
 */
public class NotificationManager {

	private static final int COLOR_NORMAL = 0xE0263238;
	private static final int COLOR_WARN = 0xE0B71C1C;

	Activity mActivity;
	LinearLayout mNotiBar;

	public NotificationManager(Activity activity, LinearLayout notiBar) {
		mActivity = activity;
		mNotiBar = notiBar;
	}

	public void showMessage(String msg, int duration) {
		show(msg, duration, COLOR_NORMAL);
	}

	public void showWarnMessage(String msg, int duration) {
		show(msg, duration, COLOR_WARN);
	}

	public void toggleNotiBar() {
		mNotiBar.setVisibility(mNotiBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private void show(final String msg, final int duration, final int color) {
		// Messages come from the connection thread too, so the bar is changed on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextView tv = new TextView(mActivity);
				tv.setText(msg);
				tv.setTextColor(0xFFFFFFFF);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv.setBackgroundColor(color);
				tv.setPadding(16, 8, 16, 8);
				mNotiBar.addView(tv);
				mNotiBar.setVisibility(View.VISIBLE);
				mNotiBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						mNotiBar.removeView(tv);
						if (mNotiBar.getChildCount() == 0) mNotiBar.setVisibility(View.GONE);
					}
				}, duration);
			}
		});
	}
}
