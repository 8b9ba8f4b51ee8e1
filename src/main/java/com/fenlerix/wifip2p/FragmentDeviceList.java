package com.fenlerix.wifip2p;

import android.app.Fragment;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The peer screen's upper part: this device with its status, the peers Wi-Fi Direct found, each
 * with its status and buddy icon, and the discovery progress. A tapped peer goes to the detail.
 */
public class FragmentDeviceList extends Fragment {

	/**
	 * What the peer screen asks of Wi-Fi Direct; WiFiDirectManager does it.
	 */
	public interface DeviceActionListener {
		void showDetails(WifiP2pDevice device);
		void cancelDisconnect();
		void connect(WifiP2pConfig config);
		void disconnect();
	}

	private final List<WifiP2pDevice> mPeers = new ArrayList<WifiP2pDevice>();
	private WifiP2pDevice mDevice = null;	// this device
	private View mContentView = null;
	private PeerAdapter mAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_device_list, container, false);
		mAdapter = new PeerAdapter(getActivity(), mPeers);
		ListView list = (ListView) mContentView.findViewById(R.id.list_peers);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				getApp().showDetails(mPeers.get(position));
			}
		});
		mContentView.findViewById(R.id.btn_list_disconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getApp().disconnect();
			}
		});
		updateThisDevice(mDevice);
		return mContentView;
	}

	/**
	 * The disconnect button shows only while connected.
	 */
	public void resetConnectButton(boolean connected) {
		mContentView.findViewById(R.id.btn_list_disconnect).setVisibility(connected ? View.VISIBLE : View.GONE);
	}

	public WifiP2pDevice getDevice() {
		return mDevice;
	}

	public void clearPeers() {
		mPeers.clear();
		mAdapter.notifyDataSetChanged();
		showProgress(false);
	}

	/**
	 * A null device (Wi-Fi Direct off) clears the header.
	 */
	public void updateThisDevice(WifiP2pDevice device) {
		mDevice = device;
		if (mContentView == null) return;
		((TextView) mContentView.findViewById(R.id.my_name)).setText(device == null ? "" : device.deviceName);
		((TextView) mContentView.findViewById(R.id.my_status)).setText(
				device == null ? "" : ConnectionService.getDeviceStatus(device.status));
	}

	/**
	 * The peers are copied: the caller's list is refilled on the service's thread.
	 */
	public void onPeersAvailable(List<WifiP2pDevice> peers) {
		mPeers.clear();
		mPeers.addAll(peers);
		mAdapter.notifyDataSetChanged();
		showProgress(false);
	}

	public void onInitiateDiscovery() {
		showProgress(true);
	}

	private void showProgress(boolean on) {
		mContentView.findViewById(R.id.progress_discovery).setVisibility(on ? View.VISIBLE : View.GONE);
	}

	private MainApp getApp() {
		return (MainApp) getActivity().getApplication();
	}

	/**
	 * A peer's row: buddy icon, name and status.
	 */
	private class PeerAdapter extends ArrayAdapter<WifiP2pDevice> {

		PeerAdapter(Context ctx, List<WifiP2pDevice> peers) {
			super(ctx, R.layout.row_peer, peers);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.row_peer, parent, false);
			}
			WifiP2pDevice device = getItem(position);
			((ImageView) row.findViewById(R.id.peer_icon)).setImageResource(getApp().getBuddyIconId(device.deviceAddress));
			((TextView) row.findViewById(R.id.peer_name)).setText(device.deviceName);
			((TextView) row.findViewById(R.id.peer_status)).setText(ConnectionService.getDeviceStatus(device.status));
			return row;
		}
	}
}
