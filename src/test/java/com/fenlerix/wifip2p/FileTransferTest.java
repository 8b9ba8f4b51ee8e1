/*
 * Exercises file sending, from the board's file button through the peer link to a whole file on
 * disk. Each test starts the app, the board and the connection service, grants storage writing,
 * and closes the client link afterwards. A TestSupport.Peer takes the other end of the message
 * link: it captures the outgoing offer (2101) and answer (2102) and sends them back, so this one
 * phone acts as both sender and receiver. The other cases cover a content URI with no row, a
 * socket dropped mid-transfer, a group lost while picking, a cancelled pick and a group with no
 * peer yet.
 */
package com.fenlerix.wifip2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.wifip2p.file.Consts;
import com.fenlerix.wifip2p.file.FileReceiveThread;
import com.fenlerix.wifip2p.file.FileSendThread;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
	private MainApp mApp;
	private ActivityGame mGame;
	private ConnectionService mService;

	@Before
	public void setUp() {
		mApp = TestSupport.app();
		mGame = TestSupport.startGame();
		mService = TestSupport.createService();
		// The receiving side writes files under Constants.BASE_DIR on external storage, so writing
		// is granted before any test runs.
		shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void closeLink() {
		mService.mConnManager.closeClient();
	}

	// the toolbar's file button, then the picker answers request code 20
	private void pick(int resultCode, Intent data) {
		// The click starts the file picker for a result; answerPick then plays the picker's reply.
		mGame.findViewById(R.id.file_transfer).performClick();
		answerPick(resultCode, data);
	}

	/**
	 * Takes the picker intent the board started and requires its request code to be 20. It then
	 * hands the given result back to the board and idles the main looper so the board finishes
	 * handling it.
	 */
	private void answerPick(int resultCode, Intent data) {
		ShadowActivity game = shadowOf(mGame);
		ShadowActivity.IntentForResult picker = game.getNextStartedActivityForResult();
		assertEquals(20, picker.requestCode);
		game.receiveResult(picker.intent, resultCode, data);
		TestSupport.idleMain();
	}

	/**
	 * Scans every thread the JVM knows of. Tests poll this until no send or receive thread is
	 * alive, so a transfer has fully ended before its results are checked.
	 */
	private static boolean fileThreadsAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ((t instanceof FileSendThread || t instanceof FileReceiveThread) && t.isAlive()) return true;
		}
		return false;
	}

	/** A content provider whose picked item is gone: its query finds no row. */
	public static class Gone extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * The MatrixCursor has the requested columns but no rows, so any lookup of a picked item
		 * finds nothing.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void pickedFileArrivesWholeInSettingsFolder() throws Exception {
		byte[] content = new byte[5000];
		// Seed 15 gives the same 5000 bytes on every run.
		new Random(15).nextBytes(content);
		File src = File.createTempFile("photo", ".png");
		Files.write(src.toPath(), content);
		TestSupport.Peer peer = new TestSupport.Peer(mService);

		pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
		List<String> sent = peer.awaitReceived(1);
		JSONObject ask = new JSONObject(sent.get(0));
		// The first message out is the offer: code 2101, with the source file's name and its size
		// of 5000 bytes.
		assertEquals(2101, ask.getInt("EXTRA_MSG"));
		assertEquals(src.getName(), ask.getString("FName"));
		assertEquals(5000, ask.getLong("FSize"));

		// the peer hands both back: this phone receives too, opens its file server, answers, copies
		peer.send(sent.get(0));
		peer.awaitReceived(2);
		JSONObject ans = new JSONObject(sent.get(1));
		assertEquals(2102, ans.getInt("EXTRA_MSG"));
		peer.send(sent.get(1));
		// The copy is over only once the board has started the viewer and no file thread remains
		// alive.
		TestSupport.await(() -> shadowOf(mGame).peekNextStartedActivity() != null && !fileThreadsAlive());

		// opened where it landed: under the base folder, named by the time, whole
		Intent view = shadowOf(mGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File got = new File(view.getData().getPath());
		assertTrue(got.getPath(), got.getPath().startsWith(Constants.BASE_DIR + File.separator));
		// The name is "wifidi-", then 8 digits, an underscore, 6 digits, and the source's ".png"
		// extension.
		assertTrue(got.getName(), got.getName().matches("wifidi-\\d{8}_\\d{6}\\.png"));
		assertArrayEquals(content, Files.readAllBytes(got.toPath()));

		// the sending phone's last progress word (the receiving phone's dialog says "Receiving...")
		CharSequence last = null;
		// Both sides show progress dialogs. Skipping the ones that read "Receiving..." leaves the
		// last message set by the sending side.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			CharSequence msg = shadowOf((ProgressDialog) d).getMessage();
			if (!"Receiving...".equals(msg.toString())) last = msg;
		}
		assertEquals("File sent completely", last);

		// a content URI that finds no file is reported
		Robolectric.setupContentProvider(Gone.class, "gone");
		pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/1")));
		// The toast is the failed_finding_file string followed directly by the URI, with no
		// separator.
		assertEquals(mApp.getString(R.string.failed_finding_file) + "content://gone/1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void transferCutOffMidwayIsReportedNotOpened() throws Exception {
		TestSupport.Peer peer = new TestSupport.Peer(mService);
		// The offer comes straight from the peer with FSize 5000, so this phone only receives.
		peer.send("{\"EXTRA_MSG\":2101,\"URI\":\"content://x/1\",\"FName\":\"a.txt\",\"FSize\":5000}");
		peer.awaitReceived(1);	// the answer: this phone's file server is open
		Socket s = new Socket(InetAddress.getLoopbackAddress(), Consts.FILE_PORT);
		// Only 100 of the 5000 announced bytes are written.
		s.getOutputStream().write(new byte[100]);
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);	// receiving has begun
		// With SO_LINGER on and a timeout of 0, close resets the TCP connection instead of ending
		// the stream normally, so the receiver reads an error, not a short end of file.
		s.setSoLinger(true, 0);	// then the link drops
		s.close();
		TestSupport.await(() -> !fileThreadsAlive());
		TestSupport.idleMain();
		// No viewer is started for the partial file.
		assertNull(shadowOf(mGame).getNextStartedActivity());
		assertEquals("Receiving error occured.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clientWhoseGroupGoesWhilePickingSaysLostReceiver() throws Exception {
		// The shadowed manager reports a group joined as a client, and the connection-changed
		// broadcast makes the app read it.
		shadowOf(mApp.getP2PManager()).setConnectionInfo(mApp.getP2PChannel(), TestSupport.groupInfo(false));
		mApp.sendBroadcast(TestSupport.connectionChanged(true));
		PeerScreenTest.idle(mService);
		mGame.findViewById(R.id.file_transfer).performClick();
		// The group ends after the picker has started but before its result arrives, so the pick
		// is answered with no receiver left.
		mApp.sendBroadcast(TestSupport.connectionChanged(false));
		PeerScreenTest.idle(mService);
		answerPick(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.txt")));
		assertEquals(mApp.getString(R.string.lost_receiver), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledPickShowsToastAndMissingReceiverSaysLostReceiver() throws Exception {
		// the group is formed but no peer has joined this phone's server yet
		TestSupport.becomeGroupOwner(mService);
		pick(Activity.RESULT_CANCELED, null);
		assertEquals(mApp.getString(R.string.choose_file_cancel), ShadowToast.getTextOfLatestToast());
		// With no peer joined, even a picked file gets the lost_receiver toast.
		pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.txt")));
		assertEquals(mApp.getString(R.string.lost_receiver), ShadowToast.getTextOfLatestToast());
	}
}
