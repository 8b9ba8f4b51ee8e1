package com.fenlerix.wifip2p;

import android.app.Fragment;

public class FragmentPeers extends Fragment {
}
