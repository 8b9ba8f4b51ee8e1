/*
 * Holds the process-wide state of a Wi-Fi Direct game, chat and file-sharing app. On create it
 * starts ConnectionService, then builds the Wi-Fi Direct, buddy and game-broker helpers and picks
 * a default camera. Activities register themselves in the public activity fields, and connection
 * changes, game events, chat launches and notifications are routed to whichever one is set.
 * Outgoing data is a JSONObject that is serialized and handed to ConnectionService on a new
 * thread. The server or client role set by startSocketServer or startSocketClient decides which
 * addresses count as this device's and the opposite side's. A chat history capped at ten entries,
 * camera selection and one shared sound player also live here.
 */
package com.fenlerix.janusi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.util.BaseActivity;
import com.fenlerix.util.UserSettings;
import com.fenlerix.util.Utils;
import com.fenlerix.wifip2p.ActivityPeer;
import com.fenlerix.wifip2p.BuddyManager;
import com.fenlerix.wifip2p.ConnectionService;
import com.fenlerix.wifip2p.Constants;
import com.fenlerix.wifip2p.JSONUtils;
import com.fenlerix.wifip2p.WiFiDirectManager;
import com.fenlerix.wifip2p.chat.ActivityChat;
import com.fenlerix.wifip2p.chat.MessageRow;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApp extends Application {

	private static final String TAG = MainApp.class.getName();

	public static final boolean DEBUG_MODE = false;
    
    /**
     * Starts ConnectionService in onCreate; the socket and send methods later call
     * ConnectionService.getInstance(), so they rely on that service having been created.
     */
    Intent connectionServiceIntent;
    
	private WiFiDirectManager mWFDManager;
    private BuddyManager mBuddyManager;
    
    /**
     * Set from outside this class; the game methods below cast mBaseActivity to ActivityGame, so
     * they need the game activity registered here.
     */
    public ActivityPeer mPeerActivity = null;
    public BaseActivity mBaseActivity = null;
    public NetworkGameBroker mGameBroker = null;
    /**
     * Read here to choose a game toast over a warning and to end the game before termination or
     * disconnect; it is not assigned in this class.
     */
    public boolean isOnlineGameOn = false;
    /**
     * Written by setNewPos, which also closes a non-base top activity when a position arrives.
     */
    private Point mNewPos = null;
    public WifiP2pInfo mP2pInfo = null;
    public WifiP2pDevice mThisDevice = null;
    
    /**
     * Derived only in setConnectionInfo: true when the info is non-null and a group has formed.
     */
    private boolean mP2pConnected = false;
    
    String mDeviceName = null;
    String mMyAddr = null;
    
    /**
     * Set by startSocketServer and startSocketClient; getMyIP, getOppositeAddr and
     * getOppositeAddrs branch on it.
     */
    public boolean mIsServer = false; // false: client side
    
    /**
     * Refilled in place by updatePeerList, so the list returned by getPeers reflects later
     * updates.
     */
    public List<WifiP2pDevice> mPeers = new ArrayList<WifiP2pDevice>();
    
    /**
     * Chat history; after each insert it is passed through JSONUtils.truncateJSONArray with a
     * limit of 10.
     */
    JSONArray mMessageArray = new JSONArray();
    
    /**
     * Preferred over mBaseActivity and mPeerActivity by getCurrentTopActivity.
     */
    private Activity mCurrentTopActivity = null;
    
    // camera on/off
    private boolean isCameraOn = false;

    // camera id
    private int numberOfCameras = 1;
    /**
     * Overwritten by setCameraInfo with the index of a front-facing camera, if the device has one.
     */
    private int defaultCameraId = 0;
    private int mCameraID;
    
    // camera size
    private int mCamWidth;
    private int mCamHeight;
    
    private boolean soundOn = false;
    /**
     * These values match cases 0, 1 and 2 of playSound; they are not final, so reassigning them
     * would break that match.
     */
    public static int SOUND_PUT = 0;
    public static int SOUND_FLIP = 1;
    public static int SOUND_WIN = 2;

    /**
     * Static and shared by every playSound call; each call stops and releases the previous player
     * before creating a new one.
     */
    private static MediaPlayer mp = null;
    
    /**
     * The service is started before the helpers are built, and each helper receives this
     * Application as its context.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // start connection service
        connectionServiceIntent = new Intent(this, ConnectionService.class);
        startService(connectionServiceIntent);
        
        // wifi direct (WFD) manager will manage all info and device data related to WFD
        mWFDManager = new WiFiDirectManager( this );
        
        // buddy manager
        mBuddyManager = new BuddyManager( this );
        
        // game broker
        mGameBroker = new NetworkGameBroker( this );
        
        // setup camera related infos
        setCameraInfo();
    }
    
    @Override
    public void onTerminate() {
    	// Ends a running online game through the game activity before the shared player is
    	// released.
    	if( isOnlineGameOn && mBaseActivity != null ) {
    		((ActivityGame)mBaseActivity).setOnlineGameOff();
    	}
    	
        if( mp != null ) {
        	if( mp.isPlaying() ) mp.stop();
        	mp.release();
        	mp = null;
        }
        
    	super.onTerminate();
    }
    
    public boolean isConnected() {
        return mP2pConnected;
    }
    
    public int isBuddy( String macId ) {
        return mBuddyManager.isBuddy( macId );
    }
    
    public int getBuddyIconId( int index ) {
        return mBuddyManager.getBuddyIconId( index );
    }
    
    public int getBuddyIconId( String macId ) {
        return mBuddyManager.getBuddyIconId( macId );
    }
    
    public String[] getBuddyDeviceId() {
        return mBuddyManager.getBuddyDeviceId();
    }
    
    // update connection status
    public void setConnectionInfo( WifiP2pInfo networkInfo ) {
        mP2pInfo = networkInfo;
        mP2pConnected = mP2pInfo != null && mP2pInfo.groupFormed;
        
    	if( !mP2pConnected ) {
    		String msg = getString(R.string.broken_connection);
    		if( mBaseActivity != null ) {
    			
    			if( isOnlineGameOn ) Utils.showGameToast( mBaseActivity, "Whoops! " + msg );
    			else mBaseActivity.showWarnNotification( msg, 5000 );
    			
    			mBaseActivity.setEnableExtraService( false );
    		} else {
        		msg = getString(R.string.wifi_state_changed);
    			Utils.showToastMessage( this, msg );
    		}
    	} else {
    		if( mBaseActivity != null ) {
    			mBaseActivity.setEnableExtraService( true );
    		}
    	}
    	
    	// add the connected peer to buddies
    	WifiP2pDevice cpeer = getConnectedPeer();
    	if( cpeer != null ) {
    		mBuddyManager.addBuddy( cpeer.deviceAddress );
    		
    		// when peer is found, close connecion window anyway
    		if( mPeerActivity != null ) {
    			mPeerActivity.finish();
    		}
    	}
    }
    
    public void setP2PManager( WifiP2pManager man ) {
        // The manager and channel are stored straight on the WiFiDirectManager fields that its
        // methods use.
        mWFDManager.mP2pMan = man;
    }
    
    public WifiP2pManager getP2PManager() {
        return mWFDManager.mP2pMan;
    }
    
    public void setP2PChannel( Channel channel ) {
        mWFDManager.mP2pChannel = channel;
    }
    
    public Channel getP2PChannel() {
        return mWFDManager.mP2pChannel;
    }

    public boolean isP2pEnabled() {
        // Reports only whether Wi-Fi itself is enabled.
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
    
    public void startSocketServer() {
        
        // tell the connection service that you are server side
        mIsServer = true;
        // The role flag is set before the message is posted, so address lookups already see the
        // server role while the service starts listening.
        Message msg = ConnectionService.getInstance().getHandler().obtainMessage();
        msg.what = Constants.MSG_START_SERVER;
        ConnectionService.getInstance().getHandler().sendMessage( msg );
     
    }
    public void startSocketClient( String hostname ) {

        // tell the connection service to connect to the group owner
        Utils.Logs.d(TAG, "startSocketClient : client connect to group owner : " + hostname );
        mIsServer = false;
        Message msg1 = ConnectionService.getInstance().getHandler().obtainMessage();
        msg1.what = Constants.MSG_START_CLIENT;
        // The group owner host name travels to the service handler in msg.obj.
        msg1.obj = hostname;
        ConnectionService.getInstance().getHandler().sendMessage( msg1 );

    }
    
    public void updatePeerList( WifiP2pDeviceList peers ) {
    	// A null device list leaves mPeers empty.
    	mPeers.clear();
    	if( peers != null ) mPeers.addAll( peers.getDeviceList() );
    }
    /**
     * Returns the last CONNECTED device in list order, or null. For example, with [A connected, B
     * available, C connected] it returns C. Each device is logged along the way.
     */
    public WifiP2pDevice getConnectedPeer() {
    	WifiP2pDevice peer = null;
    	
    	for( WifiP2pDevice d : mPeers ) {
        	Utils.Logs.d(TAG, "getConnectedPeer : device : " + d.deviceName + " status: " + ConnectionService.getDeviceStatus( d.status ) );
    		if( d.status == WifiP2pDevice.CONNECTED ) {
    			peer = d;
    		}
    	}
    	return peer;
    }
    
    /**
     * The parsed object is appended before truncation. With 10 stored messages, an eleventh insert
     * is followed by a cut back to 10.
     */
    public void shiftInsertMessage( String jsonmsg ) {
    	
    	JSONObject jsonobj = JSONUtils.getJsonObject( jsonmsg );
    	mMessageArray.put( jsonobj );
    	mMessageArray = JSONUtils.truncateJSONArray( mMessageArray, 10 );
    }
    
    /**
     * Returns the serialized row so the caller can send the same text that was stored.
     */
    public String shiftInsertMessage( MessageRow row ) {
    	
    	JSONObject jsonobj = MessageRow.getAsJSONObject( row );
    	if( jsonobj != null ) mMessageArray.put( jsonobj );
    	mMessageArray = JSONUtils.truncateJSONArray( mMessageArray, 10 );
    	
    	return jsonobj.toString();
    }
    
    public void clearMessages() {
    	mMessageArray = new JSONArray();
    }
    
    /**
     * A null address skips validation. An invalid address is still stored after the warning. The
     * warning goes to the base activity only when the game activity is on top, and otherwise
     * appears as a long toast.
     */
    public void setMyAddr( String addr ){
    	if( addr != null )
    	{
    		boolean valid = Utils.isValidIpAddr(addr);
    		if( !valid ) {
    			String msg = "Invalid IP address: " + addr;
    			if( isTopBaseActivity() ) mBaseActivity.showWarnNotification( msg, 5000 );
    			else Utils.showToastMessage( this, msg, Toast.LENGTH_LONG );
    		}
    	}
    	mMyAddr = addr;
    }

    /**
     * As server, the group owner address from mP2pInfo is returned as this device's own. As
     * client, the local address comes from Utils.getLocalIPAddress(true), and an empty result is
     * turned into null.
     */
    public String getMyIP() {
    	String ip = null;
        if( mIsServer ) {
        	
        	if( mP2pInfo != null ) {
	        	InetAddress groupOwnerAddress = mP2pInfo.groupOwnerAddress;
	        	ip = groupOwnerAddress.getHostAddress();
        	} else {
        		Utils.Logs.i(TAG, "Oops! Where is my IP as a Wi-Fi direct server?" );
        		ip = null;
        	}
        } else {
        	ip = Utils.getLocalIPAddress( true );
        	if( "".equals(ip) ) {
        		Utils.Logs.i(TAG, "Oops! Where is my IP as a Wi-Fi direct client?" );
        		ip = null;
        	}
        }
        
        return ip;
    }

    public String[] getOppositeAddrs() {
    	String[] recvIP = null;
    	// The server gets every client address, possibly null. The client gets a one-element array
    	// holding the group owner address, or null (also once disconnected).
    	if( mIsServer ) {
    		// client IP addresses
    		recvIP = getAllClientIP();
    	} else {
        	if( mP2pInfo != null && mP2pInfo.groupOwnerAddress != null ) {
    			recvIP = new String[1];
    			recvIP[0] = mP2pInfo.groupOwnerAddress.getHostAddress();
        	}
    	}
    	return recvIP;
    }
    
    /**
     * Single-address form: the server takes the first valid client address, and the client takes
     * the group owner address. The result is null when neither is available.
     */
    public String getOppositeAddr() {
    	String recvIP = null;
    	if( mIsServer ) {
    		// client's IP address
    		String clientIPs[] = getAllClientIP();
    		if( clientIPs != null && clientIPs.length > 0 ) {
    			recvIP = getFirstValidIP( clientIPs );
    		}
    	} else {
    		if( mP2pInfo != null && mP2pInfo.groupOwnerAddress != null ) {
    			recvIP = mP2pInfo.groupOwnerAddress.getHostAddress();
    		}
    	}
    	return recvIP;
    }

    /**
     * Callers pass a non-empty array. For example, with [invalid, null, a valid address] it
     * returns the valid one. If no entry is valid, it falls back to ipaddr[0], which may itself be
     * null or invalid. Every entry is logged with its validity.
     */
    private String getFirstValidIP( String[] ipaddr ) {
    	String clientIP = null;
    	for( String ip : ipaddr ) {
    		if( clientIP == null && ip != null ) {
    			boolean valid = Utils.isValidIpAddr( ip );
    			if( valid ) clientIP = ip;
    		}
    		Utils.Logs.i(TAG, "clientIP:"+ip+"("+Utils.isValidIpAddr(ip)+")" );
    	}
    	// if nothing found, get first one
    	if( clientIP == null ) clientIP = ipaddr[0];
    	
    	return clientIP;
    }
    
    public String[] getAllClientIP() {
    	return ConnectionService.getInstance().getAllClientIP();
    }
    
    public List<WifiP2pDevice> getPeers() {
    	return mPeers;
    }

    /**
     * Clears the activity stack above the target; the second overload adds the same "FIRST_MSG"
     * extra that startChatActivity sets.
     */
    public Intent getLaunchActivityIntent( Class<?> cls ) {
        Intent i = new Intent( this, cls );
        i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        return i;
    }

    public Intent getLaunchActivityIntent( Class<?> cls, String msg ) {
        Intent i = new Intent( this, cls );
        i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        i.putExtra( "FIRST_MSG", msg );
        return i;
    }
    
    public Point getNewPos() {
    	return mNewPos;
    }
    /**
     * A non-null position finishes the top activity when that activity is not the base activity,
     * bringing the game screen back. A null position only clears the stored value.
     */
    public void setNewPos( Point p ) {
		// close any running activity
		if( p != null && getCurrentTopActivity() != mBaseActivity ) {
			getCurrentTopActivity().finish();
		}
		
    	mNewPos = p;
    }
    
    public void forceStopOnlineGame() {
    	// Requires mBaseActivity to be the game activity, because of the cast below.
    	Utils.showGameToast( mBaseActivity, getString(R.string.stop_by_opponent) );
    	((ActivityGame) mBaseActivity).setOnlineGameOff();
    }
    
    public void setOnlineGameOn( boolean amIBlack, String deviceName ) {
    	// The player who is not black moves second, so that player is told to wait.
    	if( !amIBlack ) {
			Utils.showGameToast( mBaseActivity,
					getString(R.string.turn_wait) );
    	}
    	((ActivityGame) mBaseActivity).setOnlineGameOn( amIBlack, deviceName );
    }
    
    public void receiveGameJobMessage( String msg ) {
		Utils.showGameToast(
				mBaseActivity,
				msg );
    }
    
    // launch the chat client
	public void startChatMessaging() {
		startChatActivity( null );
    }
	
	public void startChatActivity( final String initMsg ) {

        // show chat window
        Utils.Logs.d(TAG, "start_chat button clicked, start chat activity !" );
        // Posted to the UI thread so callers on network threads can open the chat. initMsg is null
        // when started from startChatMessaging, and it travels as the "FIRST_MSG" extra.
        mBaseActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                final Intent i = getLaunchActivityIntent( ActivityChat.class );
                i.putExtra( "FIRST_MSG", initMsg );
				mBaseActivity.startActivity(i);
            }
        });
	}
	
	// file browsing session begins !
	public void startFileTransfer() {
		// Any file type may be picked; the choice is returned to mBaseActivity's result handler
		// under request code 20.
		Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
		intent.setType( "*/*" );
        Utils.Logs.d(TAG, "FileTransfer button clicked, Transfer session begins!" );
		mBaseActivity.startActivityForResult( intent, 20 );
	}
    

    public Activity getCurrentTopActivity() {
    	// Falls back from the explicitly set top activity to the base activity and then to the
    	// peer activity, and may return null.
    	if( mCurrentTopActivity != null ) return mCurrentTopActivity;
    	else if( mBaseActivity != null ) return mBaseActivity;
    	else return mPeerActivity;
    }
    
    public void setCurrentTopActivity( Activity activity ) {
    	mCurrentTopActivity = activity;
    }
    
    public boolean isTopBaseActivity() {
    	// The game activity counts as the base activity for this check.
    	return isTopGameActivity();
    }
    
    public boolean isTopGameActivity() {
    	return ActivityGame.class.getName().equals(getTopRunningActivity());
    }
    public boolean isTopChatActivity() {
    	return ActivityChat.class.getName().equals(getTopRunningActivity());
    }
    public boolean isTopPeerActivity() {
    	return ActivityPeer.class.getName().equals(getTopRunningActivity());
    }
    public boolean isTopPrefActivity() {
    	return UserSettings.class.getName().equals(getTopRunningActivity());
    }
    /**
     * Reads the top activity of the most recent running task and returns its class name for the
     * isTop checks above.
     */
    private String getTopRunningActivity() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        Utils.Logs.d("topActivity", "CURRENT Activity ::"+ taskInfo.get(0).topActivity.getClassName());
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        return componentInfo.getClassName();
    }
    
    public void updateThisDevice( WifiP2pDevice device ) {
    	mThisDevice = device;
        
        // preference - set default server name as device name, if any
        if( device != null && "".equals( UserSettings.getUserName(this)) ) {
            UserSettings.setUserName( this, device.deviceName );
        }
        
        // A NullPointerException from the display code is logged and swallowed, so a missing
        // device or view does not stop the update.
        try {
        	mWFDManager.showThisDeviceInfo( device );
        } catch( NullPointerException e ) {
            Utils.Logs.e(TAG, "updateThisDevice(WifiP2pDevice): " + e.getMessage() );
        }
    }
    
    public void showPeerData() {
    	mWFDManager.showPeerData();
    }
    
    public void onChannelDisconnected() {
    	mWFDManager.onChannelDisconnected();
    }
    
    public void showPeersAvailable( WifiP2pDeviceList peerList ) {
    	mWFDManager.showPeersAvailable( peerList );
    }
    
    public void startChat( MessageRow row ) {
    	// Without a base activity the incoming message is only logged, and no chat window opens.
    	if( mBaseActivity != null ) {
    		startChatActivity( row.mMsg );
    	} else {
			Utils.Logs.d(TAG, "startChat: chat activity down, force start only when home activity has focus !");
    	}
    }
    
    public void showConnectionInfoAvailable() {
    	mWFDManager.showConnectionInfoAvailable( mP2pInfo );
    	
    }
    public void updateThisDevice() {
    	mWFDManager.showThisDeviceInfo( mThisDevice );
    }
    public void discoverPeers() {
    	mWFDManager.discoverPeers();
    }
    
    public void startGrantFileTransfer( Intent data ) {
        
        // IP addresses of others
    	String[] recvIPs = getOppositeAddrs();

    	// file receiver is lost
    	if( recvIPs == null ) {
			String msg = getString(R.string.lost_receiver);
            Utils.Logs.d(TAG, msg);
            Utils.showToastMessage( this, msg, Toast.LENGTH_LONG );
    		return;
    	}

        Uri uri = data.getData();
        String msg = "Sending: " + uri;
        Utils.showToastMessage( this, msg, Toast.LENGTH_LONG );
        Utils.Logs.d(TAG, msg);

        File f = null;
        // Content URIs are resolved to a file path through the MediaStore DATA column, and other
        // URIs use their path directly.
        if( uri.toString().startsWith("content")) {
            String path = getFilePathFromContentUri( uri );
            if( path != null ) f = new File(path);
        } else {
            f = new File( uri.getPath() );
        }
        
        // if still null, exception
        if( f == null ) {
            msg = getString(R.string.failed_finding_file) + uri.toString();
            Utils.Logs.d(TAG, msg);
            Utils.showToastMessage( this, msg, Toast.LENGTH_LONG );
        } else {
        	// announce the file to the receiver
            JSONObject bundle = new JSONObject();
            // Only the file metadata is announced here. If a put throws, the bundle keeps the keys
            // added so far and is still sent.
            try {
				// Only metadata is announced here: code, URI, name and size.
				bundle.put( Constants.MSG_EXTRA_JOB, Constants.PROTOCOL_ASK_FILE_RECEIVE );
				bundle.put( "URI", uri.toString() );
				bundle.put( "FName", f.getName() );
				bundle.put( "FSize", f.length() );
			} catch (JSONException e) {
			}
            sendData( bundle );
        }
	}

    public String getDeviceName() {
        // Returns an empty string until updateThisDevice has stored a device.
        String dname = "";
        if( mThisDevice != null ) {
            dname = mThisDevice.deviceName;
        }
    	return dname;
    }
    
	public JSONArray getMessageArray() {
		return mMessageArray;
	}
	public void showDetails( WifiP2pDevice device ) {
		mWFDManager.showDetails( device );
	}
	public void cancelDisconnect() {
		mWFDManager.cancelDisconnect();
	}
	public void connect( WifiP2pConfig config ) {
		mWFDManager.connect( config );
	}
	
	public void disconnect() {
		// The online game is ended before the group is torn down, so the game screen is off by the
		// time the link drops.
		if( isOnlineGameOn && mBaseActivity != null ) {
    		((ActivityGame)mBaseActivity).setOnlineGameOff();
    	}
		mWFDManager.disconnect();
	}
	
	public void sendNotification( String msg ) {
        // Sent with the MSG_NOTIFY job, plus the sender's device name and the text.
        JSONObject bundle = new JSONObject();
        try {
            bundle.put( Constants.MSG_EXTRA_JOB, Constants.MSG_NOTIFY );
            bundle.put( "DeviceName", getDeviceName() );
            bundle.put( "Message", msg );
        } catch (JSONException e) {
        }
        sendData( bundle );
	}
	
	public void sendData( JSONObject bundle ) {

		// A null bundle is ignored, and nothing is sent while ConnectionService has no instance.
		if( bundle == null ) return;
		
		if( ConnectionService.getInstance() != null ) {
            // string representation of JSONObject
            final String msgStr = bundle.toString();
            Utils.Logs.d(TAG, "* SEND DATA: " + msgStr );
            
            // push message out on a background thread
            new Thread( new Runnable() {
                public void run() {
                    ConnectionService.getInstance().onPushOutData( msgStr );
                }
            }).start();
        }
	}
	
	// show notification to base activity
	public void showNotification( String msg ) {
		showNotification( msg, 3000 );
	}
	public void showNotification( String msg, int duration ) {
		// Falls back to a short toast when no base activity is registered.
		if( mBaseActivity != null ) {
    		mBaseActivity.showNotification( msg, duration );
		} else {
			Utils.showToastMessage( this, msg, Toast.LENGTH_SHORT );
		}
	}

    private String getFilePathFromContentUri( Uri contentUri ) {

        String[] projection  = {MediaStore.Images.Media.DATA};
        // Uses mBaseActivity as the context. loadInBackground runs the query synchronously on the
        // calling thread.
        CursorLoader loader = new CursorLoader( mBaseActivity, contentUri, projection,null,null,null);
        Cursor cursor = loader.loadInBackground();
        String filePath = null;
        if( cursor != null ) {
            // no row, or no DATA column (a document provider's), leaves the path null
            boolean hasRow = cursor.moveToFirst();
            int column_index = cursor.getColumnIndex( projection[0] );
            if( hasRow && column_index >= 0 ) filePath = cursor.getString( column_index );
            cursor.close();
        }
        return filePath;
    }
    
    public boolean isCameraOn() {
    	return isCameraOn;
    }
    public void setCameraOn( boolean onoff ) {
    	isCameraOn = onoff;
    }
    
    public int getCurrentCameraID() {
  	  return mCameraID;
    }
    public void setCurrentCameraID( int cid ) {
    	mCameraID = cid;
    }

    // get next camera index
    public int getNextCamera() {
    	// Wraps around without changing mCameraID. For example, with 2 cameras and ID 1, it
    	// returns (1 + 1) % 2 = 0.
    	return ( mCameraID + 1 ) % numberOfCameras;
    }
    
    public int getNumberOfCameras() {
    	return numberOfCameras;
    }
    
    // picks the front-facing camera as default, if any
    @SuppressLint("NewApi")
	private void setCameraInfo() {
    	// When several cameras face front, the last one wins. When none does, ID 0 is kept as the
    	// default.
    	numberOfCameras = Camera.getNumberOfCameras();
    	CameraInfo cameraInfo = new CameraInfo();
    	for( int i = 0; i < numberOfCameras; i++ ) {
    		Camera.getCameraInfo(i, cameraInfo );
    		if( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
    			defaultCameraId = i;
    		}
    	}
        mCameraID = defaultCameraId;
    }
    
    public void setCamSize( int w, int h ) {
    	mCamWidth = w;
    	mCamHeight = h;
    }
    
    public int getCamWidth() {
    	return mCamWidth;
    }
    public int getCamHeight() {
    	return mCamHeight;
    }

	public boolean isSoundOn() {
		return soundOn;
	}

	public void setSoundOn( boolean onoff ) {
		soundOn = onoff;
	}
	
    public void playSound( int id ) {
    	// Nothing plays while sound is off. Any ID other than 1 or 2 plays the put sound.
    	if( !isSoundOn() ) return;
		
    	int resId;
		switch( id ) {
		case 0:
			resId = R.raw.put2;
			break;
		case 1:
			resId = R.raw.flip;
			break;
		case 2:
			resId = R.raw.win;
			break;
		default:
			resId = R.raw.put2;
			break;
		}
		
        // The previous player is stopped and released before a new one is created, so at most one
        // effect plays at a time.
        if( mp != null ) {
        	if( mp.isPlaying() ) mp.stop();
        	mp.reset();
        	mp.release();
			mp = null;
        }
        mp = MediaPlayer.create( this, resId );
        mp.setLooping( false );
        mp.start();
    }
    public void shootShutterSound() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume( AudioManager.STREAM_NOTIFICATION );
        // The shutter plays only when the notification stream volume is not zero.
        if( volume != 0 ) {
			if( mShutterSound == null ) {
				mShutterSound = MediaPlayer.create( this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg") );
			}
			// MediaPlayer.create returns null when the file cannot be opened, which is why the
			// player is checked again before starting.
			if( mShutterSound != null ) mShutterSound.start();
        }
    }
    /**
     * Created on the first audible shutter sound and reused for every later one.
     */
    MediaPlayer mShutterSound = null;
}
