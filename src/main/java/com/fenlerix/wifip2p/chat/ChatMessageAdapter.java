/*
 * Binds MessageRow items to chat list rows using two layouts. A row counts as the user's own when
 * its sender is null, empty or equal to this device's name; it then gets chat_row_even, the "me"
 * icon and the even bubble. Every other row gets chat_row_odd and the machine icon. Because two
 * view types are reported, a recycled convertView always comes from the layout that matches the
 * row. A message made only of emoticons is drawn at 48sp with no bubble.
 */
package com.fenlerix.wifip2p.chat;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerix.janusi.R;
import com.fenlerix.util.Utils;

import java.util.List;

final class ChatMessageAdapter extends ArrayAdapter<MessageRow> {
	public static final String TAG = ChatMessageAdapter.class.getName();
	public final static int VIEW_TYPE_MYMSG = 0;
	public final static int VIEW_TYPE_INMSG = 1;
	public final static int VIEW_TYPE_COUNT = 2;

	private LayoutInflater mInflater;

	ActivityChat mActivity;
	
	public ChatMessageAdapter( Context context, List<MessageRow> objects ) {
		super( context, 0, objects );
		// The context has to be an ActivityChat, or this cast throws; the adapter reads the device
		// name through that activity's app.
		mActivity = (ActivityChat)context;
		mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }
	
    @Override
    public int getItemViewType( int position ) {
        MessageRow item = getItem( position );
        // For example, a sender "" or the device's own name gives VIEW_TYPE_MYMSG, and any other
        // name gives VIEW_TYPE_INMSG.
        return item.mSender == null || "".equals( item.mSender ) ? VIEW_TYPE_MYMSG :
        	( item.mSender.equals( mActivity.mApp.getDeviceName() ) ? VIEW_TYPE_MYMSG : VIEW_TYPE_INMSG );
    }

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		View v = convertView;

		MessageRow item = getItem( position );

		boolean mymsg = false;
		int icon_id = R.drawable.ic_status_machine;
		
		if(getItemViewType(position) == VIEW_TYPE_MYMSG) {
			// A recycled view is reused as it is, because the framework passes back only views of
			// the same type.
			if(v == null) v = mInflater.inflate( R.layout.chat_row_even, null );
				icon_id = R.drawable.ic_me;
				mymsg = true;
		} else {
			if(v == null) v = mInflater.inflate( R.layout.chat_row_odd, null );
		}
		
		ImageView photo = (ImageView)v.findViewById( R.id.photo );
		photo.setImageResource( icon_id );
		
		TextView sender = (TextView)v.findViewById( R.id.sender );
		// Long sender names are cut by Utils.truncateEnd with a limit of 10.
		sender.setText( Utils.truncateEnd( item.mSender, 10 ) );
		
		TextView msgRow = (TextView)v.findViewById( R.id.msg_row );
		msgRow.setText( item.mMsg );

		int tsize = 16;
		boolean emoticonOnly = false;
		// The trimmed text is checked; when it consists entirely of emoticons the size goes from
		// 16sp to 48sp.
		if(Utils.containsEmoticonsAll( item.mMsg.trim() )) {
			tsize = 48;
			emoticonOnly = true;
		}
		msgRow.setTextSize( TypedValue.COMPLEX_UNIT_SP, tsize );
		
		// The background is set on every bind, since a recycled row may still carry the
		// transparent or the opposite bubble background from an earlier item. The padding is
		// mirrored: 24 left and 32 right for own messages, the reverse for incoming ones.
		if(!emoticonOnly) {
			if(mymsg) {
				msgRow.setBackgroundResource(R.drawable.bg_bubble_even); 
				msgRow.setPadding( 24, 12, 32, 12 );		
			} else {
				msgRow.setBackgroundResource(R.drawable.bg_bubble_odd); 
				msgRow.setPadding( 32, 12, 24, 12 );		
			}
		} else {		
			msgRow.setBackgroundResource(android.R.color.transparent);
		}
		
		TextView time = (TextView)v.findViewById( R.id.time );
		time.setText( item.mTime );

		return v;
	}
}
