/*
 * Shows the peer picked from the list and this device's group role, and passes the connect and
 * disconnect taps to MainApp. showDetails fills the peer's name, address and status,
 * onConnectionInfoAvailable adds the owner and its address once a group exists, and resetViews
 * clears them all.
 */
package com.fenlerix.wifip2p;

import android.app.Fragment;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;

/**
 * The peer screen's lower part: the chosen peer with a connect or disconnect button, and once
 * connected, who owns the group and at which address. Hidden until a peer is chosen.
 */
public class FragmentDeviceDetail extends Fragment {

	/**
	 * Set in onCreateView; every other method reads views through it, so they need the view
	 * created first.
	 */
	private View mContentView = null;
	private WifiP2pDevice mDevice = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_device_detail, container, false);
		mContentView.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiP2pConfig config = new WifiP2pConfig();
				// The peer last passed to showDetails; push-button setup, so no PIN is asked for.
				config.deviceAddress = mDevice.deviceAddress;
				config.wps.setup = WpsInfo.PBC;
				getApp().connect(config);
			}
		});
		mContentView.findViewById(R.id.btn_disconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getApp().disconnect();
			}
		});
		return mContentView;
	}

	/**
	 * Clears the texts and hides both buttons; the pane itself stays as it is.
	 */
	public void resetViews() {
		mDevice = null;
		setText(R.id.detail_name, "");
		setText(R.id.detail_address, "");
		setText(R.id.detail_status, "");
		setText(R.id.group_owner, "");
		setText(R.id.group_ip, "");
		showButtons(false, false);
	}

	public void showDetails(WifiP2pDevice device) {
		mDevice = device;
		mContentView.setVisibility(View.VISIBLE);
		setText(R.id.detail_name, device.deviceName);
		setText(R.id.detail_address, device.deviceAddress);
		setText(R.id.detail_status, ConnectionService.getDeviceStatus(device.status));
		// Only one button shows: disconnect for a CONNECTED peer, connect for any other status,
		// such as AVAILABLE or INVITED.
		boolean connected = device.status == WifiP2pDevice.CONNECTED;
		showButtons(!connected, connected);
	}

	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// A group can form without a tap in the list, so the pane is shown here too; the peer
		// texts from showDetails are kept.
		mContentView.setVisibility(View.VISIBLE);
		setText(R.id.group_owner, getString(info.isGroupOwner ? R.string.wifi_owner_me : R.string.wifi_owner_peer));
		// With no owner address yet, the label stays empty rather than formatting null.
		setText(R.id.group_ip, info.groupOwnerAddress == null ? ""
				: getString(R.string.wifi_owner_ip, info.groupOwnerAddress.getHostAddress()));
		// Once a group exists only disconnect is offered.
		showButtons(false, true);
	}

	private void showButtons(boolean connect, boolean disconnect) {
		// GONE, not INVISIBLE, so a hidden button takes no room in the layout.
		mContentView.findViewById(R.id.btn_connect).setVisibility(connect ? View.VISIBLE : View.GONE);
		mContentView.findViewById(R.id.btn_disconnect).setVisibility(disconnect ? View.VISIBLE : View.GONE);
	}

	private void setText(int id, String text) {
		((TextView) mContentView.findViewById(id)).setText(text);
	}

	private MainApp getApp() {
		return (MainApp) getActivity().getApplication();
	}
}
