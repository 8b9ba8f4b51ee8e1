package com.fenlerix.wifip2p.cams;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerix.janusi.MainApp;

public class LiveCamManager {
	public SurfaceView mSurfaceView;
	public LiveCamManager(MainApp app, boolean front) {}
	public View getLiveCamView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return new View(inflater.getContext()); }
	public void onResume() {}
	public void onPause() {}
}
