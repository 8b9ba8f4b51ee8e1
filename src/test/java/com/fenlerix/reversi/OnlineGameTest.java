/*
 * Plays online games against a loopback peer that writes and reads the service's JSON lines. Each
 * test starts a Person-versus-Person game, makes the peer join the group this side owns, and turns
 * local mode off. The after method closes the peer so the server goes away. The peer helper waits
 * for each message's effect before advancing the loopers, and the sent helper searches what the
 * peer received for a given Job.
 */
package com.fenlerix.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.wifip2p.chat.ActivityChat;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
	TestSupport.Peer mPeer;
	ActivityGame mGame;
	MainApp mApp;

	@Before
	public void connect() throws Exception {
		// Both players "0" and no saved state, so the board starts at the opening position.
		mGame = ReversiViewTest.start("0", "0", null).get();
		mApp = TestSupport.app();
		mPeer = new TestSupport.Peer(TestSupport.createService());
		mGame.mLocalMode.setChecked(false);
	}

	@After
	public void disconnect() throws Exception {
		mPeer.close();
	}

	/** The peer's game message; once it has had its effect and the service's thread is done with it, time for the board's look at it. */
	private void peer(String fields, Callable<Boolean> handled) throws Exception {
		// Every peer message carries EXTRA_MSG 4000 and the sender name Peer; only the Job fields
		// differ.
		mPeer.send("{\"EXTRA_MSG\":4000,\"DeviceName\":\"Peer\"," + fields + "}");
		TestSupport.await(handled);
		shadowOf(mPeer.mService.getHandler().getLooper()).idle();
		// 400 ms of main-looper time lets posted board work run after the message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A message of the given Job sent to the peer (waits 5 s at most for it). */
	private JSONObject sent(String job) throws Exception {
		String key = "\"Job\":\"" + job + "\"";
		TestSupport.await(() -> mPeer.mReceived.toString().contains(key));
		// A snapshot array, since the reader thread may append to the synchronized list during the
		// loop; the first line with the Job wins.
		for (String s : mPeer.mReceived.toArray(new String[0])) {
			if (s.contains(key)) return new JSONObject(s);
		}
		return null;
	}

	@Test
	public void peerAsksOverTheChatStoneIsChosenAndMovesGoBothWays() throws Exception {
		// the request comes while the chat is in front
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class).setup().get();
		peer("\"Job\":\"Q_START\",\"Status\":0,\"isHideHint\":false,\"isNoComputer\":false",
				() -> chat.getFragmentManager().findFragmentByTag("choice_dialog") != null);
		DialogFragment choice = (DialogFragment) chat.getFragmentManager().findFragmentByTag("choice_dialog");
		AlertDialog dialog = (AlertDialog) choice.getDialog();
		// Black is preselected; choosing white makes the peer black and the first to move.
		assertTrue(((RadioButton) dialog.findViewById(R.id.stone_black)).isChecked());
		dialog.findViewById(R.id.stone_white).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		JSONObject answer = sent("A_START");
		assertTrue(answer.getBoolean("isJoinIn"));
		assertFalse(answer.getBoolean("isBlack"));
		assertTrue(mApp.isOnlineGameOn);
		// Player 1 (black) now holds id "9" named Peer, and player 2 holds "-1".
		assertEquals("9", Pref.getPlayer1(mApp));
		assertEquals("Peer", Pref.getPlayer1Name(mApp));
		assertEquals("-1", Pref.getPlayer2(mApp));

		// The peer (black) moves, then this side (white)
		peer("\"Job\":\"A_NEWPOS\",\"Y\":2,\"X\":3", () -> mApp.getNewPos() != null);
		assertEquals(ReversiViewTest.AFTER_23, mGame.mReversiView.getState());
		ReversiViewTest.tap(mGame, 2, 2);
		JSONObject move = sent("A_NEWPOS");
		assertEquals(2, move.getInt("Y"));
		assertEquals(2, move.getInt("X"));
		// After this side's move the peer is asked for its next one.
		sent("Q_NEWPOS");

		// An illegal move of the peer changes nothing and asks for another
		String before = mGame.mReversiView.getState();
		peer("\"Job\":\"A_NEWPOS\",\"Y\":0,\"X\":0", () -> mApp.getNewPos() != null);
		// The rejected cell (0,0) goes back in the retry request, and the pending move is cleared.
		JSONObject retry = sent("Q_REPOS");
		assertEquals(0, retry.getInt("Y"));
		assertEquals(0, retry.getInt("X"));
		assertEquals(before, mGame.mReversiView.getState());
		assertNull(mApp.getNewPos());
		// its repositioned move is played
		peer("\"Job\":\"A_REPOS\",\"Y\":2,\"X\":1", () -> mApp.getNewPos() != null);
		// Row 2, column 1 is index 2 * 8 + 1 = 17 of the state string.
		assertEquals('B', mGame.mReversiView.getState().charAt(2 * 8 + 1));

		// The peer stops the game: it is stopped here too
		peer("\"Job\":\"C_STOP\"", () -> !mApp.isOnlineGameOn);
		assertEquals("0", Pref.getPlayer2(mApp));
	}

	@Test
	public void askedPeerJoinsAndBackToLocalStopsTheGame() throws Exception {
		// Here the reset button asks the peer to start, with Status 0.
		mGame.findViewById(0x05).performClick();
		assertEquals(0, sent("Q_START").getInt("Status"));
		peer("\"Job\":\"A_START\",\"isJoinIn\":true,\"isBlack\":false", () -> mApp.isOnlineGameOn);
		// The peer took white, so this side is player 1 and the peer, again "9", is player 2.
		assertEquals("-1", Pref.getPlayer1(mApp));
		assertEquals("9", Pref.getPlayer2(mApp));
		// This side is black and moves first.
		ReversiViewTest.tap(mGame, 2, 3);
		assertEquals(ReversiViewTest.AFTER_23, mGame.mReversiView.getState());

		mGame.mLocalMode.setChecked(true);
		// Turning local mode back on asks first; confirming sends C_STOP and resets both players
		// to "0".
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		sent("C_STOP");
		assertFalse(mApp.isOnlineGameOn);
		assertEquals("0", Pref.getPlayer1(mApp));
		assertEquals("0", Pref.getPlayer2(mApp));
		// The game goes on locally
		assertEquals(ReversiViewTest.AFTER_23, mGame.mReversiView.getState());
	}
}
