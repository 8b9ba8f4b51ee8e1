package com.fenlerix.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;


import com.fenlerix.TestSupport;
import com.fenlerix.janusi.MainApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The socket link on Constants.WFD_PORT, started as ConnectionService starts it; loopback sockets stand in for the other phones. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
	private final ConnectionService mService = TestSupport.createService();
	private final MainApp mApp = TestSupport.app();

	@After
	public void closeLink() {
		mService.mConnManager.closeClient();
	}

	static BufferedReader reader(Socket s) throws Exception {
		s.setSoTimeout(5000);
		return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
	}

	@Test
	public void ownerLinkCarriesWholeMessagesBothWaysRelaysChatAndDropsBrokenPeer() throws Exception {
		// both callbacks may start the server: the second start leaves the first server working
		mService.onConnectionInfoAvailable(TestSupport.groupInfo(true));
		mService.onConnectionInfoAvailable(TestSupport.groupInfo(true));
		shadowOf(mService.getHandler().getLooper()).idle();
		Socket a = new Socket(InetAddress.getLoopbackAddress(), Constants.WFD_PORT);
		Socket b = new Socket(InetAddress.getLoopbackAddress(), Constants.WFD_PORT);
		TestSupport.await(() -> mApp.getOppositeAddrs() != null && mApp.getOppositeAddrs().length == 2);
		assertEquals("127.0.0.1", mApp.getOppositeAddr());

		// two chat messages from a, the first split inside a two-byte letter, the second glued to it
		String m1 = "{\"sender\":\"Ann\",\"msg\":\"h\u00e9llo\",\"time\":\"1\"}";
		String m2 = "{\"sender\":\"Ann\",\"msg\":\"again\",\"time\":\"2\"}";
		byte[] bytes = (m1 + "\n" + m2 + "\n").getBytes(StandardCharsets.UTF_8);
		OutputStream out = a.getOutputStream();
		out.write(bytes, 0, 25);
		out.flush();
		Thread.sleep(100);
		out.write(bytes, 25, bytes.length - 25);
		TestSupport.await(() -> mApp.getMessageArray().length() == 2);
		assertEquals("h\u00e9llo", mApp.getMessageArray().getJSONObject(0).getString(Constants.MSG_CONTENT));
		assertEquals("again", mApp.getMessageArray().getJSONObject(1).getString(Constants.MSG_CONTENT));
		// the owner passes chat on to its other client, not back to the sender
		BufferedReader rb = reader(b);
		assertEquals(m1, rb.readLine());
		assertEquals(m2, rb.readLine());

		// the app's message reaches every client
		mApp.sendNotification("hi");
		for (BufferedReader r : new BufferedReader[] { reader(a), rb }) {
			JSONObject got = new JSONObject(r.readLine());
			assertEquals(Constants.MSG_NOTIFY, got.getInt(Constants.MSG_EXTRA_JOB));
			assertEquals("hi", got.getString("Message"));
		}

		// a peer that goes away is dropped; with none left there is no receiver
		a.close();
		TestSupport.await(() -> mApp.getOppositeAddrs() != null && mApp.getOppositeAddrs().length == 1);
		b.close();
		TestSupport.await(() -> mApp.getOppositeAddrs() == null);
	}

	@Test
	public void destroyedServiceClosesItsLinkAndTheNextOneServes() throws Exception {
		mService.onConnectionInfoAvailable(TestSupport.groupInfo(true));
		shadowOf(mService.getHandler().getLooper()).idle();
		mService.onDestroy();
		Thread work = mService.getHandler().getLooper().getThread();
		work.join(5000);
		assertFalse(work.isAlive());
		WifiDirectBroadcastTest.assertLinkClosed();

		// the system starts the service again: the new one serves the link
		ConnectionService next = Robolectric.buildService(ConnectionService.class).create().get();
		assertSame(next, ConnectionService.getInstance());
		next.onConnectionInfoAvailable(TestSupport.groupInfo(true));
		shadowOf(next.getHandler().getLooper()).idle();
		new Socket(InetAddress.getLoopbackAddress(), Constants.WFD_PORT).close();
		next.onDestroy();
	}

	@Test
	public void clientConnectsToOwnerAndTalks() throws Exception {
		try (ServerSocket owner = new ServerSocket(Constants.WFD_PORT, 1, InetAddress.getLoopbackAddress())) {
			owner.setSoTimeout(5000);
			mService.onConnectionInfoAvailable(TestSupport.groupInfo(false));
			shadowOf(mService.getHandler().getLooper()).idle();
			Socket s = owner.accept();
			s.getOutputStream().write("{\"msg\":\"yo\"}\n".getBytes(StandardCharsets.UTF_8));
			TestSupport.await(() -> mApp.getMessageArray().length() == 1);
			mApp.sendNotification("hi");
			BufferedReader r = reader(s);
			assertEquals("hi", new JSONObject(r.readLine()).getString("Message"));
			assertEquals("127.0.0.1", mApp.getOppositeAddr());
			// Wi-Fi Direct gone: the link closes
			mService.mConnManager.closeClient();
			assertEquals(-1, r.read());
		}
	}
}
