package com.fenlerix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.janusi.R;
import com.fenlerix.wifip2p.ConnectionService;
import com.fenlerix.wifip2p.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared test set-up: the app's service as Android creates it, the running task's top, and a peer phone on loopback. */
public final class TestSupport {

	public static MainApp app() {
		return (MainApp) RuntimeEnvironment.getApplication();
	}

	/** Creates ConnectionService as Android does; a previous test's static instance is dropped first. */
	public static ConnectionService createService() {
		setStatic(ConnectionService.class, "_sinstance", null);
		return Robolectric.buildService(ConnectionService.class).create().get();
	}

	/** Switches the automatic update check off (on by default): with it on, ActivityGame's start goes to the internet. */
	public static void noUpdateCheck() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.user_settings_key_auto_update), false).commit();
	}

	/** ActivityGame as the launcher starts it, with the update check (it goes to the store) off. */
	public static ActivityGame startGame() {
		noUpdateCheck();
		return Robolectric.buildActivity(ActivityGame.class).setup().get();
	}

	/** Wi-Fi Direct's answer for a formed group whose owner is this machine (loopback). */
	public static WifiP2pInfo groupInfo(boolean owner) {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = owner;
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		return info;
	}

	/** Makes cls the top activity of the front task, as ActivityManager.getRunningTasks reports it. */
	public static void setTopActivity(Class<?> cls) {
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = new ComponentName(app(), cls);
		shadowOf(am).setTasks(Collections.singletonList(info));
	}

	/** Wi-Fi Direct's broadcast that the group is formed (connected) or gone. */
	public static Intent connectionChanged(boolean connected) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected);
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ni);
	}

	/** Wi-Fi Direct forms a group owned by this app, and its broadcast tells the service. */
	public static void becomeGroupOwner(ConnectionService service) {
		shadowOf(app().getP2PManager()).setConnectionInfo(app().getP2PChannel(), groupInfo(true));
		app().sendBroadcast(connectionChanged(true));
		shadowOf(service.getHandler().getLooper()).idle();
		idleMain();
	}

	/** The other phone on loopback: it joins the owner's server with a plain socket; mReceived holds what the app sent it. */
	public static class Peer {
		public final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
		public final ConnectionService mService;
		final Socket mSocket;

		public Peer(ConnectionService service) throws Exception {
			mService = service;
			becomeGroupOwner(service);
			mSocket = new Socket(InetAddress.getLoopbackAddress(), Constants.WFD_PORT);
			await(() -> app().getOppositeAddrs() != null);
			final BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
			new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) mReceived.add(line);
				} catch (IOException closed) {
				}
			}).start();
		}

		public void send(String message) throws IOException {
			mSocket.getOutputStream().write((message + "\n").getBytes(StandardCharsets.UTF_8));
		}

		public List<String> awaitReceived(int n) throws Exception {
			await(() -> mReceived.size() >= n);
			return mReceived;
		}

		/** The peer leaves, then the group is gone: the app closes its server. */
		public void close() throws IOException {
			mSocket.close();
			app().sendBroadcast(connectionChanged(false));
			shadowOf(mService.getHandler().getLooper()).idle();
		}
	}

	/** Runs the main looper until done holds (5 s at most). */
	public static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			idleMain();
			Thread.sleep(20);
		}
		idleMain();
		assertTrue(done.call());
	}

	/** The player of the sound MainApp.playSound started last. */
	public static MediaPlayer player() throws ReflectiveOperationException {
		Field f = MainApp.class.getDeclaredField("mp");
		f.setAccessible(true);
		return (MediaPlayer) f.get(null);
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void setStatic(Class<?> cls, String name, Object value) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
