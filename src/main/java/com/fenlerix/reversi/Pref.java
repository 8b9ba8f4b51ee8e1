/*
 * Keeps the Reversi players, the hint switch and the saved game in the default shared preferences,
 * and hosts the screen that changes the players. The activity shows PrefFragment, which fills both
 * players' lists from kind_players. When a choice changes, the fragment writes the new id through
 * setPlayer1 or setPlayer2, and that drops any name of the player's own. A name is read back from
 * the key plus "_name", else from kind_players at index id+1. getState and setState keep one
 * string under game_state.
 */
package com.fenlerix.reversi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.fenlerix.janusi.R;

import java.util.Arrays;

/**
 * The game's preference screen (player 1 / black, player 2 / white, hints) and the game's values
 * on the default shared preferences: the players' ids (index id+1 of kind_players) and names, and
 * the saved game.
 */
public class Pref extends Activity {

	static final String KEY_PLAYER1 = "player1";
	static final String KEY_PLAYER2 = "player2";
	static final String KEY_HINT = "hint";
	/**
	 * Added to a player key, so "player1" + "_name" holds player 1's own name.
	 */
	private static final String KEY_NAME = "_name";
	private static final String KEY_STATE = "game_state";
	// A person against the computer
	private static final String DEFAULT_PLAYER1 = "0";
	private static final String DEFAULT_PLAYER2 = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replacing android.R.id.content makes the fragment the activity's whole view.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefFragment()).commit();
	}

	/**
	 * The screen of res/xml/reversi_pref: a player's list names the ids "0"-"8" from kind_players.
	 */
	public static class PrefFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.reversi_pref);
			String[] kinds = getResources().getStringArray(R.array.kind_players);
			String[] ids = getResources().getStringArray(R.array.reversi_player_ids);
			// Skipping index 0 keeps the list in line with kindName's id+1 rule: entry k is
			// kinds[k+1], so id "0" shows kinds[1]. copyOfRange pads with null when kinds is
			// shorter than ids.length+1.
			CharSequence[] names = Arrays.copyOfRange(kinds, 1, 1 + ids.length);
			for (String key : new String[] { KEY_PLAYER1, KEY_PLAYER2 }) {
				ListPreference list = (ListPreference) findPreference(key);
				list.setEntries(names);
				list.setOnPreferenceChangeListener(this);
			}
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// A kind chosen here is named by kind_players
			if (KEY_PLAYER1.equals(preference.getKey()))
				setPlayer1(getActivity(), (String) newValue);
			else
				setPlayer2(getActivity(), (String) newValue);
			// Returning true lets the ListPreference store the value too; setPlayer has already
			// written the same id.
			return true;
		}
	}

	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** The name of a kind of player, from kind_players; "" for an unknown id. */
	private static String kindName(Context ctx, String id) {
		String[] kinds = ctx.getResources().getStringArray(R.array.kind_players);
		try {
			// A non-number or null id throws NumberFormatException, and an id of "-2" gives index
			// -1 and throws ArrayIndexOutOfBoundsException. Both are RuntimeExceptions and end in
			// "".
			return kinds[Integer.parseInt(id) + 1];
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String getName(Context ctx, String key, String id) {
		String name = prefs(ctx).getString(key + KEY_NAME, null);
		// Only a missing name falls back to the kind, so a stored empty name is returned as it is.
		return name != null ? name : kindName(ctx, id);
	}

	private static void setPlayer(Context ctx, String key, String id, String name) {
		SharedPreferences.Editor editor = prefs(ctx).edit().putString(key, id);
		// Without a name of its own the player is named by its kind
		if (name == null) editor.remove(key + KEY_NAME);
		else editor.putString(key + KEY_NAME, name);
		// The id and the name, or its removal, go in one commit, so they change together.
		editor.commit();
	}

	public static String getPlayer1(Context ctx) {
		return prefs(ctx).getString(KEY_PLAYER1, DEFAULT_PLAYER1);
	}

	public static String getPlayer2(Context ctx) {
		return prefs(ctx).getString(KEY_PLAYER2, DEFAULT_PLAYER2);
	}

	public static String getPlayer1Name(Context ctx) {
		return getName(ctx, KEY_PLAYER1, getPlayer1(ctx));
	}

	public static String getPlayer2Name(Context ctx) {
		return getName(ctx, KEY_PLAYER2, getPlayer2(ctx));
	}

	public static void setPlayer1(Context ctx, String id, String name) {
		setPlayer(ctx, KEY_PLAYER1, id, name);
	}

	public static void setPlayer2(Context ctx, String id, String name) {
		setPlayer(ctx, KEY_PLAYER2, id, name);
	}

	public static void setPlayer1(Context ctx, String id) {
		setPlayer(ctx, KEY_PLAYER1, id, null);
	}

	public static void setPlayer2(Context ctx, String id) {
		setPlayer(ctx, KEY_PLAYER2, id, null);
	}

	public static void setDefaultPlayer(Context ctx) {
		// These calls give no names, so both players are then named by their kinds.
		setPlayer1(ctx, DEFAULT_PLAYER1);
		setPlayer2(ctx, DEFAULT_PLAYER2);
	}

	static boolean isHintOn(Context ctx) {
		// Hints are on until the user turns them off.
		return prefs(ctx).getBoolean(KEY_HINT, true);
	}

	public static String getState(Context ctx) {
		// Null until setState first stores a game.
		return prefs(ctx).getString(KEY_STATE, null);
	}

	public static void setState(Context ctx, String state) {
		prefs(ctx).edit().putString(KEY_STATE, state).commit();
	}
}
