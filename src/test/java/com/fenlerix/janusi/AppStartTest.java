/*
 * Boots the app through the entry points Android uses and checks the first screen. The launcher
 * activity is looked up from the manifest rather than named. The service is built from the very
 * intent MainApp queued at start, and the board is found by walking the view tree. Native graphics
 * mode lets the screen be drawn into a real bitmap, so the saved PNG holds actual pixels.
 */
package com.fenlerix.janusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.fenlerix.TestSupport;
import com.fenlerix.reversi.ReversiView;
import com.fenlerix.wifip2p.ConnectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (README: the start command): the launcher activity from the
 * manifest, MainApp as the Application, ConnectionService from the intent MainApp starts; then
 * leaves a picture of the screen in target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void startShowsTheBoard() throws Exception {
		MainApp app = TestSupport.app();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// Exactly one activity may answer the launcher intent, so launchers.get(0) below is the
		// start activity.
		assertEquals(1, launchers.size());

		// MainApp queued this intent while the application was created; building the service from
		// it runs the service as that start would.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		// Cleared so getInstance() below reports this service, not one left by an earlier test in
		// the same JVM.
		TestSupport.setStatic(ConnectionService.class, "_sinstance", null);
		// create() then startCommand with flags 0 and start id 1, the order Android calls them in.
		Robolectric.buildService(ConnectionService.class, serviceIntent).create().startCommand(0, 1);
		assertNotNull(ConnectionService.getInstance());

		TestSupport.noUpdateCheck(); // the store page is beyond this machine
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		// Setup runs the activity through resume, and by then MainApp must point at this very
		// activity.
		assertSame(activity, app.mBaseActivity);

		// the board with its 4 stones
		String board = findBoard(activity.getWindow().getDecorView()).getState().substring(0, 64);
		// The first 64 characters are the cells, so 2 B and 2 W mean the opening position.
		assertEquals(2, board.chars().filter(c -> c == 'B').count());
		assertEquals(2, board.chars().filter(c -> c == 'W').count());
		// the header: settings button, sound toggle, reset button; the toolbar is hidden
		assertTrue(activity.findViewById(0x01) instanceof ImageButton);
		assertTrue(activity.findViewById(0x04) instanceof ToggleButton);
		assertTrue(activity.findViewById(0x05) instanceof ImageButton);
		assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());

		View screen = activity.getWindow().getDecorView();
		// The decor view has its laid-out size after setup; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", "app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
	}

	/**
	 * Depth-first search for the first ReversiView; a view that is not a group ends the loop at
	 * once, and null means none in that branch.
	 */
	private static ReversiView findBoard(View v) {
		if (v instanceof ReversiView) return (ReversiView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ReversiView found = findBoard(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
