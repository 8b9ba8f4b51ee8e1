package com.fenlerix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;

/**
 * The app's settings screen (res/xml/user_settings.xml): user name, received-files folder,
 * notification sound, vibration and automatic update check, kept in the default
 * SharedPreferences. The statics read and write those values; keys and defaults are in
 * res/values/util.xml.
 */
public class UserSettings extends PreferenceActivity {

	private static final String TAG = UserSettings.class.getName();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.user_settings);
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	private static boolean getBoolean(Context ctx, int keyId, int defaultId) {
		return getPrefs(ctx).getBoolean(ctx.getString(keyId), ctx.getResources().getBoolean(defaultId));
	}

	public static String getUserName(Context ctx) {
		return getPrefs(ctx).getString(ctx.getString(R.string.user_settings_key_user_name),
				ctx.getString(R.string.user_settings_default_user_name));
	}

	public static void setUserName(Context ctx, String name) {
		getPrefs(ctx).edit().putString(ctx.getString(R.string.user_settings_key_user_name), name).commit();
	}

	/**
	 * The received-files folder under Constants.BASE_DIR; "/" is BASE_DIR itself.
	 */
	public static String getFileFolderName(Context ctx) {
		return getPrefs(ctx).getString(ctx.getString(R.string.user_settings_key_file_folder),
				ctx.getString(R.string.user_settings_default_file_folder));
	}

	public static boolean isSoundable(Context ctx) {
		return getBoolean(ctx, R.string.user_settings_key_sound, R.bool.user_settings_default_sound);
	}

	public static boolean isVibratable(Context ctx) {
		return getBoolean(ctx, R.string.user_settings_key_vibrate, R.bool.user_settings_default_vibrate);
	}

	public static boolean isAutoUpdateCheckOn(Context ctx) {
		return getBoolean(ctx, R.string.user_settings_key_auto_update, R.bool.user_settings_default_auto_update);
	}

	/**
	 * Called when the settings screen returns. The other values are read where they are used; the
	 * user name is what the peers see, so it becomes this device's Wi-Fi Direct name. The framework
	 * then reports the renamed device (WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).
	 */
	public static void refreshPreferences(Context ctx) {
		MainApp app = (MainApp) ctx.getApplicationContext();
		final String name = getUserName(ctx);
		if ("".equals(name) || name.equals(app.getDeviceName())) return;

		// setDeviceName is hidden from apps, so it is reached by reflection.
		try {
			WifiP2pManager.class.getMethod("setDeviceName", Channel.class, String.class, ActionListener.class)
				.invoke(app.getP2PManager(), app.getP2PChannel(), name, new ActionListener() {
					@Override
					public void onSuccess() {
						Utils.Logs.d(TAG, "refreshPreferences: device name set to " + name);
					}
					@Override
					public void onFailure(int reason) {
						Utils.Logs.e(TAG, "refreshPreferences: device name not set, reason " + reason);
					}
				});
		} catch (Exception e) {
			Utils.Logs.e(TAG, "refreshPreferences: " + e);
		}
	}
}
