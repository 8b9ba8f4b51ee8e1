package com.fenlerix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.wifip2p.ConnectionService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

	@Test
	public void peerNoticesShowInTheBoardsBarForTheirTime() throws Exception {
		ConnectionService service = TestSupport.createService();
		ActivityGame game = TestSupport.startGame();
		LinearLayout bar = game.findViewById(R.id.notiBar);

		TestSupport.receive(service, "{\"EXTRA_MSG\":1900,\"DeviceName\":\"Bob\",\"Message\":\"Ready?\"}");
		TestSupport.receive(service, "{\"EXTRA_MSG\":3101,\"DeviceName\":\"Bob\"}");
		TestSupport.receive(service, "{\"EXTRA_MSG\":3102,\"DeviceName\":\"Bob\"}");
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("[Bob] Ready?", line(bar, 0).getText().toString());
		assertEquals("[Bob] Camera ON.", line(bar, 1).getText().toString());
		assertEquals("[Bob] Camera OFF.", line(bar, 2).getText().toString());
		int noticeColor = ((ColorDrawable) line(bar, 0).getBackground()).getColor();

		// MainApp shows a notice for 5 s; then the empty bar hides
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(3, bar.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, bar.getChildCount());
		assertEquals(View.GONE, bar.getVisibility());

		// an invalid own address is warned in the warning colour, a valid one is not
		TestSupport.setTopActivity(ActivityGame.class);
		TestSupport.app().setMyAddr("192.168.49.1");
		TestSupport.idleMain();
		assertEquals(0, bar.getChildCount());
		TestSupport.app().setMyAddr("192.168.49.256");
		TestSupport.idleMain();
		assertEquals("Invalid IP address: 192.168.49.256", line(bar, 0).getText().toString());
		assertNotEquals(noticeColor, ((ColorDrawable) line(bar, 0).getBackground()).getColor());

		// the toolbar's file button hides and shows the bar
		View toggle = ((ViewGroup) game.getToolbarView()).getChildAt(3);
		toggle.performClick();
		assertEquals(View.GONE, bar.getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	private static TextView line(LinearLayout bar, int i) {
		return (TextView) bar.getChildAt(i);
	}
}
