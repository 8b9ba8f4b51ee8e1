/*
 * Hands VersionChecker's result handler chosen store versions and checks when the update dialog
 * appears, what its negative button does, and that a finishing activity gets no dialog.
 */
package com.fenlerix.janusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenlerix.TestSupport;
import com.fenlerix.reversi.ActivityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The store page can't be had here, so the check's result is handed to onPostExecute. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

	@Test
	public void onlyADifferentStoreVersionShowsTheUpdateDialog() {
		ActivityGame activity = TestSupport.startGame();

		new VersionChecker(activity).onPostExecute(null);
		new VersionChecker(activity).onPostExecute("1.0");
		// Neither a null answer nor "1.0" leaves any dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		new VersionChecker(activity).onPostExecute("1.1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idleMain();
		assertFalse(dialog.isShowing());
		// Declining closes the dialog and shows the update_guide text as a toast.
		assertEquals(activity.getString(R.string.update_guide), ShadowToast.getTextOfLatestToast());

		// the board is left before the store answers: no dialog on it
		activity.finish();
		new VersionChecker(activity).onPostExecute("1.2");
		// The latest dialog is still the earlier one, so none was created for the finishing
		// activity.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
