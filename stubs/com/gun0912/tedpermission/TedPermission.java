/*
 * Stand-in for the TedPermission library (not served by Maven Central), with only the members the
 * app calls: check() answers the listener at once when every named permission is granted;
 * otherwise it asks the user for the missing ones through TedPermissionActivity and answers with
 * the user's choice, showing the denied message on a denial.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.Toast;

import java.util.ArrayList;

public class TedPermission {

	private final Context mContext;
	private PermissionListener mListener;
	private String mDeniedMessage;
	private String[] mPermissions = new String[0];

	public TedPermission(Context context) {
		mContext = context;
	}

	public TedPermission setPermissionListener(PermissionListener listener) {
		mListener = listener;
		return this;
	}

	public TedPermission setDeniedMessage(String message) {
		mDeniedMessage = message;
		return this;
	}

	public TedPermission setGotoSettingButton(boolean show) {
		return this;
	}

	public TedPermission setGotoSettingButtonText(String text) {
		return this;
	}

	public TedPermission setPermissions(String... permissions) {
		mPermissions = permissions;
		return this;
	}

	public void check() {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : mPermissions) {
			if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			mListener.onPermissionGranted();
			return;
		}
		// The user's answer comes back here, on the main thread, as the list of those refused.
		ResultReceiver answer = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle data) {
				ArrayList<String> denied = data.getStringArrayList(TedPermissionActivity.EXTRA_DENIED);
				if (denied.isEmpty()) {
					mListener.onPermissionGranted();
				} else {
					if (mDeniedMessage != null) Toast.makeText(mContext, mDeniedMessage, Toast.LENGTH_LONG).show();
					mListener.onPermissionDenied(denied);
				}
			}
		};
		mContext.startActivity(new Intent(mContext, TedPermissionActivity.class)
				.putExtra(TedPermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[missing.size()]))
				.putExtra(TedPermissionActivity.EXTRA_ANSWER, answer));
	}
}
