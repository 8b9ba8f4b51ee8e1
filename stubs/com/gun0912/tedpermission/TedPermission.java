package com.gun0912.tedpermission;

import android.content.Context;

public class TedPermission {
	public TedPermission(Context context) {}
	public TedPermission setPermissionListener(PermissionListener listener) { return this; }
	public TedPermission setDeniedMessage(String msg) { return this; }
	public TedPermission setGotoSettingButton(boolean show) { return this; }
	public TedPermission setGotoSettingButtonText(String text) { return this; }
	public TedPermission setPermissions(String... permissions) { return this; }
	public void check() {}
}
