package com.fenlerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.janusi.R;
import com.fenlerix.wifip2p.ConnectionManager;
import com.fenlerix.wifip2p.ConnectionService;
import com.fenlerix.wifip2p.Constants;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared test set-up: the app's service as Android creates it, and the running task's top. */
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

	/**
	 * Every message the app pushes out to the peer from now on, collected at the socket link
	 * (ConnectionManager.pushOutData) in place of a real peer.
	 */
	public static List<String> recordOutgoing(ConnectionService service) {
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		setField(service, "mConnManager", new ConnectionManager(service) {
			@Override
			public int pushOutData(String jsonstring) {
				sent.add(jsonstring);
				return jsonstring.length();
			}
		});
		return sent;
	}

	/** Waits (5 s at most) until at least n messages went out; MainApp.sendData pushes on its own thread. */
	public static List<String> awaitSent(List<String> sent, int n) throws InterruptedException {
		for (int i = 0; i < 100 && sent.size() < n; i++) {
			idleMain();
			Thread.sleep(50);
		}
		idleMain();
		return sent;
	}

	/**
	 * Hands one text to the service as its link delivers a peer's message (MSG_PULLIN_DATA with the
	 * text under "DATA" and the peer's channel), and waits until the service's thread has handled it.
	 */
	public static void receive(ConnectionService service, String data) throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		SocketChannel channel = SocketChannel.open(server.getLocalAddress());
		server.accept();
		server.close();
		Message msg = service.getHandler().obtainMessage(Constants.MSG_PULLIN_DATA, channel);
		Bundle bundle = new Bundle();
		bundle.putString("DATA", data);
		msg.setData(bundle);
		service.getHandler().sendMessage(msg);
		shadowOf(service.getHandler().getLooper()).idle();
		idleMain();
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void setField(Object target, String name, Object value) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
