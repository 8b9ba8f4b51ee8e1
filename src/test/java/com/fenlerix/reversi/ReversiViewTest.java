/*
 * Plays Reversi on ActivityGame's board through taps at cell centres and reads the result from the
 * view's state string. That string holds 64 cells row by row, each '.', 'B' or 'W', then the side
 * to move at index 64. Each start call writes players and a saved state into Pref before building
 * a fresh activity, so a test can begin from any position.
 */
package com.fenlerix.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.model.CellStatus;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReversiViewTest {
	/**
	 * Index 27 is row 3, column 3: W at (3,3) and (4,4), B at (3,4) and (4,3), black to move.
	 */
	static final String START = ".".repeat(27) + "WB......BW" + ".".repeat(27) + "B";
	// START after black's (2,3), which turns (3,3)
	static final String AFTER_23 = ".".repeat(19) + "B.......BB......BW" + ".".repeat(27) + "W";

	/**
	 * "0" plays as a person and "1" to "8" as computer levels; a null state starts a new game.
	 */
	static ActivityController<ActivityGame> start(String p1, String p2, String state) {
		Pref.setPlayer1(TestSupport.app(), p1);
		Pref.setPlayer2(TestSupport.app(), p2);
		Pref.setState(TestSupport.app(), state);
		TestSupport.noUpdateCheck();
		return Robolectric.buildActivity(ActivityGame.class).setup();
	}

	static void tap(ActivityGame a, int r, int c) {
		ReversiView v = a.mReversiView;
		float h = v.mCell / 2f;
		// Down at the centre of row r, column c, half a cell in from the cell's corner on each
		// axis.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.mLeft + c * v.mCell + h, v.mTop + r * v.mCell + h, 0));
	}

	static String lastNotice(ActivityGame a) {
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.notiBar);
		// The newest notice is the bar's last child.
		return ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString();
	}

	/** Runs the main looper until the side to move is not the given one (5 s at most). */
	static String awaitTurnAfter(ActivityGame a, char side) throws InterruptedException {
		// 100 rounds of 50 ms, about 5 s, with the main looper run after each sleep.
		for (int i = 0; i < 100 && a.mReversiView.getState().charAt(64) == side; i++) {
			Thread.sleep(50);
			TestSupport.idleMain();
		}
		return a.mReversiView.getState();
	}

	@Test
	public void localGameFollowsTheRulesToTheEndAndResets() throws Exception {
		ActivityGame a = start("0", "0", null).get();
		assertEquals(START, a.mReversiView.getState());
		tap(a, 3, 3);
		assertEquals(a.getString(R.string.reversi_taken), lastNotice(a));
		tap(a, 5, 5);
		assertEquals(a.getString(R.string.reversi_no_flip), lastNotice(a));
		// Neither rejected tap changes the board.
		assertEquals(START, a.mReversiView.getState());
		tap(a, 2, 3);
		assertEquals(AFTER_23, a.mReversiView.getState());
		assertEquals(CellStatus.Black, a.mHistory.get(0).getStatus());

		// White is left without a move after (0,2) and passes; (2,0) then ends the game
		ActivityController<ActivityGame> c = start("0", "0", "BW......W......." + ".".repeat(48) + "B");
		// Black at (0,0), white at (0,1) and (1,0), black to move; (0,2) flips (0,1) and leaves
		// white no flip anywhere.
		a = c.get();
		tap(a, 0, 2);
		assertEquals("Person (White) has no move and passes.", lastNotice(a));
		assertEquals('B', a.mReversiView.getState().charAt(64));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		a.findViewById(0x04).performClick();	// sound on
		tap(a, 2, 0);
		// the last move's flip sound does not cut off the win sound
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// 200 ms outlast the 100 ms flip sound, and the player started last holds the win sound.
		assertEquals(R.raw.win, shadowOf(TestSupport.player()).getSourceResId());
		TextView winner = (TextView) a.findViewById(R.id.txtWinner);
		assertEquals(View.VISIBLE, winner.getVisibility());
		// (2,0) flips (1,0): five black stones, none white.
		assertEquals("Person (Black) wins\n5 : 0", winner.getText().toString());
		assertFalse(a.mReversiView.isGameOn());

		// New game from the header's reset button
		a.findViewById(0x05).performClick();
		assertEquals(START, a.mReversiView.getState());
		assertEquals(View.INVISIBLE, winner.getVisibility());
		assertTrue(a.mReversiView.isGameOn());
		TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1);
		assertEquals("New game\n(Person vs Person)", toast.getText().toString());
	}

	@Test
	public void computerAnswersAndLooksFurtherAtAHigherLevel() throws Exception {
		ActivityGame a = start("0", "8", null).get();
		tap(a, 2, 3);
		// After black's move white has 1 stone; its reply adds one and flips one, giving 3.
		String s = awaitTurnAfter(a, 'W');
		assertEquals('B', s.charAt(64));
		assertEquals(3, s.replaceAll("[^W]", "").length());
		// History index 1 is the second move, white's.
		assertEquals(CellStatus.White, a.mHistory.get(1).getStatus());

		// White to move: level 1 takes the cell worth most now and hands black the corner (0,7);
		// level 8 does not.
		String state = "..W...B....WWBW...WBB.....BBBB.....BW..." + ".".repeat(24) + "W";
		a = start("0", "1", state).get();
		awaitTurnAfter(a, 'W');
		tap(a, 0, 7);
		// Level 1's reply leaves the corner to black.
		assertEquals('B', a.mReversiView.getState().charAt(7));
		a = start("0", "8", state).get();
		awaitTurnAfter(a, 'W');
		tap(a, 0, 7);
		// Level 8's reply leaves black no legal (0,7), so the tap places nothing.
		assertEquals('.', a.mReversiView.getState().charAt(7));
	}

	@Test
	public void gameIsKeptWhileAwayAndTheComputerWaits() throws Exception {
		ActivityController<ActivityGame> c = start("0", "1", null);
		tap(c.get(), 2, 3);
		// Paused right after black's move: for 600 ms the computer makes no reply.
		c.pause();
		Thread.sleep(600);
		TestSupport.idleMain();
		assertEquals(AFTER_23, c.get().mReversiView.getState());
		c.stop().destroy();

		// Back again: the same game, and the computer makes its move
		String s = awaitTurnAfter(TestSupport.startGame(), 'W');
		// The restarted game is the saved one, and the computer's reply again ends with 3 white
		// stones.
		assertEquals('B', s.charAt(64));
		assertEquals(3, s.replaceAll("[^W]", "").length());

		// An unreadable saved game gives a new game
		assertEquals(START, start("0", "0", "B?").get().mReversiView.getState());
	}
}
