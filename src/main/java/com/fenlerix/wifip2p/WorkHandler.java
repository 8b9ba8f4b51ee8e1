package com.fenlerix.wifip2p;

import android.os.HandlerThread;

/**
 * ConnectionService's background thread: started at once, its Looper runs the service's handler
 * and the Wi-Fi Direct channel's callbacks.
 */
public class WorkHandler extends HandlerThread {
	public WorkHandler(String name) { super(name); start(); }
}
