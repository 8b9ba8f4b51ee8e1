/*
 * Checks the settings screen through the game's own buttons: the settings button opens Pref, a
 * player and the hint switch are changed there, and a fresh start shows both kept. Native graphics
 * mode lets the board be drawn into a bitmap, so hint drawing can be read from a pixel.
 */
package com.fenlerix.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefTest {

	/** The colour drawn at the centre of cell (2,3), where black may play first. */
	private static int hintCellColour(ActivityGame a) {
		ReversiView v = a.mReversiView;
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		// Centre of row 2, column 3: x steps by columns from mLeft, y by rows from mTop.
		return bmp.getPixel(v.mLeft + 3 * v.mCell + v.mCell / 2, v.mTop + 2 * v.mCell + v.mCell / 2);
	}

	private static String resetToast(ActivityGame a) {
		a.findViewById(0x05).performClick();
		// Presses reset and reads the toast's second child view, the text that names the players.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
	}

	@Test
	public void settingsChoosePlayersAndHintsAndAreKept() {
		int board = Color.rgb(0x2E, 0x7D, 0x32);
		ActivityGame a = TestSupport.startGame();
		// With hints on, cell (2,3) is not drawn in the plain board colour.
		assertNotEquals(board, hintCellColour(a));
		assertEquals("New game\n(Person vs Computer 1)", resetToast(a));

		a.findViewById(0x01).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Pref.class.getName(), intent.getComponent().getClassName());
		Pref pref = Robolectric.buildActivity(Pref.class, intent).setup().get();
		PreferenceFragment screen = (PreferenceFragment) pref.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference player2 = (ListPreference) screen.findPreference("player2");
		assertEquals(9, player2.getEntries().length);
		assertEquals("Computer 8", player2.getEntries()[8]);
		// As the list's dialog does on a choice
		if (player2.getOnPreferenceChangeListener().onPreferenceChange(player2, "5")) player2.setValue("5");
		((CheckBoxPreference) screen.findPreference("hint")).setChecked(false);
		// Once the listener accepted "5" and the value was set, player 2's name reads Computer 5.
		assertEquals("Computer 5", Pref.getPlayer2Name(pref));

		// After a restart
		a = TestSupport.startGame();
		assertEquals("New game\n(Person vs Computer 5)", resetToast(a));
		// Hints were turned off, so the cell now shows the plain board colour.
		assertEquals(board, hintCellColour(a));

		// An unknown stored id falls back to the defaults
		Pref.setPlayer1(a, "12");
		// An unknown player 1 id resets both players: player 2 drops from Computer 5 back to
		// Computer 1.
		assertEquals("New game\n(Person vs Computer 1)", resetToast(a));
		Pref.setPlayer1(a, "x");
		a = TestSupport.startGame();
		// A non-numeric id is read back as "0" after a restart.
		assertEquals("0", Pref.getPlayer1(a));
	}
}
