/*
 * Stand-in for the TedPermission library's own screen: a translucent activity with no view that
 * asks the platform for the permissions TedPermission.check() found missing, hands the user's
 * answer back to it and ends.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Arrays;

public class TedPermissionActivity extends Activity {

	static final String EXTRA_PERMISSIONS = "permissions";
	static final String EXTRA_ANSWER = "answer";
	static final String EXTRA_DENIED = "denied";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A cancelled request answers with empty arrays: all that was asked counts as refused.
		ArrayList<String> denied = new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)));
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) denied.remove(permissions[i]);
		}
		Bundle data = new Bundle();
		data.putStringArrayList(EXTRA_DENIED, denied);
		((ResultReceiver) getIntent().getParcelableExtra(EXTRA_ANSWER)).send(0, data);
		finish();
	}
}
