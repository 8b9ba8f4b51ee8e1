package com.fenlerix.wifip2p;

import android.app.Fragment;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;

import java.util.List;

public class FragmentDeviceList extends Fragment {
	public interface DeviceActionListener {
		void showDetails(WifiP2pDevice device);
		void cancelDisconnect();
		void connect(WifiP2pConfig config);
		void disconnect();
	}
	public void resetConnectButton(boolean connected) {}
	public WifiP2pDevice getDevice() { return null; }
	public void clearPeers() {}
	public void updateThisDevice(WifiP2pDevice device) {}
	public void onPeersAvailable(List<WifiP2pDevice> peers) {}
	public void onInitiateDiscovery() {}
}
