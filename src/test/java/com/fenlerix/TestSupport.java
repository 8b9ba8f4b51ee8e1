package com.fenlerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.wifip2p.ConnectionService;

import java.lang.reflect.Field;
import java.util.Collections;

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

	/** Makes cls the top activity of the front task, as ActivityManager.getRunningTasks reports it. */
	public static void setTopActivity(Class<?> cls) {
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = new ComponentName(app(), cls);
		shadowOf(am).setTasks(Collections.singletonList(info));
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
