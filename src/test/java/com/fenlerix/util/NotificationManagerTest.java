/*
 * Drives the game board with a simulated peer on the connection service and checks the board's
 * notice bar. Three JSON messages from the peer become three text lines in arrival order, prefixed
 * with the sender's name. The lines stay for three seconds of main-looper time, and then the
 * emptied bar hides. A toolbar button then toggles the bar's visibility. The peer link is opened
 * inside the test and closed in the after-hook.
 */
package com.fenlerix.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.ActivityGame;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
	private TestSupport.Peer mPeer;

	@After
	public void closeLink() throws Exception {
		mPeer.close();
	}

	@Test
	public void peerNoticesShowInTheBoardsBarForTheirTime() throws Exception {
		ActivityGame game = TestSupport.startGame();
		mPeer = new TestSupport.Peer(TestSupport.createService());
		LinearLayout bar = game.findViewById(R.id.notiBar);

		// Only the first message carries its own text; the two that follow give only a job code,
		// and the expected lines show each code mapped to a fixed camera notice.
		mPeer.send("{\"EXTRA_MSG\":1900,\"DeviceName\":\"Bob\",\"Message\":\"Ready?\"}");
		mPeer.send("{\"EXTRA_MSG\":3101,\"DeviceName\":\"Bob\"}");
		mPeer.send("{\"EXTRA_MSG\":3102,\"DeviceName\":\"Bob\"}");
		// The messages arrive on another thread, so the test polls until all three lines exist
		// before reading them.
		TestSupport.await(() -> bar.getChildCount() == 3);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("[Bob] Ready?", line(bar, 0).getText().toString());
		assertEquals("[Bob] Camera ON.", line(bar, 1).getText().toString());
		assertEquals("[Bob] Camera OFF.", line(bar, 2).getText().toString());

		// MainApp shows a peer's notice for 3 s; then the empty bar hides
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		// After 2900 of the 3000 ms, every line is still shown.
		assertEquals(3, bar.getChildCount());
		// Another 200 ms brings the total to 3100 ms, past the 3000 ms mark, so every line is
		// removed and the bar goes to GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, bar.getChildCount());
		assertEquals(View.GONE, bar.getVisibility());

		// the toolbar's file button hides and shows the bar
		View toggle = ((ViewGroup) game.getToolbarView()).getChildAt(3);
		// Child 3 of the toolbar is taken as the file button. The bar is empty here, so the first
		// click shows it and the second hides it again.
		toggle.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		toggle.performClick();
		assertEquals(View.GONE, bar.getVisibility());
	}

	private static TextView line(LinearLayout bar, int i) {
		return (TextView) bar.getChildAt(i);
	}
}
