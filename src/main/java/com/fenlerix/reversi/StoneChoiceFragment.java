package com.fenlerix.reversi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;

/**
 * The dialog shown when the peer asks for a game: the user picks a stone colour (preset from
 * isDefaultBlack) and joins or refuses; either answer goes to the board's (MainApp.mBaseActivity)
 * setNewGameStone, which answers the peer, whatever screen the dialog shows on.
 */
public class StoneChoiceFragment extends DialogFragment {

	private static final String ARG_DEVICE = "deviceName";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_BLACK = "isDefaultBlack";

	public static StoneChoiceFragment newInstance(String deviceName, String title, String message, boolean isDefaultBlack) {
		StoneChoiceFragment f = new StoneChoiceFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DEVICE, deviceName);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putBoolean(ARG_BLACK, isDefaultBlack);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		View view = getActivity().getLayoutInflater().inflate(R.layout.stone_choice, null);
		((TextView) view.findViewById(R.id.stone_message)).setText(args.getString(ARG_MESSAGE));
		final RadioGroup group = (RadioGroup) view.findViewById(R.id.stone_group);
		group.check(args.getBoolean(ARG_BLACK) ? R.id.stone_black : R.id.stone_white);

		// The peer waits for an answer: the dialog goes only by a button
		setCancelable(false);
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
			.setIcon(R.drawable.ic_toast)
			.setTitle(args.getString(ARG_TITLE))
			.setView(view)
			.setPositiveButton(getString(R.string.stone_join), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					answer(true, group.getCheckedRadioButtonId() == R.id.stone_black);
				}})
			.setNegativeButton(getString(R.string.stone_refuse), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					answer(false, group.getCheckedRadioButtonId() == R.id.stone_black);
				}})
			.create();
	}

	private void answer(boolean joined, boolean chosenBlack) {
		((ActivityGame) ((MainApp) getActivity().getApplication()).mBaseActivity).setNewGameStone(getArguments().getString(ARG_DEVICE), joined, chosenBlack);
	}
}
