package com.fenlerix.wifip2p;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerix.janusi.R;

/**
 * The peer screen: the device list above the device detail. Both go into the activity's own
 * FragmentManager, where WiFiDirectManager finds them by R.id.frag_list and R.id.frag_detail.
 */
public class FragmentPeers extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_peers, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a recreation the activity's FragmentManager brings both back by itself.
		FragmentManager fm = getFragmentManager();
		if (fm.findFragmentById(R.id.frag_list) == null) {
			fm.beginTransaction()
					.add(R.id.frag_list, new FragmentDeviceList())
					.add(R.id.frag_detail, new FragmentDeviceDetail())
					.commit();
		}
	}
}
