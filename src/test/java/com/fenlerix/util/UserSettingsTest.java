/*
 * Follows the settings flow from end to end. The board's settings button starts UserSettings for a
 * result with request code 1. The preferences edited there change where FileReceiveThread saves
 * files and whether a chat notification carries sound and vibration. The values survive into a new
 * UserSettings instance, and handing RESULT_OK back to the board passes the user name to the Wi-Fi
 * P2P manager. The same receiver and service objects are checked before and after editing, which
 * shows that the settings are read when used, not fixed at construction.
 */
package com.fenlerix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.wifip2p.ConnectionService;
import com.fenlerix.wifip2p.Constants;
import com.fenlerix.wifip2p.chat.MessageRow;
import com.fenlerix.wifip2p.file.FileReceiveThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

	@Test
	public void toolbarOpensSettingsWhoseValuesAreKeptAndUsed() {
		MainApp app = TestSupport.app();
		ConnectionService service = TestSupport.createService();
		ActivityGame game = TestSupport.startGame();
		game.findViewById(R.id.action_settings).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(UserSettings.class.getName(), sent.intent.getComponent().getClassName());
		assertEquals(1, sent.requestCode);

		// defaults: files go to the base folder, a chat notice sounds and vibrates
		FileReceiveThread receiver = new FileReceiveThread(app);
		// Before any edit, the save folder is the base folder itself, with no subfolder.
		assertEquals(Constants.BASE_DIR, receiver.getSaveFolder());
		Notification n = chatNotice(service);
		assertNotNull(n.sound);
		assertNotNull(n.vibrate);

		// an empty user name takes this device's name
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = "Phone";
		// This gives the device name that the empty user-name preference falls back to, which the
		// next assertions read as "Phone".
		app.updateThisDevice(device);

		// The activity is built from the same intent the board sent, so the board can later
		// receive it back as a result.
		UserSettings settings = Robolectric.buildActivity(UserSettings.class, sent.intent).setup().get();
		EditTextPreference name = (EditTextPreference) settings.findPreference(app.getString(R.string.user_settings_key_user_name));
		assertEquals("Phone", name.getText());
		name.setText("Alice");
		((EditTextPreference) settings.findPreference(app.getString(R.string.user_settings_key_file_folder))).setText("photos/");
		((CheckBoxPreference) settings.findPreference(app.getString(R.string.user_settings_key_sound))).setChecked(false);
		((CheckBoxPreference) settings.findPreference(app.getString(R.string.user_settings_key_vibrate))).setChecked(false);
		settings.finish();

		// The folder text "photos/" becomes BASE_DIR + "/photos": it is joined with a slash, and
		// the trailing slash is dropped.
		assertEquals(Constants.BASE_DIR + "/photos", receiver.getSaveFolder());
		n = chatNotice(service);
		assertNull(n.sound);
		assertNull(n.vibrate);
		// This second instance is built without the board's intent. It still reads "Alice" and an
		// unchecked sound box, so the values were stored, not held by the first activity.
		UserSettings again = Robolectric.buildActivity(UserSettings.class).setup().get();
		assertEquals("Alice", ((EditTextPreference) again.findPreference(app.getString(R.string.user_settings_key_user_name))).getText());
		assertFalse(((CheckBoxPreference) again.findPreference(app.getString(R.string.user_settings_key_sound))).isChecked());

		// back on the board, the user name becomes this device's Wi-Fi Direct name
		final List<String> names = new ArrayList<String>();
		// This manager subclass records every name passed to setDeviceName in place of the radio,
		// so the test can see what the board sends.
		app.setP2PManager(new WifiP2pManager(null) {
			@Override
			public void setDeviceName(Channel c, String devName, ActionListener listener) {
				names.add(devName);
			}
		});
		// The same intent and request code 1 go back as RESULT_OK, which is the path that applies
		// the stored user name.
		shadowOf(game).receiveResult(sent.intent, Activity.RESULT_OK, null);
		// Exactly one call is expected, and it carries the edited name.
		assertEquals("[Alice]", names.toString());
	}

	/**
	 * Posts a chat notification for a message from "Bob", then reads back the notification with id
	 * 1 from the shadowed system notification manager. Each call gives the current state of sound
	 * and vibration.
	 */
	private static Notification chatNotice(ConnectionService service) {
		service.showNotification(new MessageRow("Bob", "hi", ""));
		android.app.NotificationManager nm = (android.app.NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}
}
