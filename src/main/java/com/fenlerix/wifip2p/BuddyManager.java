/*
 * Keeps a persistent count, per device address, of how many times each device has been added as a
 * buddy, in a map loaded from the default shared preferences at construction. The map is stored as
 * one string under the key "buddies", with each entry written as address=count and the entries
 * joined by "|". addBuddy and clearBuddy write the map back immediately. The counts select a
 * status icon: one for zero, one for a single add, and another for two or more.
 */
package com.fenlerix.wifip2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerix.janusi.R;

import java.util.HashMap;
import java.util.Set;

/**
 * mBuddyList is key/value pair.<br> 
 * key = device address<br>
 * value = number of times the group owner saw this pair;
 *
 */
public class BuddyManager {

	private Context mContext;
	private HashMap<String, String> mBuddyList = null;
	private static final String PREF_BUDDY_KEY = "buddies";
	private static final String PREF_DELIM_KEY = "|";
	private static final String PREF_DELIM_VAL= "=";
	
	public BuddyManager (Context ctx) {
		mContext = ctx;
		readPrefBuddyList(); // automatically set to mBuddyList
	}
	
	/**
	 * The list is also written back to preferences on every addBuddy and clearBuddy.
	 */
	@Override
	public void finalize() {
		savePrefBuddyList();
	}
	
	/**
	 * Returns the stored count, or 0 for an address not in the map; the stored string is parsed
	 * again on each call.
	 */
	public int isBuddy (String deviceId) {
		int count = 0;
		
		if (mBuddyList.containsKey(deviceId)) {
			String s = mBuddyList.get(deviceId);
			count = Integer.parseInt(s);
		}

		return count;
	}

	public int getBuddyIconId (String deviceId) {
		return (getBuddyIconId(isBuddy(deviceId)));
	}
	
	public int getBuddyIconId (int count) {
		// For example, a count of 0 gives ic_status_machine, 1 gives ic_status_buddy1 and 3 gives
		// ic_status_buddy2; negative counts also fall through to the machine icon.
		return (count == 1 ? R.drawable.ic_status_buddy1 : 
			(count > 1 ? R.drawable.ic_status_buddy2 :
				R.drawable.ic_status_machine));
	}

	/**
	 * A null address returns 0 and changes nothing; a new address starts at 1, and an existing one
	 * goes one above its stored count, so a stored "2" becomes "3" and is saved at once.
	 */
	public int addBuddy (String deviceId) {
		int i = 0;
		
		if (deviceId != null) {
			i = 1;
			if (mBuddyList.containsKey(deviceId)) {
				String s = mBuddyList.get(deviceId);
				i = Integer.parseInt(s);
				i++;
				
				removeBuddy(deviceId);
			}
	
			mBuddyList.put(deviceId, Integer.toString(i));
			savePrefBuddyList();
		}
		return i;
	}
	
	public String[] getBuddyDeviceId() {
		String [] deviceIds = new String[mBuddyList.size()];
		int i = 0;
		for (String key : mBuddyList.keySet()) {
			deviceIds[i] = key;
			i++;
		}
		return deviceIds;
	}
	
	/*******************************************************************************************************/	
	
	private HashMap<String, String> readPrefBuddyList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		String buddy_values = 
				prefs.getString(PREF_BUDDY_KEY, "");
		
		mBuddyList = new HashMap<String, String>();

		if ((buddy_values != null) && !"".equals(buddy_values)) {
			
			// The pipe is escaped because split takes a regex, and a bare | would match the empty
			// string between every pair of characters.
			String [] ss = buddy_values.split("\\"+PREF_DELIM_KEY); 
					
			for (String s : ss) {
				String [] token = s.split(PREF_DELIM_VAL);
				mBuddyList.put(token[0], token[1]);
			}
		}
		
		return mBuddyList;
	}

	private void savePrefBuddyList() {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(mContext);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_BUDDY_KEY, mapToString (mBuddyList));
		editor.commit();
	}

	private String mapToString (HashMap<String, String> map) {
		StringBuilder sb = new StringBuilder();
		
		Set<String> keys = map.keySet();
		for (String key : keys) {
			sb.append(key).append(PREF_DELIM_VAL).
				append(map.get(key)).append(PREF_DELIM_KEY);
		}
		
		if (sb.length() == 0) {
			return "";
		}
		
		// Trims the trailing delimiter, so two entries give a form like "a=1|b=2" rather than
		// "a=1|b=2|"; the order of entries follows the HashMap's iteration order.
		return sb.substring(0, sb.length()-PREF_DELIM_KEY.length());
	}

	private boolean removeBuddy(String deviceId) {
		boolean removed = false;
		
		if (deviceId != null) {
			if (mBuddyList.containsKey(deviceId)) {
				mBuddyList.remove(deviceId);
				removed = true;
			}
		}
		return removed;
	}
	
	public int getCountBuddies() {
		return mBuddyList.size();
	}
	
	public void clearBuddy() {
		mBuddyList.clear();
		savePrefBuddyList();
	}
}
