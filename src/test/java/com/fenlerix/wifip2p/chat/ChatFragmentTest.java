/*
 * Tests the chat screen, ActivityChat, opened from the game's open_chat button or by a message
 * arriving from the peer. Sent text goes through the ConnectionService to a loopback
 * TestSupport.Peer as MessageRow JSON. Messages are kept in the app's store across closings and
 * restarts. setUp names this device "Me" through a this-device-changed broadcast, then opens the
 * peer link. Since messages cross threads, checks wait on the service's looper or poll with
 * TestSupport.await before reading the list.
 */
package com.fenlerix.wifip2p.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.wifip2p.ConnectionService;
import com.fenlerix.wifip2p.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
	private ConnectionService mService;
	private TestSupport.Peer mPeer;

	@Before
	public void setUp() throws Exception {
		mService = TestSupport.createService();
		WifiP2pDevice me = new WifiP2pDevice();
		me.deviceName = "Me";
		// The service takes its own device name from this broadcast, so rows sent later carry the
		// sender "Me".
		TestSupport.app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me));
		mPeer = new TestSupport.Peer(mService);
	}

	@After
	public void tearDown() throws Exception {
		if (ConnectionService.getInstance() != null) mPeer.close();	// a stopped service closed the link itself
	}

	/** Opens the chat and lets the service take its registration. */
	private ActivityController<ActivityChat> open(Intent intent) {
		ActivityController<ActivityChat> ctl = Robolectric.buildActivity(ActivityChat.class, intent).setup();
		shadowOf(mService.getHandler().getLooper()).idle();
		return ctl;
	}

	private static void send(ActivityChat chat, String text) {
		((EditText) chat.findViewById(R.id.chat_text)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
	}

	private static ListAdapter list(ActivityChat chat) {
		return ((ListView) chat.findViewById(R.id.chat_list)).getAdapter();
	}

	private static List<String> shown(ActivityChat chat) {
		List<String> texts = new ArrayList<String>();
		// Reads each adapter item's mMsg in list order.
		for (int i = 0; i < list(chat).getCount(); i++) texts.add(((MessageRow) list(chat).getItem(i)).mMsg);
		return texts;
	}

	/**
	 * Builds a wire message the same way the app does, so a test can play the peer's side.
	 */
	private static String json(String sender, String msg, String time) {
		return MessageRow.getAsJSONObject(new MessageRow(sender, msg, time)).toString();
	}

	@Test
	public void sendRefusesEmptyTextAndPushesRowJsonToLink() throws Exception {
		ActivityGame game = TestSupport.startGame();
		game.findViewById(R.id.open_chat).performClick();
		TestSupport.idleMain();
		Intent toChat = shadowOf(game).getNextStartedActivity();
		assertEquals(ActivityChat.class.getName(), toChat.getComponent().getClassName());
		ActivityChat chat = open(toChat).get();
		// Empty and whitespace-only texts are refused. The one-element sent list and the one-row
		// screen prove neither blank text went out or showed.
		send(chat, "");
		send(chat, "  ");
		send(chat, "hi there");
		List<String> sent = mPeer.awaitReceived(1);

		assertEquals(Arrays.asList("hi there"), shown(chat));
		MessageRow row = (MessageRow) list(chat).getItem(0);
		assertEquals("Me", row.mSender);
		assertEquals(ChatMessageAdapter.VIEW_TYPE_MYMSG, list(chat).getItemViewType(0));
		// The wire text equals the shown row's JSON, so sender, content and time match field for
		// field.
		assertEquals(Arrays.asList(MessageRow.getAsJSONObject(row).toString()), sent);
		JSONObject out = new JSONObject(sent.get(0));
		assertEquals("Me:hi there:" + row.mTime, out.getString(Constants.MSG_SENDER) + ":"
				+ out.getString(Constants.MSG_CONTENT) + ":" + out.getString(Constants.MSG_TIME));
		// A sent message clears the input box.
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_text)).getText().toString());

		// The more button opens a popup menu whose first item is help.
		chat.findViewById(R.id.chat_more).performClick();
		assertEquals(R.id.help, ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId());

		// with the service stopped, a message still shows here
		mService.onDestroy();
		// After onDestroy there is no link, yet the send still appends the row on screen.
		send(chat, "alone");
		assertEquals(Arrays.asList("hi there", "alone"), shown(chat));
	}

	@Test
	public void peerMessageOpensClosedChatThenShowsInOpenChatWithItsFields() throws Exception {
		ActivityGame game = TestSupport.startGame();
		// With no chat open, a peer's JSON starts ActivityChat with the text as FIRST_MSG and
		// posts a notification showing it. The test polls because the message arrives on another
		// thread.
		mPeer.send(json("Peer", "hello", "12:00"));
		TestSupport.await(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(ActivityChat.class.getName(), started.getComponent().getClassName());
		assertEquals("hello", started.getStringExtra("FIRST_MSG"));
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("hello", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		// the message that opened the chat shows once, as the peer's, sender and time kept
		ActivityChat chat = open(started).get();
		assertEquals(Arrays.asList("hello"), shown(chat));
		MessageRow row = (MessageRow) list(chat).getItem(0);
		assertEquals("Peer", row.mSender);
		assertEquals("12:00", row.mTime);
		assertEquals(ChatMessageAdapter.VIEW_TYPE_INMSG, list(chat).getItemViewType(0));

		// a plain text is a message holding that text; the open chat shows it, nothing else opens
		mPeer.send("plain text");
		TestSupport.await(() -> shown(chat).size() == 2);
		assertEquals(Arrays.asList("hello", "plain text"), shown(chat));
		// The only activity started was already taken above, so null here means the second message
		// opened nothing new.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void conversationIsKeptAcrossRestartAndWhileClosed() throws Exception {
		// A chat opened with no intent carries no first message.
		ActivityController<ActivityChat> ctl = open(null);
		send(ctl.get(), "mine");
		ctl.pause().stop().destroy();
		// a restarted app keeps no messages in memory; the file still has them
		TestSupport.app().clearMessages();
		mPeer.send(json("Peer", "while closed", "12:01"));
		// A length of 1 shows that the message arriving while the chat was closed was stored, and
		// "mine" is not in memory any more.
		TestSupport.await(() -> TestSupport.app().getMessageArray().length() == 1);

		// Reopening twice checks that loading from the file does not add duplicate rows.
		for (int i = 0; i < 2; i++) {
			ctl = open(null);
			assertEquals(Arrays.asList("mine", "while closed"), shown(ctl.get()));
			ctl.pause().stop().destroy();
		}
		// turned: the restored chat is the only one
		ctl = open(null).recreate();
		// recreate rebuilds the activity from saved state; a single child under frag_chat means
		// the restored fragment was not joined by a second one.
		assertEquals(1, ((ViewGroup) ctl.get().findViewById(R.id.frag_chat)).getChildCount());
	}
}
