/*
 * Covers the peer screen reached from the board's find-peer button. A Robolectric shadow replaces
 * the Wi-Fi P2P manager: discovery does nothing, and every peer request is answered with the
 * static sPeers list. Helpers build devices, set that list and broadcast a peers-changed intent,
 * drain the service's handler looper and then the main looper, and answer the phone-state
 * permission request. The test first makes Ann a buddy by finding her while connected. It then
 * walks through permission denial and grant, this device and the peer rows with status and icon,
 * the detail pane, connect, the group-owner display, disconnect and a fresh discovery.
 */
package com.fenlerix.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.ActivityGame;
import com.gun0912.tedpermission.TedPermissionActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** From the board's find-peer button, ActivityPeer: this device, the peers with status and buddy icon, a peer's details, connect and disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeerScreenTest.ShadowRadio.class)
public class PeerScreenTest {

	/** The radio: discovery is only taken, and the peers it finds are those of sPeers. */
	@Implements(WifiP2pManager.class)
	public static class ShadowRadio extends ShadowWifiP2pManager {
		/**
		 * Set by found() and read by requestPeers, so it must be assigned before any peers-changed
		 * broadcast makes the app ask for peers.
		 */
		static WifiP2pDeviceList sPeers;

		@Implementation
		protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {}

