/*
 * Drives ActivityGame's header and toolbar: the sound toggle and the volume bar beside it, the
 * menu key's toolbar with its five-second hide, and the quit paths with their confirm dialogs. The
 * last test also links a loopback peer, so quitting an online game can be checked from the peer's
 * side. The after method closes that peer only when a test opened one.
 */
package com.fenlerix.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.NetworkGameBroker;
import com.fenlerix.janusi.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ActivityGameTest {
	private TestSupport.Peer mPeer;

	@After
	public void closeLink() throws Exception {
		if (mPeer != null) mPeer.close();
	}

	@Test
	public void soundToggleAndVolumeBar() throws Exception {
		// Every media source reports 100 ms and no preparation delay, so the shadow player can
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ActivityGame activity = TestSupport.startGame();
		MainApp app = TestSupport.app();
		app.playSound(MainApp.SOUND_PUT);
		// Sound starts off: playing a sound creates no player.
		assertEquals(null, TestSupport.player());

		View sound = activity.findViewById(0x04);
		sound.performClick();
		assertTrue(app.isSoundOn());
		app.playSound(MainApp.SOUND_FLIP);
		assertTrue(TestSupport.player().isPlaying());

		SeekBar volume = null;
		// The volume bar is looked up among the sound toggle's siblings in the header.
		ViewGroup header = (ViewGroup) sound.getParent();
		for (int i = 0; i < header.getChildCount(); i++) {
			if (header.getChildAt(i) instanceof SeekBar) volume = (SeekBar) header.getChildAt(i);
		}
		volume.setProgress(3);
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Progress maps straight onto the music stream's volume: 3 gives 3.
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void toolbarHidesAfterFiveSecondsAndQuitAsksFirst() {
		ActivityGame activity = TestSupport.startGame();
		View toolbar = activity.findViewById(R.id.controls);

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		// Four seconds of looper time keep the toolbar up; one more reaches five and hides it.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, toolbar.getVisibility());

		// Back is consumed and asks first; the negative answer leaves the activity running.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		back.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idleMain();
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.action_quit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitDuringAnOnlineGameStopsItAndTellsThePeer() throws Exception {
		ActivityGame activity = TestSupport.startGame();
		mPeer = new TestSupport.Peer(TestSupport.createService());
		MainApp app = TestSupport.app();
		// Marks an online game against the peer named Peer before quitting.
		activity.setOnlineGameOn(true, "Peer");
		TestSupport.idleMain();
		assertTrue(activity.isOnlineGameEnabled());

		activity.findViewById(R.id.action_quit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		assertFalse(app.isOnlineGameOn);
		assertTrue(activity.isFinishing());
		// The peer's reader thread collects lines; the first one it gets must carry the stop
		// notice.
		assertTrue(mPeer.awaitReceived(1).get(0).contains(NetworkGameBroker.NTF_STOP));
	}
}
