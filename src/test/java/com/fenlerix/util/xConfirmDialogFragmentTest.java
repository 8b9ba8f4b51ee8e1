/*
 * Shows an xConfirmDialogFragment with an HTML message over the game board and checks the
 * AlertDialog it builds. The markup is rendered as styled text with a clickable link inside a
 * ScrollView, and pressing the positive button closes the dialog.
 */
package com.fenlerix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlerix.TestSupport;
import com.fenlerix.reversi.ActivityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class xConfirmDialogFragmentTest {

	@Test
	public void showsHtmlWithLiveLinksInAScrollViewAndOk() {
		ActivityGame activity = TestSupport.startGame();
		xConfirmDialogFragment.newInstance("Title", "<b>Hello</b> <a href=\"http://example.com\">site</a>")
				.show(activity.getFragmentManager(), "confirm");
		// Committing the show at once, then idling the main looper, makes the dialog exist before
		// getLatestDialog reads it.
		activity.getFragmentManager().executePendingTransactions();
		TestSupport.idleMain();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView text = findTextInScrollView(dialog.getWindow().getDecorView());
		// "<b>Hello</b> <a ...>site</a>" renders to "Hello site": the tags become spans, not text.
		assertEquals("Hello site", text.getText().toString());
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("http://example.com", links[0].getURL());
		// Without LinkMovementMethod, the URLSpan would be drawn but a tap would not follow it.
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Searches the view tree depth first and returns the first TextView that is the first child of
	 * a ScrollView. It returns null when the subtree has none.
	 */
	private static TextView findTextInScrollView(View v) {
		if (v instanceof ScrollView && ((ScrollView) v).getChildAt(0) instanceof TextView) {
			return (TextView) ((ScrollView) v).getChildAt(0);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findTextInScrollView(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