		@Implementation
		protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
			// Answers on the caller's thread with whatever list is set at the time of the call.
			l.onPeersAvailable(sPeers);
		}
	}

	static WifiP2pDevice device(String name, String address, int status) {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceName = name;
		d.deviceAddress = address;
		d.status = status;
		return d;
	}

	static WifiP2pDeviceList peers(WifiP2pDevice... d) {
		// The varargs go into a new ArrayList, which becomes the list the radio reports.
		return new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(Arrays.asList(d)));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int icon(View row) {
		// Returns the resource id the icon's drawable was created from, so rows can be compared
		// with R.drawable constants.
		return shadowOf(((ImageView) row.findViewById(R.id.peer_icon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Drains the service handler's looper first and then the main looper, so the work each side
	 * posts is done before any assertion.
	 */
	static void idle(ConnectionService service) {
		shadowOf(service.getHandler().getLooper()).idle();
		TestSupport.idleMain();
	}

	/** The radio finds these peers and tells the app, which asks for them. */
	static void found(ConnectionService service, WifiP2pDevice... d) {
		// The list is set before the broadcast because the app answers that broadcast by
		// requesting peers.
		ShadowRadio.sPeers = peers(d);
		TestSupport.app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		idle(service);
	}

	/** The board's find-peer button; the user answers the permission request. */
	static void findPeer(ActivityGame game, int answer) {
		game.findViewById(R.id.find_peer).performClick();
		Intent ask = shadowOf(game).getNextStartedActivity();
		// Building TedPermissionActivity from the board's intent makes it ask for the permission,
		// and the shadow records that request.
		Activity asking = Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get();
		// The system permission request shows up as the next intent started on the board's shadow.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(game).getNextStartedActivity().getAction());
		ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
		// The answer is the single grant result for READ_PHONE_STATE.
		asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { answer });
		TestSupport.idleMain();
	}

	@Test
	public void findPeerAsksPermissionShowsDevicesAndPeersAndConnectsThroughDetails() throws Exception {
		ConnectionService service = TestSupport.createService();
		ActivityGame game = TestSupport.startGame();
		MainApp app = TestSupport.app();
		// Ann was connected once, so she is a buddy
		WifiP2pDevice ann = device("Ann", "02:00:00:00:00:0a", WifiP2pDevice.CONNECTED);
		found(service, ann);
		shadowOf(app.getP2PManager()).setConnectionInfo(app.getP2PChannel(), TestSupport.groupInfo(false));
		app.sendBroadcast(TestSupport.connectionChanged(true));
		idle(service);
		// Ann, now available, is found again and the group ends. She stays marked as having been
		// connected, which the buddy icon later shows.
		ann.status = WifiP2pDevice.AVAILABLE;
		found(service, ann);
		app.sendBroadcast(TestSupport.connectionChanged(false));
		idle(service);

		// A denial starts no peer screen and shows the phone-state denial toast. A grant then
		// starts ActivityPeer.
		findPeer(game, PackageManager.PERMISSION_DENIED);
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(game.getString(R.string.permission_denied_phonestate), ShadowToast.getTextOfLatestToast());
		findPeer(game, PackageManager.PERMISSION_GRANTED);
		Intent toPeer = shadowOf(game).getNextStartedActivity();
		assertEquals(ActivityPeer.class.getName(), toPeer.getComponent().getClassName());

		// The new ActivityPeer is marked as the top activity before it is built, so it is treated
		// as the activity in front.
		TestSupport.setTopActivity(ActivityPeer.class);
		Activity peer = Robolectric.buildActivity(ActivityPeer.class, toPeer).setup().get();
		View list = peer.getFragmentManager().findFragmentById(R.id.frag_list).getView();
		View detail = peer.getFragmentManager().findFragmentById(R.id.frag_detail).getView();
		View progress = list.findViewById(R.id.progress_discovery);
		assertEquals(View.VISIBLE, progress.getVisibility());	// discovery started on resume
		assertEquals(View.GONE, detail.getVisibility());

		// The this-device broadcast fills the list header with the name "Me" and the status text
		// "Available".
		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(
				WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("Me", "02:00:00:00:00:01", WifiP2pDevice.AVAILABLE)));
		idle(service);
		assertEquals("Me", text(list, R.id.my_name));
		assertEquals("Available", text(list, R.id.my_status));

		// the peers found end the discovery
		found(service, ann, device("Bob", "02:00:00:00:00:0b", WifiP2pDevice.INVITED));
		assertEquals(View.GONE, progress.getVisibility());
		ListView lv = (ListView) list.findViewById(R.id.list_peers);
		// The rows come in no set order, so Bob's index is read from item 0 and Ann takes the
		// other. If item 0 is Bob, then bob = 0 and Ann's row is 1 - 0 = 1.
		int bob = "Bob".equals(((WifiP2pDevice) lv.getAdapter().getItem(0)).deviceName) ? 0 : 1;	// in no set order
		View row0 = lv.getAdapter().getView(1 - bob, null, lv), row1 = lv.getAdapter().getView(bob, null, lv);
		assertEquals("Ann", text(row0, R.id.peer_name));
		assertEquals("Available", text(row0, R.id.peer_status));
		// Ann, once connected, gets the buddy icon; Bob, never connected, gets the machine icon.
		assertEquals(R.drawable.ic_status_buddy1, icon(row0));
		assertEquals("Bob", text(row1, R.id.peer_name));
		assertEquals("Invited", text(row1, R.id.peer_status));
		assertEquals(R.drawable.ic_status_machine, icon(row1));

		// a tapped peer shows in the detail, whose button asks Wi-Fi Direct to connect
		lv.performItemClick(row1, bob, bob);
		assertEquals(View.VISIBLE, detail.getVisibility());
		// The detail shows the tapped peer, here Bob's address.
		assertEquals("02:00:00:00:00:0b", text(detail, R.id.detail_address));
		detail.findViewById(R.id.btn_connect).performClick();
		idle(service);
		assertEquals("Trying to connect..", ShadowToast.getTextOfLatestToast());

		// connected as the group's owner: it shows; disconnect removes the group and hides the detail
		TestSupport.becomeGroupOwner(service);
		// The detail names this phone as the group owner, and the list shows its own disconnect
		// button.
		assertEquals(peer.getString(R.string.wifi_owner_me), text(detail, R.id.group_owner));
		assertEquals(View.VISIBLE, list.findViewById(R.id.btn_list_disconnect).getVisibility());
		detail.findViewById(R.id.btn_disconnect).performClick();
		idle(service);
		assertEquals(View.GONE, detail.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.btn_list_disconnect).getVisibility());
		app.sendBroadcast(TestSupport.connectionChanged(false));	// the group is gone
		idle(service);

		// the discover menu item starts another discovery
		shadowOf(peer).clickMenuItem(R.id.atn_direct_discover);
		// The progress shows again because a new discovery has started.
		assertEquals(View.VISIBLE, progress.getVisibility());
	}
}
