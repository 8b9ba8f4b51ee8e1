/*
 * Builds a one-button alert dialog whose body is an HTML-rendered message with clickable links,
 * placed inside a scroll view. newInstance stores the title, the message and a transparency flag
 * in the fragment's argument bundle. onCreateDialog reads them back when the framework creates the
 * dialog, so the arguments must be set before the fragment is shown. Images named in the message's
 * HTML are loaded from the app's assets and drawn at three times their intrinsic size. When the
 * transparency flag is set, the dialog drops its title feature and gets a clear window background.
 */
package com.fenlerix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlerix.janusi.R;

import java.io.IOException;
import java.io.InputStream;

public class xConfirmDialogFragment extends DialogFragment {

	private final String TAG = xConfirmDialogFragment.class.getName();

	/**
	 * Create a new instance of xConfirmDialogFragment, providing "title" and
	 * "message" as an argument.
	 */
	public static xConfirmDialogFragment newInstance(String title, String msg) {
		// Delegates with transparent set to false, so the dialog keeps its default window
		// background.
		return newInstance(title, msg, false);
	}

	public static xConfirmDialogFragment newInstance(String title, String msg,
			boolean transparent) {
		xConfirmDialogFragment frag = new xConfirmDialogFragment();

		// The values go into the arguments bundle rather than into fields, so they survive the
		// framework recreating the fragment, for example after a configuration change.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", msg);
		args.putBoolean("transparent", transparent);

		frag.setArguments(args);
		return frag;
	}

	private static final String sample_text = "<b><font color=\"#ff0000\">Sample message: </font></b><a href=\"http://company.example\">Check this link out</a>";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// title is read but not shown
		getArguments().getString("title", "");
		// An absent or empty message falls back to sample_text below, so the dialog is never
		// blank.
		String msg = getArguments().getString("message", "");
		boolean transparent = getArguments().getBoolean("transparent", false);

		if ("".equals(msg)) {
			msg = sample_text;
		}

		ScrollView mainView = new ScrollView(getActivity());
		TextView msgView = new TextView(getActivity());

		boolean sensitively = false;
		if (sensitively) {
			SpannableString spanText = new SpannableString(msg);
			Linkify.addLinks(spanText, Linkify.ALL);

			msgView.setText(spanText);

		} else {
			// Html.fromHtml parses the message and passes each img tag's src to this getter, which
			// treats it as a path inside the app's assets.
			Spanned htmlSpan = Html.fromHtml(msg, new Html.ImageGetter() {

				@Override
				public Drawable getDrawable(String source) {
					Drawable drawFromPath = null;

					// A missing or unreadable asset leaves drawFromPath null, and that null is
					// what Html.fromHtml receives.
					try (InputStream is = getActivity().getAssets().open(source)) {
						drawFromPath = Drawable.createFromStream(is, null);
					} catch (IOException e) {
						// ignore it
					}

					if (drawFromPath != null) {
						// Scales the image to three times its size; for example, a 16x20 asset is
						// laid out at 48x60 pixels.
						drawFromPath.setBounds(0, 0,
								drawFromPath.getIntrinsicWidth() * 3,
								drawFromPath.getIntrinsicHeight() * 3);
					}

					return drawFromPath;
				}
			}, null);

			msgView.setText(htmlSpan);
		}

		// LinkMovementMethod makes the URL spans from anchor tags respond to taps; without it the
		// link text would display but not open.
		msgView.setMovementMethod(LinkMovementMethod.getInstance());
		msgView.setClickable(true);

		mainView.setBackgroundDrawable(new ColorDrawable(0x44EFC5F7));
		mainView.setPadding(36, 24, 36, 24);
		mainView.addView(msgView);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.confirm_icon)
				.setView(mainView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.i("ConfirmDialogFragment", "Click OK!");
						// Dismissing through the fragment rather than the DialogInterface lets the
						// FragmentManager remove the fragment together with its dialog.
						xConfirmDialogFragment.this.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		// With a clear window background, only the scroll view's own tinted background shows
		// behind the message.
		if (transparent) {
			// remove underlying Alpha
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow()
					.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		return dialog;
	}

	private String getHtmlString(String html) {
		// This getter reads each img src as a decimal drawable resource ID; a non-numeric src or
		// an unknown ID is logged and yields a null drawable.
		Spanned htmlSpan = Html.fromHtml(html, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable d = null;

				try {
					Resources res = getResources();
					int drawableResourceId = Integer.parseInt(source);

					d = res.getDrawable(drawableResourceId);
					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());
				} catch (Resources.NotFoundException nfe) {
					Log.e(TAG, "Images not found. Check the ID.", nfe);
				} catch (NumberFormatException nfee) {
					Log.e(TAG,
							"HTML source text has a invalid resource ID.", nfee);
				}

				return d;
			}
		}, null);
		
		return html;
	}
}
