/*
 * Hosts the peer list screen as a floating, dimmed window sized to 80% of the visible display,
 * with FragmentPeers in its frame container. It registers itself with the shared MainApp object as
 * the peer activity, and as the current top activity while resumed. It clears each of these
 * references on pause or destroy only if the reference still points at itself. On resume it
 * refreshes this device's details and shows connection info when connected, and it starts peer
 * discovery when P2P is enabled and no connection exists. The action bar offers discovery, a Wi-Fi
 * toggle and settings; returning from settings refreshes the user preferences.
 */
package com.fenlerix.wifip2p;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.util.BaseActivity;
import com.fenlerix.util.UserSettings;
import com.fenlerix.util.Utils;

public class ActivityPeer extends BaseActivity {
	public static final String TAG = ActivityPeer.class.getName();

	private CharSequence mTitle;

	// ///////////////////////////////////////////////////////////////////
	// PRIVATE DATA MEMBERS
	MainApp mApp = null;
	/**
	 * Set to true in onResume and back to false in onStop; it is package-visible rather than
	 * private.
	 */
	boolean mHasFocus = false;
	private boolean retryChannel = false;
	private Menu mMenu = null;
	/**
	 * This is the index passed to displayView; only 0, the peers list, produces a fragment.
	 */
	int currentPosition = 0; // currently selected frame fragment

