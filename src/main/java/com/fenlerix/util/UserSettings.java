package com.fenlerix.util;

import android.app.Activity;
import android.content.Context;

public class UserSettings extends Activity {
	public static String getUserName(Context ctx) { return ""; }
	public static void setUserName(Context ctx, String name) {}
	public static String getFileFolderName(Context ctx) { return "/"; }
	public static boolean isSoundable(Context ctx) { return false; }
	public static boolean isVibratable(Context ctx) { return false; }
	public static boolean isAutoUpdateCheckOn(Context ctx) { return false; }
	public static void refreshPreferences(Context ctx) {}
}
