package com.fenlerix.wifip2p.chat;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat screen inside ActivityChat: the conversation listed through ChatMessageAdapter, a text
 * field with a send button and a "more" button for the activity's popup menu. The conversation is
 * kept in the app's files folder across restarts.
 */
public class ChatFragment extends Fragment {
	public static final String TAG = ChatFragment.class.getName();
	// the conversation's file in the app's files folder
	private static final String DIALOG_FILE = "chat_dialog.dat";

	ActivityChat mActivity;
	MainApp mApp;
	String mFirstMsg;
	ArrayList<MessageRow> mMessageList;
	ChatMessageAdapter mAdapter;
	EditText mEditText;

	public static ChatFragment newInstance( ActivityChat activity, String firstMsg ) {
		ChatFragment frag = new ChatFragment();
		frag.mActivity = activity;
		frag.mFirstMsg = firstMsg;
		return frag;
	}

	@Override
	public void onAttach( Context context ) {
		super.onAttach( context );
		// a fragment the system restores gets its activity only here
		mActivity = (ActivityChat)context;
		mApp = (MainApp)mActivity.getApplication();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// the kept conversation, then what MainApp holds beyond it (firstMsg's message is there too)
		mMessageList = DialogManager.load( getDialogFile() );
		mergeKeptMessages( mApp.getMessageArray() );
		Utils.Logs.d( TAG, "onCreate : " + mMessageList.size() + " messages, first msg : " + mFirstMsg );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.fragment_chat, container, false );
		mAdapter = new ChatMessageAdapter( mActivity, mMessageList );
		((ListView)v.findViewById( R.id.chat_list )).setAdapter( mAdapter );
		mEditText = (EditText)v.findViewById( R.id.chat_text );

		v.findViewById( R.id.chat_send ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				sendMessage();
			}
		});
		v.findViewById( R.id.chat_more ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				mActivity.showPopupMenu( view );
			}
		});
		return v;
	}

	private void sendMessage() {
		String text = mEditText.getText().toString();
		// an empty (or blank) text is not sent
		if( text.trim().length() == 0 ) return;

		MessageRow row = new MessageRow( mApp.getDeviceName(), text,
				new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.getDefault() ).format( new Date() ) );
		appendChatMessage( row );
		mActivity.pushOutMessage( mApp.shiftInsertMessage( row ) );
		mEditText.setText( "" );
	}

	public void appendChatMessage( MessageRow row ) {
		mMessageList.add( row );
		if( mAdapter != null ) mAdapter.notifyDataSetChanged();
		DialogManager.save( getDialogFile(), mMessageList );
	}

	private String getDialogFile() {
		return new File( mActivity.getFilesDir(), DIALOG_FILE ).getPath();
	}

	/**
	 * Appends the messages MainApp keeps (the newest ones, oldest first) that the loaded
	 * conversation lacks: the longest run of them that the conversation already ends with is
	 * skipped, so each message shows once.
	 */
	private void mergeKeptMessages( JSONArray kept ) {
		List<MessageRow> rows = new ArrayList<MessageRow>();
		for( int i = 0; i < kept.length(); i++ ) {
			JSONObject jsonobj = kept.optJSONObject( i );
			if( jsonobj != null ) rows.add( MessageRow.parseMessageRow( jsonobj.toString() ) );
		}
		int overlap = Math.min( rows.size(), mMessageList.size() );
		while( overlap > 0 && !endsWith( mMessageList, rows.subList( 0, overlap ) ) ) overlap--;

		if( overlap < rows.size() ) {
			mMessageList.addAll( rows.subList( overlap, rows.size() ) );
			DialogManager.save( getDialogFile(), mMessageList );
		}
	}

	private static boolean endsWith( List<MessageRow> list, List<MessageRow> tail ) {
		int off = list.size() - tail.size();
		for( int i = 0; i < tail.size(); i++ ) {
			MessageRow a = list.get( off + i ), b = tail.get( i );
			if( !TextUtils.equals( a.mSender, b.mSender ) || !TextUtils.equals( a.mMsg, b.mMsg )
					|| !TextUtils.equals( a.mTime, b.mTime ) ) return false;
		}
		return true;
	}
}
