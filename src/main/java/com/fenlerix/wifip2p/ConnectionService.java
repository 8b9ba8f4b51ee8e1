/*
 * Runs the Wi-Fi Direct side of the app as a started, unbound Android service. It gets the
 * WifiP2pManager and a channel, stores both on MainApp, and turns framework broadcasts and start
 * intents into peer, channel and connection updates through processIntent. Peer and
 * connection-info callbacks pick group-owner or client mode and ask MainApp to start the matching
 * socket side. Messages posted to getHandler run one at a time on the work thread and pass socket
 * events to ConnectionManager. Received text is sorted by its EXTRA_MSG job code into
 * notifications, game, camera, file-transfer or chat handling.
 */
package com.fenlerix.wifip2p;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.util.UserSettings;
import com.fenlerix.util.Utils;
import com.fenlerix.wifip2p.chat.ActivityChat;
import com.fenlerix.wifip2p.chat.MessageRow;

import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * React to incoming commands/requests and create data to send
 */
public class ConnectionService extends Service implements 
            ChannelListener, PeerListListener, ConnectionInfoListener { 
	
	private static final String TAG = ConnectionService.class.getName();
	
	/**
	 * Set by the first instance to run _initialize, cleared when it is destroyed. Other components
	 * reach the service through getInstance(), which returns null until then.
	 */
	private static ConnectionService _sinstance = null;
	
	/**
	 * Chat window that registered through MSG_REGISTER_ACTIVITY; while null, incoming chat rows
	 * start a chat through mApp instead of being shown directly.
	 */
	ActivityChat mChatActivity;
	MainApp mApp;
	/**
	 * Read by onChannelDisconnected: true re-creates the channel, false gives up and stops the
	 * service; it starts out true.
	 */
	boolean retryChannel = true;
	
	/**
	 * Socket layer created once in _initialize; the message handler passes it every server,
	 * client, data and error event.
	 */
	ConnectionManager mConnManager;
	FileTransferManager mFileTransferManager;
	
	/**
	 * Bound to the work looper, so posted messages and the registered broadcasts share one thread
	 * and never run at the same time.
	 */
	private MessageHandler mHandler;
	private WorkHandler mWorkHandler;
	private BroadcastReceiver mP2pReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();		
		// onStartCommand calls _initialize again; the _sinstance check turns that second call into
		// a no-op.
		_initialize();
		Utils.Logs.d(TAG, "onCreate : done");
	}
	
	private void _initialize() {
		
		// Guards against setting up a second work thread, channel and receiver while an instance
		// is already registered.
		if (_sinstance != null) {
			Utils.Logs.d(TAG, "_initialize, already initialized, do nothing.");
		} else {
			_sinstance = this;	
			
			mWorkHandler = new WorkHandler(TAG);
			// The handler takes the work thread's looper, so processMessage and processIntent stay
			// off the main thread.
			mHandler = new MessageHandler(mWorkHandler.getLooper());
			mApp = (MainApp) getApplication();

			if (mApp != null) {
				mApp.setP2PManager ((WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE));				
				// Passing the work looper to initialize makes the channel's callbacks, such as
				// onPeersAvailable and onConnectionInfoAvailable, arrive on the same thread as
				// everything else.
				mApp.setP2PChannel(mApp.getP2PManager().initialize(this, mWorkHandler.getLooper(), null));
				Utils.Logs.d(TAG, "_initialize, get p2p service and init channel !!!");
			}
			mConnManager = new ConnectionManager(this);	
			mFileTransferManager = new FileTransferManager(this);
			
			// The system's Wi-Fi Direct broadcasts reach processIntent on the work thread.
			IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			mP2pReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					processIntent(intent);
				}
			};
			// The receiver is kept in a field so onDestroy can unregister exactly this instance.
			registerReceiver(mP2pReceiver, filter, null, mHandler);
		}
	}
	
	/**
	 * Returns null before the first onCreate and after onDestroy, so callers must check it.
	 */
	public static ConnectionService getInstance() {
		return _sinstance;
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// processIntent ignores the null intent a START_STICKY restart delivers, as well as any
		// action it does not match.
		_initialize();
		processIntent(intent);
		return START_STICKY;
	}
	
	/**
	 * Needs _initialize to have run, since mConnManager is created there.
	 */
	public String[] getAllClientIP() {
		return mConnManager.getAllClientIP();
	}
	
	@Override
	public void onDestroy() {
		// The receiver, the link and the work thread go with the service; a new instance starts its own.
		if (_sinstance == this) {
			_sinstance = null;
			unregisterReceiver(mP2pReceiver);
			mConnManager.closeClient();
			mWorkHandler.quit();
		}
		super.onDestroy();	
	}
		
	/**
	 * Handles the four Wi-Fi Direct actions and ignores any other action or a null intent.
	 */
	private void processIntent(Intent intent) {
		if (intent != null) {	
			final String action = intent.getAction();
			
			Utils.Logs.d(TAG, "processIntent: " + intent.toString());
			
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				
				// Determine if Wifi P2P mode is enabled or not
	            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
	            // A missing extra defaults to -1, which is not the enabled state, so the disabled
	            // branch handles it.
	            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					if (mApp != null) {
						// Each enable replaces the stored channel with a new one on the work
						// looper.
						mApp.setP2PChannel(mApp.getP2PManager().initialize(this, mWorkHandler.getLooper(), null));
					}
	            	Utils.Logs.d(TAG, "processIntent : WIFI_P2P_STATE_CHANGED_ACTION : enabled, re-init p2p channel to framework ");
	            } else {
	            	Utils.Logs.d(TAG, "processIntent : WIFI_P2P_STATE_CHANGED_ACTION : disabled, null p2p channel to framework ");
	    			if (mApp != null) {
	    				// On disable the stored device, channel and peer list are all cleared, so
	    				// later code sees no channel until P2P is enabled again.
	    				mApp.updateThisDevice(null);
	    				mApp.showPeerData();
	    				mApp.setP2PChannel(null);
	    				mApp.updatePeerList(null);
	    			}
	            }
	            
	        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
	        	Utils.Logs.d(TAG, "processIntent: WIFI_P2P_PEERS_CHANGED_ACTION: call requestPeers() to get list of peers");
	        	if (mApp != null && mApp.getP2PManager() != null) {
	        		// The answer comes back to onPeersAvailable on the work thread.
	        		mApp.getP2PManager().requestPeers(mApp.getP2PChannel(), this);
	        	}    
	        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {	        	
	        	// Stops only when an app object exists without a manager; a null mApp still falls
	        	// through to the code below.
	        	if ( (mApp != null) && (mApp.getP2PManager() == null)) {
	        		return;
	        	}
	            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            	Utils.Logs.d(TAG, "processIntent: WIFI_P2P_CONNECTION_CHANGED_ACTION : " + networkInfo.getReason() + " : " + networkInfo.toString());
	            // Connected leads to requestConnectionInfo and then onConnectionInfoAvailable;
	            // disconnected drops the stored info and closes the sockets before the peer
	            // display refreshes.
	            if (networkInfo.isConnected()) {	
	            	Utils.Logs.d(TAG, "processIntent: WIFI_P2P_CONNECTION_CHANGED_ACTION: p2p connected ");
	            	if (mApp != null) {
	            		mApp.getP2PManager().requestConnectionInfo(mApp.getP2PChannel(), this);
	            	}	  
	            } else {	
	            	Utils.Logs.d(TAG, "processIntent: WIFI_P2P_CONNECTION_CHANGED_ACTION: p2p disconnected, closeClient..");
	            	if (mApp != null) {
	            		mApp.setConnectionInfo(null);
	            	}	
	            	mConnManager.closeClient();
	            	if (mApp != null) {
	            		mApp.showPeerData();
	            	}
	            }	            
	        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
	        	final WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
	        	// Reads the device name from the extra before updating the app's copy of this
	        	// device.
	        	Utils.Logs.d(TAG, "processIntent: WIFI_P2P_THIS_DEVICE_CHANGED_ACTION " + thisDevice.deviceName);	
	        	if (mApp != null) {
	        		mApp.updateThisDevice(thisDevice);
	        	}                
	        }	        
		}	
	}
	
	@Override
	public void onChannelDisconnected() {
		// With retry the channel is re-created on the work looper; otherwise the app is told and
		// stopSelf leads to onDestroy, which releases the receiver and thread.
		if (retryChannel) {
			Utils.Logs.d(TAG, "onChannelDisconnected : retry initialize() ");
			if (mApp != null) {
				mApp.setP2PChannel(mApp.getP2PManager().initialize(this, mWorkHandler.getLooper(), null));
				mApp.showPeerData();
			}
		} else {
			Utils.Logs.d(TAG, "onChannelDisconnected : stop self, ask user to re-enable.");
			// ask user to re-enable p2p connectivity
			if (mApp != null) {
				mApp.onChannelDisconnected();
			}	
			stopSelf();
		}		
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		
		if (mApp != null) {
			mApp.updatePeerList(peerList);
			Utils.Logs.d(TAG, "onPeersAvailable : update peer list...");
			
			// A socket is started only when both the stored connection info and a connected peer
			// exist; otherwise the peer list is just updated and shown.
			WifiP2pDevice peer2connect = mApp.getConnectedPeer();
			if (peer2connect != null) {
				Utils.Logs.d(TAG, "onPeersAvailable : exist connected peer : " + peer2connect.deviceName);
			}		
			
			if (mApp.mP2pInfo != null && peer2connect != null) {
				// A group owner runs the server, and a member of a formed group connects to the
				// owner's address; with no group formed nothing is started.
				if (mApp.mP2pInfo.groupFormed && mApp.mP2pInfo.isGroupOwner) {
					Utils.Logs.d(TAG, "onPeersAvailable : device is groupOwner: startSocketServer");
					mApp.startSocketServer();
				} else if (mApp.mP2pInfo.groupFormed && peer2connect != null) {
					Utils.Logs.d(TAG, "onPeersAvailable: device is client, connect to group owner: startSocketClient ");
					mApp.startSocketClient(mApp.mP2pInfo.groupOwnerAddress.getHostAddress());
				}
			}
			
			// update ui - list
			mApp.showPeersAvailable(peerList);
		}		
	}
	
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {		
		// can be invoked multiple times
		if (mApp != null) {
			Utils.Logs.d(TAG, "onConnectionInfoAvailable: " + p2pInfo.groupOwnerAddress);
			// Same choice as in onPeersAvailable, but driven by fresh info; the info is stored
			// afterwards even when no group has formed.
			if (p2pInfo.groupFormed && p2pInfo.isGroupOwner) {
				Utils.Logs.d(TAG, "onConnectionInfoAvailable: device is groupOwner: startSocketServer ");
				mApp.startSocketServer();
			} else if (p2pInfo.groupFormed) {
				Utils.Logs.d(TAG, "onConnectionInfoAvailable: device is client, connect to group owner: startSocketClient ");
				mApp.startSocketClient(p2pInfo.groupOwnerAddress.getHostAddress());
			}	
			mApp.setConnectionInfo(p2pInfo);
		}        	
	}
	
	/**
	 * Reached only after a server or client selector starts with a non-negative result.
	 */
	private void enableStartChatActivity() {
		if (mApp != null) {
			Utils.Logs.d(TAG, "enableStartChatActivity :  nio channel ready, enable start chat !");

			mApp.showConnectionInfoAvailable();
		}        
    }
	
	@Override
	public IBinder onBind(Intent intent) {return null;}

	/**
	 * Messages sent here are handled by processMessage on the work thread; msg.what must be one of
	 * the Constants MSG_ codes.
	 */
	public Handler getHandler() {
		return mHandler;
	}
	
	final class MessageHandler extends Handler {		
		public MessageHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			processMessage(msg);
		}
	};
		
	private void processMessage(Message msg) {
		
		// Unknown codes are ignored; a negative result from either start call leaves the chat
		// option disabled.
		switch (msg.what) {
	      	
			case Constants.MSG_START_SERVER:
				Utils.Logs.d(TAG, "processMessage: startServerSelector...");
				if (mConnManager.startServerSelector() >= 0) {
					enableStartChatActivity();
				}				
				break;				
			case Constants.MSG_START_CLIENT:
				Utils.Logs.d(TAG, "processMessage: startClientSelector...");
				// msg.obj must hold the group owner's host address as a String.
				if (mConnManager.startClientSelector((String) msg.obj) >= 0) {
					enableStartChatActivity();
				}					
				break;
				
			case Constants.MSG_PUSHOUT_DATA:
				Utils.Logs.d(TAG, "processMessage: onPushOutData...");
				onPushOutData((String) msg.obj);
				break;		
				
			case Constants.MSG_NEW_CLIENT:
				Utils.Logs.d(TAG, "processMessage:  onNewClient...");
				mConnManager.onNewClient((SocketChannel) msg.obj);
				break;
				
			case Constants.MSG_FINISH_CONNECT:
				Utils.Logs.d(TAG, "processMessage:  onFinishConnect...");
				mConnManager.onConnectComplete((SocketChannel) msg.obj);
				break;
				
			case Constants.MSG_PULLIN_DATA:
				Utils.Logs.d(TAG, "processMessage:  onPullIndata ...");
				// The Bundle must carry the received text under the key "DATA".
				onPullInData((SocketChannel) msg.obj, msg.getData());
				break;
				
			case Constants.MSG_REGISTER_ACTIVITY:
				Utils.Logs.d(TAG, "processMessage: onActivityRegister to chat fragment...");
				// arg1 of 1 registers the activity, and any other value clears it.
				onActivityRegister((ActivityChat) msg.obj, msg.arg1);
				break;
				
			case Constants.MSG_BROKEN_CONN:
				Utils.Logs.d(TAG, "processMessage: onBrokenConn...");				
				mConnManager.onBrokenConn((SocketChannel) msg.obj);	
				break;
				
			case Constants.MSG_SELECT_ERROR:
				Utils.Logs.d(TAG, "processMessage: onSelectorError...");
				mConnManager.onSelectorError();				
				break;				
			default:
				break;
		}		
	}
		
	private void onActivityRegister(ActivityChat chatactivity, int register) {
		
		Utils.Logs.d(TAG, "onActivityRegister : activity register itself to service : " + register);
		
		if (register == 1) {
			mChatActivity = chatactivity;
		} else {
			mChatActivity = null;
		}	
	}
	
	// determine job type 
	private String onPullInData(SocketChannel schannel, Bundle msgData) {
		
		// Reads the text and its job code; if the text does not parse or lacks EXTRA_MSG,
		// extra_job stays -1 and the text is treated as chat.
		String recvd = msgData.getString("DATA");
		JSONObject jsobj = null;
		
		
		int extra_job = -1;
		try {
			jsobj = JSONUtils.getJsonObject(recvd);
			extra_job = jsobj.getInt(Constants.MSG_EXTRA_JOB);
		} catch (Exception e) {}
		
		Utils.Logs.d(TAG, "# onPullInData - getInt(\"EXTRA_MSG\") = " + extra_job + ", " + msgData);
				
		// Missing DeviceName or Message keys leave the default strings in place, so a notification
		// is always shown.
		if (extra_job == Constants.MSG_NOTIFY) {
			String devicename = "Whoops!";
			String message = "What's the matter with you?";
			
			try {		
				devicename = jsobj.getString("DeviceName");
				message = jsobj.getString("Message");
			} catch (JSONException jex) {}
			
			StringBuffer _msg = new StringBuffer();
			_msg.append("[").append(devicename).append("] ");
			_msg.append(message);
			
			if (mApp != null) {
				mApp.showNotification(_msg.toString());
			}	
			// Returning an empty string marks the text as consumed, not chat to display.
			recvd = ""; // do not display
		}  else if (Constants.isGameMessage( extra_job )) {
			
			if (mApp != null) {
				// The whole parsed object goes to the game broker, which decodes it.
				mApp.mGameBroker.receiveMessage( jsobj );
			}
			recvd = ""; // do not display
		}  else if (Constants.isCamsMessage(extra_job)) {			
			String devicename = "";
			try {		
				devicename = jsobj.getString("DeviceName");
			} catch (JSONException jex) {}			
			StringBuffer _msg = new StringBuffer("[" + devicename + "] Camera ");		
			// Any camera-group code other than TURNON reads as OFF; for example 3102 and 3000 both
			// show "Camera OFF.".
			if (extra_job == Constants.PROTOCOL_CAMS_TURNON) {
				_msg.append("ON.");
			} else {
				_msg.append("OFF.");
			}
			if (mApp != null) {
				mApp.showNotification(_msg.toString());
			}	
			recvd = ""; // do not display			
		} else if (Constants.isFileMessage(extra_job)) {
			if (extra_job == Constants.PROTOCOL_ASK_FILE_RECEIVE) {
				mFileTransferManager.requestFileReceive(jsobj);
			} else if (extra_job == Constants.PROTOCOL_ANS_FILE_RECEIVE) {
				// The answering peer's IP is taken from the socket the reply came on, not from the
				// JSON.
				mFileTransferManager.acceptFileReceive(schannel.socket().getInetAddress().getHostAddress(), 
						jsobj);
			}
			recvd = ""; // do not display			
		} else {
			Utils.Logs.d(TAG, "onDataIn : recvd msg : " + recvd);
			// Plain chat goes to ConnectionManager, is stored in the app's message list, notified
			// and shown, in that order.
			mConnManager.onDataIn(schannel, recvd);
			
			MessageRow row = MessageRow.parseMessageRow(recvd);
			if (mApp != null) {
				mApp.shiftInsertMessage(row);
			} 	
			showNotification(row);
			showChatMessage(row);
		}
		
		// Chat text comes back unchanged and every other kind comes back empty; processMessage
		// does not use the value.
		return recvd; // read out data
	}
	
	/**
	 * Sends on the calling thread; through MSG_PUSHOUT_DATA that is the work thread.
	 */
	public void onPushOutData(String jsonstring) {
		Utils.Logs.d(TAG, "onPushOutData : " + jsonstring);
		mConnManager.pushOutData(jsonstring);
	}	
	
	/**
	 * Runs pushOutData on an AsyncTask background thread, then logs the returned length on the
	 * main thread.
	 */
	public class SendDataAsyncTask extends AsyncTask<Void, Void, Integer> {
		private ConnectionManager connman;
		private String data;
		
		public SendDataAsyncTask(ConnectionManager conn, String jsonstring) {
			connman = conn;
			data = jsonstring;
		}

		@Override
	    protected Integer doInBackground(Void... params) {
			return connman.pushOutData(data);
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	Utils.Logs.d(TAG, "SendDataAsyncTask : onPostExecute:  " + data + " len: " + result);	
	    }
	}
	
	/**
	 * Starts the send and returns 0 at once; the real result appears only in the task's log line.
	 */
	public int connectionSendData(String jsonstring) {
		
		Utils.Logs.d(TAG, "connectionSendData : " + jsonstring);
	
		SendDataAsyncTask atask = new SendDataAsyncTask(mConnManager, jsonstring);
		atask.execute();
		return 0;
	}
	
	/**
	 * Does nothing when mApp is null.
	 */
	public void showNotification(MessageRow row) {
		if (mApp != null) {
			CharSequence title = row.mSender;
			CharSequence text = row.mMsg;			
			
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Tapping opens ActivityChat with the message text; request code 0 with
	        // FLAG_UPDATE_CURRENT puts the newest text into the one reused PendingIntent.
	        Intent notificationIntent = mApp.getLaunchActivityIntent(ActivityChat.class, row.mMsg);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 
	                0,
	                notificationIntent,
	                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

	        Notification notification = new Notification.Builder(this)
	            .setContentIntent(contentIntent)
	            .setSmallIcon(R.drawable.ic_wfd_sms)
	            .setContentTitle(title)
	            .setContentText(text)
	            .setTicker(text)
	            .build();
	        
	        // Auto-cancel removes the notification once it is tapped.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	        // trigger sound and vibrate
	        if (UserSettings.isSoundable(mApp)) {
	        	// Plays the bundled raw sound, addressed by an android.resource URI built from the
	        	// package name and resource id.
	        	notification.sound = Uri.parse("android.resource://" + mApp.getPackageName() + "/" + R.raw.notify);
	        }
	        if (UserSettings.isVibratable(mApp)) {
	        	// Android vibration pattern in milliseconds: start at once, vibrate 100, pause
	        	// 200, vibrate 100.
	        	notification.vibrate = new long[] {0, 100, 200, 100};
	        }	
	        
	        // A fixed id of 1 means each new message replaces the previous notification.
	        nm.notify(1, notification);
	        Utils.Logs.d(TAG, "showNotification: " + row.mMsg);
		}		
	}
	
	// deliver to chat window
	private void showChatMessage(MessageRow row) {
		Utils.Logs.d(TAG, "showChatMessage : " + row.mMsg);
		// An open chat window gets the row directly; otherwise a live app starts a chat, and with
		// neither the notification is the only way in.
		if (mChatActivity != null) {
			mChatActivity.showMessage(row);
		} else if (mApp != null) { //Application is alive with no ChatActivity, launch it!!!
			mApp.startChat(row);
		} else { //application down, do nothing. launch from notification.
			Utils.Logs.d(TAG, "showChatMessage : Application down, do nothing. Notification will launch it...");
		}
	}
	   
    /**
     * Maps a WifiP2pDevice status to a label; any other value, such as 7, gives "Unknown = 7".
     */
    public static String getDeviceStatus(int deviceStatus) {
        String status;
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
            	status = "Available";
                break;
            case WifiP2pDevice.INVITED:
            	status = "Invited";
                break;
            case WifiP2pDevice.CONNECTED:
            	status = "Connected";
                break;
            case WifiP2pDevice.FAILED:
            	status = "Failed";
                break;
            case WifiP2pDevice.UNAVAILABLE:
            	status = "Unavailable";
                break;
            default:
            	status = "Unknown = " + deviceStatus;
                break;
        }
        return status;
    }    
}
