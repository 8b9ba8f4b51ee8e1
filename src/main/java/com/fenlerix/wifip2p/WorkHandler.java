package com.fenlerix.wifip2p;

import android.os.HandlerThread;

public class WorkHandler extends HandlerThread {
	public WorkHandler(String name) { super(name); start(); }
}
