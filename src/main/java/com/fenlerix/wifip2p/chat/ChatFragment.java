package com.fenlerix.wifip2p.chat;

import android.app.Fragment;

public class ChatFragment extends Fragment {
	public static ChatFragment newInstance(ActivityChat activity, String firstMsg) { return new ChatFragment(); }
	public void appendChatMessage(MessageRow row) {}
}
