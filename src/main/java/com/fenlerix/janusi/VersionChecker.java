/*
 * Checks in the background whether a newer app version is on the Play Store. It fetches the app's
 * store page, takes the text of the element whose itemprop is softwareVersion, and compares it
 * with the installed versionName. The network fetch runs in doInBackground, off the UI thread; the
 * comparison and dialog run in onPostExecute. When the two versions differ, a dialog offers to
 * open the store page. The constructor's context must be an Activity, and the dialog body needs it
 * to be an ActivityGame.
 */
package com.fenlerix.janusi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.util.Utils;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VersionChecker extends AsyncTask<Void, Void, String> {
	private final String TAG = VersionChecker.class.getName();
	Activity mActivity;
	/**
	 * The constructor always replaces this default with the running app's actual package name.
	 */
	String package_name = "com.fenlerix.janusi";
	/**
	 * Kept as a field so both button listeners can dismiss the dialog after it is created.
	 */
	AlertDialog mAlert;
	
	public VersionChecker(Context ctx) {
		mActivity = (Activity)ctx;
		package_name = ctx.getApplicationContext().getPackageName();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + package_name).get();
			Elements Version = doc.select(".content");
			String rtn = null;
			// If several elements match, the last one wins. If none match, the result is null,
			// just as after an IOException, and no dialog follows.
			for (Element v: Version) {
				if (v.attr("itemprop").equals("softwareVersion"))
					rtn = v.text();
			}
			return rtn;
			
		} catch (IOException e) {
			Utils.Logs.e(TAG, e.toString());
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			String currVersion ="";

			PackageInfo packageInfo = null;
			try {
				// If the installed package cannot be found, the method returns without comparing
				// or showing anything.
				packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Utils.Logs.e(TAG, "Could not find the package name: " + e.toString());
				return;
			}
			currVersion = packageInfo.versionName;
			
			String latestVersion = result;
			Utils.Logs.i(TAG, "Version: Latest(" + latestVersion + "), Current(" + currVersion + ")");
			
			// This is plain string inequality, not an ordering, so a store version older than the
			// installed one also triggers the dialog. An activity left or destroyed meanwhile
			// shows none.
			if (!currVersion.equals(latestVersion) && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
				// Showing dialog to update
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				
				// The cast throws if the activity passed in was not an ActivityGame.
				View view = ((ActivityGame)mActivity).getMessageView(mActivity.getResources().getString(R.string.update_descript));
				
				// Not cancelable, so only the two buttons can close the dialog.
				builder.setView(view).setCancelable(false)
				.setPositiveButton(mActivity.getString(R.string.update_go), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Opens the same store page the check fetched, in whatever app handles
						// that link.
						Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
						marketLaunch.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
						mActivity.startActivity(marketLaunch);
						
						mAlert.dismiss();
					}
				})
				.setNegativeButton(R.string.update_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Utils.showToastMessage(mActivity, mActivity.getString(R.string.update_guide));
						mAlert.dismiss();
					}
				});
				
				mAlert = builder.create();
				mAlert.show();
			}
		}
	}

}
