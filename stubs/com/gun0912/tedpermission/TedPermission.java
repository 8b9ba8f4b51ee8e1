/*
 * Stand-in for the TedPermission library (not served by Maven Central), with only the members the
 * app calls: check() asks the platform whether each named permission is granted and answers the
 * listener with the real result, showing the denied message on a denial.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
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
		ArrayList<String> denied = new ArrayList<String>();
		for (String permission : mPermissions) {
			if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		if (denied.isEmpty()) {
			mListener.onPermissionGranted();
		} else {
			if (mDeniedMessage != null) Toast.makeText(mContext, mDeniedMessage, Toast.LENGTH_LONG).show();
			mListener.onPermissionDenied(denied);
		}
	}
}
