/*
 * Connects the app's Android Wi-Fi P2P actions (connect, group removal, connect cancel, discovery)
 * to the peer screen's list and detail fragments. It keeps the app object and a public
 * WifiP2pManager and Channel, which other code must assign before connect, disconnect,
 * cancelDisconnect or discoverPeers run, because those methods call them directly. The show*
 * methods receive P2P state and return early when the app or peer activity is missing. When the
 * peer activity is on top, they switch to the UI thread and look up the fragments by id; otherwise
 * most of them post a notification to the base activity. Results of P2P requests come back through
 * ActionListener callbacks, which only toast and log.
 */
package com.fenlerix.wifip2p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Through the device-list listener contract, the list fragment's buttons reach connect,
 * disconnect, cancelDisconnect and showDetails here.
 */
public class WiFiDirectManager implements FragmentDeviceList.DeviceActionListener {

	 /**
	  * Uses the runtime class name as the tag for every log line in this class.
	  */
	 private final String TAG = getClass().getName();
	 MainApp  mApp = null;
	 /**
	  * Stays null until the owner assigns it, because the constructor sets only the app.
	  */
	 public WifiP2pManager mP2pMan = null;
     public Channel mP2pChannel = null;
     /**
      * Kept so that a dialog still showing from an earlier automatic connect can be dismissed
      * before a new one opens.
      */
     ProgressDialog  buddyConnectProgressDialog  = null ;
     
     
	 public WiFiDirectManager(MainApp app) {
			mApp = app;
	 }
	 
		@Override
		public void connect(WifiP2pConfig config) {			//실제로 커넥트를 수행하는 역할인듯함
			Utils.Logs.d(TAG,"connect : connect to server : " + config.deviceAddress );
	        
	        // onSuccess means only that the framework accepted the request, not that a link
	        // exists, so the toast says the device is still trying.
	        mP2pMan.connect(mP2pChannel, config, new ActionListener() {

	            @Override
	            public void onSuccess() {
	            	Utils.showToastMessage(mApp, "Trying to connect..");
	            }

	            @Override
	            public void onFailure(int reason) {
	            	Utils.showToastMessage(mApp, "Request connection failed. Retry.");
	            }
	        });
		}

		@Override
		public void disconnect() {
			
			// Without the peer activity there are no fragments to reset, so the group is also left
			// in place.
			if(mApp == null || mApp.mPeerActivity == null ) return ;
			
	        // The views are reset before removeGroup reports back, so they are already cleared
	        // even when onFailure follows.
	        final FragmentDeviceList fragmentList = (FragmentDeviceList) mApp.mPeerActivity.getFragmentManager()
	                .findFragmentById(R.id.frag_list);
	        fragmentList.resetConnectButton(false);
	        
	        final  FragmentDeviceDetail  fragmentDetails = (FragmentDeviceDetail)mApp.mPeerActivity.getFragmentManager()
	        		.findFragmentById(R.id.frag_detail);
	        fragmentDetails.resetViews();
	        
	        Utils.Logs.d(TAG,"disconnect: removeGroup ");
	        
	        mP2pMan.removeGroup(mP2pChannel, new WifiP2pManager.ActionListener() {

	            @Override
	            public void onFailure(int reasonCode) {

					// Maps the reason code to a word. For example, BUSY gives "Disconnect failed.
					// (Reason: busy)", and any code other than BUSY or P2P_UNSUPPORTED gives
					// "error".
					String msg = "Disconnect failed. (Reason: " +
							((reasonCode == WifiP2pManager.BUSY) ? "busy" : (reasonCode == WifiP2pManager.P2P_UNSUPPORTED) ? "unsupported" : "error") +
							")";
	                Utils.Logs.d(TAG, msg);
	                Utils.showToastMessage(mApp, msg);
	            }

	            @Override
	            public void onSuccess() {
					Utils.Logs.d(TAG, "Disconnect succeed.");
	            	// The detail pane is hidden only after removal succeeds, and it stays visible
	            	// on failure.
	            	fragmentDetails.getView().setVisibility(View.GONE);
	            }

	        });
	        
		}
		
		@Override
		public void cancelDisconnect() {

			
			if (mP2pMan != null) 
			{
				FragmentDeviceList fragment =(FragmentDeviceList)mApp.mPeerActivity.getFragmentManager()
						.findFragmentById(R.id.frag_list);
				
				
	            // A missing or CONNECTED device leads to a full group removal, and an AVAILABLE or
	            // INVITED device has its pending invitation cancelled. Any other status, such as
	            // FAILED, does nothing.
	            if (fragment.getDevice() == null
	                    || fragment.getDevice().status == WifiP2pDevice.CONNECTED) {
	                disconnect();
	            } else if (fragment.getDevice().status == WifiP2pDevice.AVAILABLE
	                    || fragment.getDevice().status == WifiP2pDevice.INVITED) {

	            	mP2pMan.cancelConnect(mP2pChannel, new ActionListener() {
	                    @Override
	                    public void onSuccess() {
							String msg = "Cancel connect request succeed. " ;
	                        Utils.showToastMessage(mApp, msg  );
	                        Utils.Logs.d(TAG, msg);
	                    }

	                    @Override
	                    public void onFailure(int reasonCode) {
							String msg="Cancel connect Request failed... ";
	                        Utils.showToastMessage(mApp, msg );
	                        Utils.Logs.d(TAG, msg + reasonCode);
	                    }
	                });
	            }
			}
		}
		
