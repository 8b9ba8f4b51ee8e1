package com.fenlerix.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.NetworkGameBroker;
import com.fenlerix.janusi.R;
import com.fenlerix.wifip2p.ActivityPeer;
import com.fenlerix.wifip2p.chat.ActivityChat;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityGameTest {

	@Test
	public void soundToggleAndVolumeBar() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ActivityGame activity = TestSupport.startGame();
		MainApp app = TestSupport.app();
		Field player = MainApp.class.getDeclaredField("mp");
		player.setAccessible(true);

		app.playSound(MainApp.SOUND_PUT);
		assertEquals(null, player.get(null));

		View sound = activity.findViewById(0x04);
		sound.performClick();
		assertTrue(app.isSoundOn());
		app.playSound(MainApp.SOUND_FLIP);
		assertTrue(((MediaPlayer) player.get(null)).isPlaying());

		SeekBar volume = null;
		ViewGroup header = (ViewGroup) sound.getParent();
		for (int i = 0; i < header.getChildCount(); i++) {
			if (header.getChildAt(i) instanceof SeekBar) volume = (SeekBar) header.getChildAt(i);
		}
		volume.setProgress(3);
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void toolbarHidesAfterFiveSecondsAndQuitAsksFirst() {
		ActivityGame activity = TestSupport.startGame();
		View toolbar = activity.findViewById(R.id.controls);

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, toolbar.getVisibility());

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
		List<String> sent = TestSupport.recordOutgoing(TestSupport.createService());
		MainApp app = TestSupport.app();
		app.setConnectionInfo(TestSupport.groupInfo(false));
		activity.setOnlineGameOn(true, "Peer");
		TestSupport.idleMain();
		assertTrue(activity.isOnlineGameEnabled());

		activity.findViewById(R.id.action_quit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		assertFalse(app.isOnlineGameOn);
		assertTrue(activity.isFinishing());
		assertTrue(TestSupport.awaitSent(sent, 1).get(0).contains(NetworkGameBroker.NTF_STOP));
	}

	@Test
	public void toolbarOpensPeerScreenWithPhoneStatePermissionAndChat() {
		ActivityGame activity = TestSupport.startGame();
		activity.findViewById(R.id.find_peer).performClick();
		TestSupport.idleMain();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.permission_denied_phonestate), ShadowToast.getTextOfLatestToast());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity.findViewById(R.id.find_peer).performClick();
		assertEquals(ActivityPeer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.open_chat).performClick();
		TestSupport.idleMain();
		assertEquals(ActivityChat.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
