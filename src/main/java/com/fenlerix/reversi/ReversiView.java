package com.fenlerix.reversi;

import android.view.View;

public class ReversiView extends View {
	public ReversiView(ActivityGame activity) { super(activity); }
	public void init(boolean isNew) {}
	public String getState() { return null; }
	public void resume(String state) {}
	public void pause() {}
	public boolean isGameOn() { return false; }
}