	    @Override
		public void showDetails(WifiP2pDevice device) {

	       	 if(mApp == null || mApp.mPeerActivity == null ) return ;
	   		
	        FragmentDeviceDetail fragment = (FragmentDeviceDetail) mApp.mPeerActivity.getFragmentManager().findFragmentById(R.id.frag_detail);
	        fragment.showDetails(device);

		}
	    
		public void showPeerData()
		{
			
			if (mApp == null || mApp.mPeerActivity == null )  return ;
			
			
			// When another screen is in front, only a notification is shown and the fragments keep
			// their old contents until a later call while the peer activity is on top.
			if (mApp.isTopPeerActivity() != true) {
				if (mApp.mBaseActivity != null)
					mApp.mBaseActivity.showNotification("Change peers' status. Clear all peers.");
				return;
			}
			
			// Fragment views must be changed on the UI thread, and runOnUiThread runs the block at
			// once if the caller is already there or posts it otherwise.
			mApp.mPeerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final FragmentDeviceList fragmentList = (FragmentDeviceList) mApp.mPeerActivity.getFragmentManager()
			                .findFragmentById(R.id.frag_list);
					
					if (fragmentList  != null) {
						// The peer list is emptied and the connect button is put back in its
						// unconnected state together.
						fragmentList.clearPeers();
						fragmentList.resetConnectButton(false);
					}
					
			        FragmentDeviceDetail fragmentDetails = (FragmentDeviceDetail)mApp.mPeerActivity.getFragmentManager()
			        		.findFragmentById(R.id.frag_detail);
			        if(fragmentDetails != null)  fragmentDetails.resetViews();

				}
			});
		}
		
		
		
		public void showThisDeviceInfo( final  WifiP2pDevice device)
		{
			if (mApp == null || mApp.mPeerActivity == null )  return ;
			
			
			if (mApp.isTopPeerActivity() != true) {
				if (mApp.mBaseActivity != null)
					mApp.mBaseActivity.showNotification("Change this device status.");
				return;
			}
			
			mApp.mPeerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final FragmentDeviceList fragment = (FragmentDeviceList) mApp.mPeerActivity.getFragmentManager()
			                .findFragmentById(R.id.frag_list);
					
					if (fragment != null) {
						// The list fragment shows this phone's own device entry.
						fragment.updateThisDevice(device);
					}

				}
			});
		}
		

		
		public void showPeersAvailable(final WifiP2pDeviceList peerList)
		{
			if (mApp == null || mApp.mPeerActivity == null )  return ;
			
			
			// Unlike the other show methods, this one returns with no notification. It also goes
			// ahead when mBaseActivity is null, even if the peer activity is not on top.
			if (mApp.isTopPeerActivity() != true && mApp.mBaseActivity != null) {
				return;
			}
			
			if (mApp.mPeerActivity == null )  return ;
			
			mApp.mPeerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FragmentDeviceList fragmentList = (FragmentDeviceList)mApp.mPeerActivity.getFragmentManager()
			                .findFragmentById(R.id.frag_list);
					
					if(fragmentList != null)
					{
						// The list is filled from mApp.mPeers, and the peerList argument is read
						// only by the FAILED scan below.
						fragmentList.onPeersAvailable(mApp.mPeers);	
						fragmentList.resetConnectButton(false);
					}
					
	                FragmentDeviceDetail fragmentDetails = (FragmentDeviceDetail)mApp.mPeerActivity.getFragmentManager()
			        		.findFragmentById(R.id.frag_detail);
					
					if(fragmentDetails != null)
					{
						// resetViews runs once for each FAILED peer, so two failed peers reset the
						// detail view twice.
						for (WifiP2pDevice d : peerList.getDeviceList()) {
							if( d.status == WifiP2pDevice.FAILED )
							{
								Utils.Logs.d(TAG,"onPeersAvailable: Peer status is failed " +d.deviceName);
								fragmentDetails.resetViews();
							}
						}
					}

				}
			});
			
		}
		
        public void showConnectionInfoAvailable(final WifiP2pInfo info)
        {
        	if (mApp == null || mApp.mPeerActivity == null )  return ;
			
			
			if (mApp.isTopPeerActivity() != true) {
				if (mApp.mBaseActivity != null)
					mApp.mBaseActivity.showNotification("Change connection status");
				return;
			}
			
			
			mApp.mPeerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
	                final  FragmentDeviceList fragmentList = (FragmentDeviceList)mApp.mPeerActivity.getFragmentManager()
	                .findFragmentById(R.id.frag_list);
	                
	                // true switches the connect button to its connected state, in contrast to the
	                // false passed by the peer-update paths.
	                if(fragmentList != null)  fragmentList.resetConnectButton(true);
	                
		            FragmentDeviceDetail fragmentDetails = (FragmentDeviceDetail)mApp.mPeerActivity.getFragmentManager()
				        		.findFragmentById(R.id.frag_detail);
		            
		            if(fragmentDetails != null)  fragmentDetails.onConnectionInfoAvailable(info);
		            
				}
			});
        	
               
        }
        
        
		public void discoverPeers()
		{
			// The list fragment is taken before the request so the failure callback can clear the
			// same instance it captured.
			final FragmentDeviceList fragment = (FragmentDeviceList) mApp.mPeerActivity.getFragmentManager()
	                .findFragmentById(R.id.frag_list);

			
			// The fragment is told discovery has started before the framework answers.
			fragment.onInitiateDiscovery();
            
			Utils.Logs.d(TAG,"Start discoverying ");
			mP2pMan.discoverPeers(mP2pChannel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
					
					Utils.Logs.d(TAG,"Discovery succeed... " );
					Utils.showToastMessage(mApp, "Discovery initiated");
					
					
				}

				@Override
				public void onFailure(int reasonCode) {
					
					String msg="Discovery failed !!! [" + reasonCode + "]";
					Utils.Logs.d(TAG, msg);
					
					// On failure any stale peers are removed, and the reason code is added to both
					// the log and the toast.
					fragment.clearPeers();
					
					Utils.showToastMessage(mApp, msg + " Check WiFi state.");
					
				}
				
			});
		}
		
		public void onChannelDisconnected() {
			
			// The dialog is tied to the peer activity. Re-enable opens the system Wi-Fi settings,
			// and Cancel or the back key only closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(mApp.mPeerActivity);
			builder.setMessage("Severe! Channel is probably lost premanently.")
			.setCancelable(true)
			.setPositiveButton("Re-enable WiFi.", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					mApp.mPeerActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog info = builder.create();
			info.show();
			
		}
		
		private void connectBuddyAutomatically()
		{
			// Buddy ids are compared with each peer's deviceAddress by exact string equality.
			String[] buddyDeviceIds = mApp.getBuddyDeviceId();
			List<WifiP2pDevice> peerDevices = mApp.getPeers();
			
			// With no peers there is nothing to match, so no dialog opens.
			if(peerDevices.size() < 1 )  return ;
			
			List<WifiP2pDevice> buddyDevices = new ArrayList<WifiP2pDevice>();
			
			// For each peer the inner loop stops at the first matching id, so a peer is added once
			// even when the ids repeat. For example, ids [A, A] and peer A give one entry.
			for( int i =0 ; i< peerDevices.size() ; i++)
			{
				boolean isBuddy = false;
				for(int j =0 ; j < buddyDeviceIds.length ; j++)
				{
					WifiP2pDevice device = peerDevices.get(i);
					if(device.deviceAddress.equals(buddyDeviceIds[j]))
					{
						buddyDevices.add(device);
						isBuddy =true;
					}
					if(isBuddy == true)
					  break;
				}
			}
			
			for( int i =0 ; i < buddyDevices.size() ; i++)
			{
				WifiP2pDevice device = buddyDevices.get(i);
		    	
		    	// Only buddies in the AVAILABLE state are dialled, and buddies already invited or
		    	// connected are skipped.
		    	if(device.status == WifiP2pDevice.AVAILABLE )
		    	{
		    		WifiP2pConfig config = new WifiP2pConfig();
		    		config.deviceAddress = device.deviceAddress;
		    		config.wps.setup = WpsInfo.PBC;
		    		// Zero is the lowest group-owner intent on the 0 to 15 scale, which asks for
		    		// the other device to become group owner.
		    		config.groupOwnerIntent = 0;
		    		
		    		// With several available buddies each pass replaces the dialog, so only the
		    		// last address stays on screen while a connect is issued for each one.
		    		if(buddyConnectProgressDialog != null && buddyConnectProgressDialog.isShowing() )
		    			buddyConnectProgressDialog.dismiss();
		    		
		    		buddyConnectProgressDialog = ProgressDialog.show(mApp.mPeerActivity, "Press back to cancel",
		    				"Connecting to :" + config.deviceAddress, true, true,
		    				new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									
									// Backing out of the dialog goes through the app's
									// cancelDisconnect, which chooses between cancelling and
									// removing by device status.
									mApp.cancelDisconnect();
								}
							}
		    				);
		    		// The request goes through the app object rather than this class's connect
		    		// directly.
		    		mApp.connect(config);
		    	}
			}
		}
		
		
		/**
		 * Returns the DATA column of the first row, or null when the query gives no cursor or no row.
		 * loadInBackground runs the query on the calling thread, and the cursor is closed before
		 * returning.
		 */
		public String getPath(Uri uri) {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        CursorLoader loader = new CursorLoader(mApp.mPeerActivity, uri, projection, null, null, null);
	        Cursor cursor = loader.loadInBackground();
	        String path = null;
	        if( cursor != null)
	        {
		        int column_index = 
		                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        if (cursor.moveToFirst()) path = cursor.getString(column_index);
		        cursor.close();   
	        }
	        return path;
	    }


}
