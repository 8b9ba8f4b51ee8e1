package com.fenlerix.wifip2p.cams;

import android.graphics.Bitmap;

import com.fenlerix.janusi.MainApp;

public class LiveCamHandler {
	public MainApp mApp;
	public boolean isSendable = true;
	public boolean isCapturableRemote = false;
	public String getOppositeIP() { return null; }
	public void setRemoteView(Bitmap bmp) {}
	public void showToastMessage(String msg) {}
	public String getSaveFolder() { return null; }
}
