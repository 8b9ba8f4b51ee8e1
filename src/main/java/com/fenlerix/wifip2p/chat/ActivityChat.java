/*
 * Shows the chat as a dimmed floating window, sized from the visible display frame, that hosts one
 * ChatFragment. While resumed, the activity records itself as the app's top activity and registers
 * with ConnectionService by posting a handler message. On pause it undoes both. Outgoing text goes
 * to the service as a MSG_PUSHOUT_DATA message. Incoming rows come back through showMessage, which
 * may be called from any thread because it hands the work to the UI thread. Returning from the
 * settings screen reloads the user preferences.
 */
package com.fenlerix.wifip2p.chat;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.util.BaseActivity;
import com.fenlerix.util.UserSettings;
import com.fenlerix.util.Utils;
import com.fenlerix.wifip2p.ConnectionService;
import com.fenlerix.wifip2p.Constants;

public class ActivityChat extends BaseActivity {
	MainApp mApp = null;
	public static final String TAG = ActivityChat.class.getName();
	ChatFragment mChatFrag = null;
	
	private Menu mMenu = null;
	MenuItem mMenuSettings;
			
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// A re-created activity keeps the chat fragment the system restored (see initFragment).
		setContentView( R.layout.activity_chat );
		String initMsg = getIntent().getStringExtra("FIRST_MSG");
		
		mApp = (MainApp)getApplication();
		this.getActionBar().setTitle( getString( R.string.title_activity_chat ));
		initFragment( initMsg );
		
