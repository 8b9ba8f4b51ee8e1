/*
 * Stand-in for the TedPermission library's listener (not served by Maven Central): the two answers
 * that TedPermission.check() gives.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
	void onPermissionGranted();
	void onPermissionDenied(ArrayList<String> deniedPermissions);
}
