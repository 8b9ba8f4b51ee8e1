package com.fenlerix.wifip2p;

import android.app.Fragment;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

public class FragmentDeviceDetail extends Fragment {
	public void resetViews() {}
	public void showDetails(WifiP2pDevice device) {}
	public void onConnectionInfoAvailable(WifiP2pInfo info) {}
}
