/*
 * Drives a game screen and a ConnectionService through a Wi-Fi Direct group forming and then
 * breaking. The group owner must open a server on Constants.WFD_PORT and record the connected peer
 * as a buddy, and a disconnect broadcast must post the broken-connection notice on the game's bar
 * and close that port. Each check probes the port over loopback.
 */
package com.fenlerix.wifip2p;

import static org.junit.Assert.assertEquals;

import android.net.wifi.p2p.WifiP2pDevice;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.ActivityGame;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wi-Fi Direct's connection broadcasts reaching ConnectionService while the board is up. */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectBroadcastTest {
	private ConnectionService mService;

	/**
	 * Runs after every test, so the connection manager's client is closed even when an assertion
	 * failed part way through.
	 */
	@After
	public void closeLink() {
		mService.mConnManager.closeClient();
	}

	@Test
	public void groupFormedOpensServerRemembersBuddyAndLossWarnsOnBoard() throws Exception {
		ActivityGame game = TestSupport.startGame();
		mService = TestSupport.createService();
		MainApp app = TestSupport.app();
		WifiP2pDevice bob = PeerScreenTest.device("Bob", "02:00:00:00:00:0b", WifiP2pDevice.CONNECTED);
		// Bob is handed to the service as an available, connected peer before the group forms, so
		// the buddy checks below can find him by his address.
		mService.onPeersAvailable(PeerScreenTest.peers(bob));

		TestSupport.becomeGroupOwner(mService);
		// Connecting and closing at once succeeds only if something listens; a refused connection
		// throws ConnectException and fails the test.
		new Socket(InetAddress.getLoopbackAddress(), Constants.WFD_PORT).close();	// the owner's server is open
		assertEquals(R.drawable.ic_status_buddy1, app.getBuddyIconId(bob.deviceAddress));
		assertEquals(1, new BuddyManager(app).isBuddy(bob.deviceAddress));	// kept for the next start
		// Clearing and then counting zero checks that clearBuddy removes every stored buddy, not
		// only Bob.
		new BuddyManager(app).clearBuddy();
		assertEquals(0, new BuddyManager(app).getCountBuddies());

		// Idling the service after the "connection lost" broadcast runs its queued work, so the
		// notice is on the bar before it is read.
		app.sendBroadcast(TestSupport.connectionChanged(false));
		PeerScreenTest.idle(mService);
		LinearLayout bar = (LinearLayout) game.findViewById(R.id.notiBar);
		// The newest notice is the bar's last child.
		assertEquals(game.getString(R.string.broken_connection),
				((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
		assertLinkClosed();
	}

	/** No server listens on the link's port any more. */
	static void assertLinkClosed() throws Exception {
		// A refused connection (ConnectException) is the pass; a connection that succeeds throws
		// AssertionError, and any other IOException propagates and fails the test too.
		try {
			new Socket(InetAddress.getLoopbackAddress(), Constants.WFD_PORT).close();
			throw new AssertionError("the link stays open");
		} catch (ConnectException closed) {
		}
	}
}
