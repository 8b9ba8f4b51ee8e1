package com.fenlerix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerix.janusi.R;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: logging, toasts, addresses, sizes and file names.
 */
public class Utils {

	private static final String TAG = "janusi";

	/**
	 * Thin wrapper of android.util.Log. A null message is logged as "null".
	 */
	public static class Logs {
		public static void d(String msg) {
			d(TAG, msg);
		}
		public static void d(String tag, String msg) {
			Log.d(tag, String.valueOf(msg));
		}
		public static void i(String msg) {
			i(TAG, msg);
		}
		public static void i(String tag, String msg) {
			Log.i(tag, String.valueOf(msg));
		}
		public static void e(String tag, String msg) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void showToastMessage(Context ctx, String msg) {
		showToastMessage(ctx, msg, Toast.LENGTH_SHORT);
	}

	public static void showToastMessage(final Context ctx, final String msg, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, msg, duration).show();
			}
		});
	}

	/**
	 * The game's toast: the ic_toast icon beside the text.
	 */
	public static void showGameToast(final Activity activity, final String msg) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout layout = new LinearLayout(activity);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setBackgroundColor(0xE0303030);
				layout.setPadding(16, 12, 24, 12);
				ImageView iv = new ImageView(activity);
				iv.setImageResource(R.drawable.ic_toast);
				layout.addView(iv);
				TextView tv = new TextView(activity);
				tv.setText(msg);
				tv.setTextColor(0xFFFFFFFF);
				tv.setPadding(12, 0, 0, 0);
				layout.addView(tv);

				Toast toast = new Toast(activity);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		});
	}

	private static void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * True only for a dotted IPv4 address of four parts, each 0-255.
	 */
	public static boolean isValidIpAddr(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}

	/**
	 * This device's first non-loopback address, IPv4 when useIPv4 is true, else IPv6; "" when none.
	 */
	public static String getLocalIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) continue;
					String host = addr.getHostAddress();
					int zone = host.indexOf('%');
					return zone < 0 ? host : host.substring(0, zone);
				}
			}
		} catch (Exception e) {
			Logs.e(TAG, "getLocalIPAddress: " + e.getMessage());
		}
		return "";
	}

	public static int getDisplayWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getPixels(Context ctx, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics()));
	}

	/**
	 * Enables or disables the item and gives it the icon at size x size pixels, dimmed when disabled.
	 */
	public static void setMenuItemEnabled(Activity activity, boolean enabled, MenuItem item, int iconId, int size) {
		item.setEnabled(enabled);
		Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), iconId);
		BitmapDrawable icon = new BitmapDrawable(activity.getResources(),
				Bitmap.createScaledBitmap(bmp, size, size, true));
		icon.setAlpha(enabled ? 255 : 96);
		item.setIcon(icon);
	}

	/**
	 * At most n characters; a cut text ends with an ellipsis. Null gives "".
	 */
	public static String truncateEnd(String s, int n) {
		if (s == null) return "";
		if (s.length() <= n) return s;
		return s.substring(0, n - 1) + "\u2026";
	}

	/**
	 * True when the text is not empty and every character is an emoticon (emoji, with its joiners
	 * and variation selectors).
	 */
	public static boolean containsEmoticonsAll(String s) {
		if (s == null || s.isEmpty()) return false;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			boolean emoji = (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
					|| (cp >= 0x2300 && cp <= 0x23FF) || (cp >= 0x2B00 && cp <= 0x2BFF)
					|| cp == 0x200D || cp == 0xFE0F;
			if (!emoji) return false;
			i += Character.charCount(cp);
		}
		return true;
	}

	/**
	 * A byte count in kilobytes, rounded up. The unit is the same for every size, so a progress
	 * bar's max and progress stay comparable through a transfer.
	 */
	public static int getSizeUnit(long bytes) {
		return (int) ((bytes + 1023) / 1024);
	}

	public static String getUnit(long bytes) {
		return "KB";
	}

	/**
	 * A new .jpg file in folder (made if missing), named from the prefix and the time.
	 */
	public static File getFileName(String folder, String prefix) {
		File dir = new File(folder);
		if (!dir.exists()) dir.mkdirs();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(dir, prefix + "_" + time + ".jpg");
	}
}