	// ///////////////////////////////////////////////////////////////////
	// OVERRIDE METHODS
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_peer);

		mApp = (MainApp) getApplication();
		// Publishing this instance on MainApp lets the application object reach the activity;
		// onDestroy clears the reference only if it still points here.
		mApp.mPeerActivity = this;
		getActionBar().setIcon(R.drawable.title_peer);
		setTitle(getString(R.string.title_activity_peer));

		// When the activity is recreated with saved state, the FragmentManager restores the
		// existing fragment itself, so skipping the replace avoids a second FragmentPeers.
		if (savedInstanceState == null) {
			displayView(0);
			currentPosition = 0; // peers list
		}
		
		// Preparation for the dialog-like effect 
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		// FLAG_DIM_BEHIND with a dimAmount of 0.75 darkens the activity beneath this window.
		wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.dimAmount = 0.75f ;
		
		Window window = getWindow() ;
		// setAttributes installs these WRAP_CONTENT params first; the explicit size below then
		// overrides the width and height.
		window.setAttributes(wlp);
		window.setBackgroundDrawableResource(R.color.blue_overlay);

		
		Rect displayRectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        
		// Size of dialog window is 80% of the parent display
        int w = (int)(displayRectangle.width() * 0.8f) ;
        int h = (int)(displayRectangle.height() * 0.8f) ;
		
		// For a visible frame of 1080x1920 this gives 864x1536; the int cast drops any fraction.
		window.setLayout(w,h);
		
		WindowManager.LayoutParams params = window.getAttributes();
		params.windowAnimations = R.style.LoadAnimation;		
		
		Utils.Logs.d(TAG, "onCreate : peer activity launched.");
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The registration happens on every resume and is cleared on pause, so MainApp reports
		// this activity as top only while it is resumed.
		mApp.setCurrentTopActivity(this);
		mHasFocus = true;

		// This block is skipped while MainApp has no mThisDevice, since the status check below
		// reads it.
		if (mApp.mThisDevice != null) {
			// update detail top portion
			Utils.Logs.d(TAG, "onResume : redraw this device details");
			mApp.updateThisDevice();

			// if connected, show connection info
			if ((mApp.mP2pInfo != null) && // P2P connection available &&
					// this device marked as CONNECTED
					(mApp.mThisDevice.status == WifiP2pDevice.CONNECTED)) {
				Utils.Logs.d(TAG, "onResume : redraw detail fragment");
				mApp.showConnectionInfoAvailable();
			}
		}

		// start peer discovery
		if (mApp.isP2pEnabled() && !mApp.isConnected()) {
			mApp.discoverPeers();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		clearCurrentTopActivity();

		// NOTE : do not stop PeerDiscovery
		// NOTE : Orientation changes will trigger this onPause()
	}

	@Override
	public void onStop() {
		super.onStop();
		mHasFocus = false;
	}

	@Override
	public void onDestroy() {
		Utils.Logs.d(TAG, "ActivityPeer.onDestroy()");
		clearCurrentTopActivity();
		if (mApp.mPeerActivity == this) mApp.mPeerActivity = null;
		// NOTE : do not stop PeerDiscovery
		super.onDestroy();
	}

	private void clearCurrentTopActivity() {
		// Comparing before clearing means a newer activity that has already registered itself is
		// not wiped out when this one pauses or is destroyed afterwards.
		Activity currActivity = mApp.getCurrentTopActivity();
		if (currActivity != null) {
			if (currActivity.equals(this)) {
				mApp.setCurrentTopActivity(null);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// OPTIONS MENU RELATED
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.peer_items, menu);

		mMenu = menu;

		int sz = Utils.getPixels(this, 24);

		// Discover peers
		MenuItem item = menu.findItem(R.id.atn_direct_discover);
		Utils.setMenuItemEnabled(this, true, item, R.drawable.ic_action_discover, sz);

		// Wifi enable
		item = menu.findItem(R.id.atn_direct_enable);
		// The Wi-Fi item's icon reflects the radio state at the time the menu is created: the on
		// icon when Wi-Fi is enabled, the off icon otherwise.
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		int icon_id = R.drawable.ic_wifidi_on;
		if (!wifiManager.isWifiEnabled())
			icon_id = R.drawable.ic_wifidi_off;

		Utils.setMenuItemEnabled(this, true, item, icon_id, sz);
		return true;
	}

	private Menu getMenu() {
		return (mMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Home only logs and still returns true, so no up navigation happens here.
		case android.R.id.home: {
			// Handle the ActionBar Navigate Up (or HOME) button
			Utils.Logs.d(TAG, " navigating up or home clicked.");
			break;
		}
		case R.id.action_settings: {
			/* ======= ACTION ======= */
			Intent intent = new Intent(this, UserSettings.class);
			// Request code 1 is matched in onActivityResult to reload preferences once the
			// settings screen closes.
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.atn_direct_discover: {
			/* ======= ACTION ======= */
			if (!mApp.isP2pEnabled()) {
				Utils.showToastMessage(this, 
						getString(R.string.wifi_off_warning),
						Toast.LENGTH_LONG);
			} else {
				mApp.discoverPeers();
			}
			break;
		}
		case R.id.atn_direct_enable: {
			/* ======= ACTION ======= */
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			// WifiManager switches the radio asynchronously, so isWifiEnabled read right after
			// this call may still report the state from before the toggle.
			wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
			Utils.Logs.i(TAG, "WiFi enabled: " + wifiManager.isWifiEnabled());

			// The icon is chosen from that reading: true picks the off icon, and false picks the
			// on icon.
			int icon_id = R.drawable.ic_wifidi_off;
			if (!wifiManager.isWifiEnabled())
				icon_id = R.drawable.ic_wifidi_on;

			int sz = Utils.getPixels(this, 24);
			Utils.setMenuItemEnabled(this, true, item, icon_id, sz);
			break;
		}
		default:
			// Unrecognised items go to the base activity, and its result is returned unchanged.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1: // returning from the settings screen
			// Any result code, including a cancel, reloads the preferences.
			UserSettings.refreshPreferences(this);
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// FRAGMENT DISPLAY
	
	private void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		// Only position 0 maps to a fragment; any other value leaves fragment null, which is
		// logged as an error and leaves currentPosition unchanged.
		switch (position) {
		case 0:
			fragment = new FragmentPeers();
			break;
		default:
			break;
		}

		if (fragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			// replace removes whatever fragment is already in frame_container, so repeated calls
			// do not stack fragments.
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

			currentPosition = position;
		} else {
			// error in creating fragment
			Utils.Logs.e(TAG, "Error in creating fragment");
		}
	}
}
