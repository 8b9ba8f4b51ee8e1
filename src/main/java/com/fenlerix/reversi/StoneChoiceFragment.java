package com.fenlerix.reversi;

import android.app.DialogFragment;

public class StoneChoiceFragment extends DialogFragment {
	public static StoneChoiceFragment newInstance(String deviceName, String title, String message, boolean isDefaultBlack) {
		return new StoneChoiceFragment();
	}
}