		// some setup of translucent look for this activity.
		final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT );
		wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.dimAmount = 0.5f;
		Window window = this.getWindow();
		window.setAttributes( wlp );
		window.setBackgroundDrawableResource( R.color.orange_overlay );
		Rect displayRectangle = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// The window takes 80% of the visible width and 50% of the visible height; for example, a
		// 1080x1920 frame gives a 864x960 window, and the casts truncate any fraction.
		int w = (int)(displayRectangle.width() * 0.80f);
		int h = (int)(displayRectangle.height() * 0.5f);
		
		window.setLayout( w, h );
	    window.getAttributes().windowAnimations = R.style.SlideAnimation;
	}
	
	/**
	 * On the first call the fragment is looked up by its "chat_frag" tag, so a fragment restored
	 * by the system is kept and not added a second time. Otherwise a new fragment is created with
	 * the first message and added under that same tag, which is what the lookup finds when the
	 * activity is re-created.
	 */
	public void initFragment( String initMsg ) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// 2. 채팅 Fragment 보여주기....
		if( this.mChatFrag == null ) {
			this.mChatFrag = (ChatFragment)getFragmentManager().findFragmentByTag( "chat_frag" );
			if( this.mChatFrag != null ) return; // restored with the activity, already added
			this.mChatFrag = ChatFragment.newInstance( this, initMsg );
		}
		Utils.Logs.d( TAG, "initFragment : show chat fragment..." + initMsg );
		ft.add( R.id.frag_chat, mChatFrag, "chat_frag" );
		ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE ) ;
		ft.commit();
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	/***********************
	 * Activity Life Cycle
	 ***********************/
	@Override
	public void onResume() {
		super.onResume();
		// The top-activity mark set here is removed in onPause and onDestroy, but only while it
		// still points to this instance.
		mApp.setCurrentTopActivity(this);

		Utils.Logs.d( TAG, "onResume: chat activity resume, register activity to connection service !" );
		registerActivityToService( true );
	}
	
	@Override
	public void onPause() {
		// Deregistration happens before super.onPause, so the service stops addressing this
		// activity as it leaves the foreground.
		this.clearCurrentTopActivity();

		Utils.Logs.d( TAG, "onPause: chat activity closed, de-register activity from connection service !" );
		registerActivityToService( false );
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		this.clearCurrentTopActivity();
		
		Utils.Logs.d( TAG, " onDestroy: nothing... " );
		super.onDestroy();
	}
	
	/**
	 * Clears the app's top activity only when it is this instance; if another activity has already
	 * registered itself, its entry is left untouched.
	 */
	private void clearCurrentTopActivity() {
		Activity currActivity = mApp.getCurrentTopActivity();
		if(currActivity != null) {
			if(currActivity.equals(this)) {
				mApp.setCurrentTopActivity( null );
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate( R.menu.chat_items, menu );
		this.mMenu = menu;
		mMenuSettings = menu.findItem( R.id.action_settings );
		
		// Runs after mMenuSettings is found, because the call enables that item and sets the
		// connection icon.
		setEnableExtraService( false );
		return true;
	}
	
	private Menu getMenu() {
		return this.mMenu;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = true;
		switch( item.getItemId() ) {
			case R.id.action_settings:
			{
				Intent intent = new Intent( this, UserSettings.class );
				// Request code 1 is matched in onActivityResult, which reloads the preferences
				// whatever the result code is.
				startActivityForResult( intent, 1 );
			}
			break;
			default: {
				handled = super.onOptionsItemSelected( item );
			}
			break;
		}
		return handled;
	}
	
	public void showPopupMenu( View v ) {
	    PopupMenu popup = new PopupMenu( this, v );
	    popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
	        @Override public boolean onMenuItemClick( MenuItem item ) {
	            boolean processed = false;
	            switch( item.getItemId() ) {
	                // Help and About are reported as handled but trigger nothing more; any other
	                // item returns false.
	                case R.id.help :
	                case R.id.about :
	                    processed = true;
	                    break;
	                default:
	            }
	            return processed;
	        }
	    } );
	    
	    popup.inflate( R.menu.more_popup );
	    popup.show();
	}
	
	private ChatFragment getChatFragment() {
		return (ChatFragment)getFragmentManager().findFragmentById( R.id.frag_chat );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		switch(requestCode) {
			case 1:
				UserSettings.refreshPreferences( this );
				break;
			default:
				break;
		}
	}
	
	/**
	 * Posts MSG_REGISTER_ACTIVITY with this activity as obj and arg1 set to 1 to register or 0 to
	 * deregister. The message goes through the service's handler, so the service acts on it on
	 * that handler's thread. When the service instance is null, nothing is sent.
	 */
	protected void registerActivityToService( boolean onoff ) {
		if(ConnectionService.getInstance() != null) {
			Message msg = ConnectionService.getInstance().getHandler().obtainMessage();
			msg.what = Constants.MSG_REGISTER_ACTIVITY;
			msg.obj = this;
			msg.arg1 = (onoff ? 1 : 0);
			
			ConnectionService.getInstance().getHandler().sendMessage(msg);
		}
	}

	public void pushOutMessage( String jsonstring ) {
		Utils.Logs.d( TAG, "pushOutMessage : " + jsonstring );
		// As in registerActivityToService, nothing is sent while the service is not running.
		if(ConnectionService.getInstance() == null) return;
		Message msg = ConnectionService.getInstance().getHandler().obtainMessage();
		// The JSON text travels as the message obj; the service handler does the actual sending.
		msg.what = Constants.MSG_PUSHOUT_DATA;
		msg.obj = jsonstring;
		ConnectionService.getInstance().getHandler().sendMessage(msg);
	}
	
	public void showMessage( final MessageRow row ) {
		// The append touches views, so it is posted to the UI thread; a row that arrives while
		// mChatFrag is still null is dropped.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Utils.Logs.d( TAG, "showMessage : " + row.mMsg );
				
				if(mChatFrag != null)
					mChatFrag.appendChatMessage( row );
			}
		});
	}
	
	@Override
	public void setEnableExtraService( boolean enabled ) {
		final int sz = Utils.getPixels( this, 24 );
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// The action bar icon reflects the app's current connection state at the moment
				// the runnable runs; the settings item is then enabled with the icon size computed
				// above.
				if(mApp.isConnected())
					getActionBar().setIcon( R.drawable.ic_status_connected ); 
				else 
					getActionBar().setIcon( R.drawable.ic_status_disconnected );               

				Utils.setMenuItemEnabled( ActivityChat.this, true, mMenuSettings, R.drawable.ic_settings, sz );
			}
		});
	}
}
