package com.fenlerix.reversi;

import android.app.Activity;
import android.content.Context;

public class Pref extends Activity {
	public static String getPlayer1(Context ctx) { return "0"; }
	public static String getPlayer2(Context ctx) { return "1"; }
	public static String getPlayer1Name(Context ctx) { return ""; }
	public static String getPlayer2Name(Context ctx) { return ""; }
	public static void setPlayer1(Context ctx, String id, String name) {}
	public static void setPlayer2(Context ctx, String id, String name) {}
	public static void setPlayer1(Context ctx, String id) {}
	public static void setPlayer2(Context ctx, String id) {}
	public static void setDefaultPlayer(Context ctx) {}
	public static String getState(Context ctx) { return null; }
	public static void setState(Context ctx, String state) {}
}
