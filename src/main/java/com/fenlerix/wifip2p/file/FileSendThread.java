/*
 * Pushes one file, read through the ContentResolver from a URI, to the host and port taken from
 * the Bundle given to the constructor under the Consts keys. run() connects with a read timeout
 * and copies the stream. After a failed copy it repeats the connect-and-copy pass until one
 * succeeds or the user cancels the dialog, while a failed connection ends the thread. Progress and
 * status text reach a ProgressDialog on the UI thread, and job_cancelled, set by its cancel
 * listener, stops both the copy and the retry loop.
 */
package com.fenlerix.wifip2p.file;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A thread that sends a file to the WiFi Direct Group Owner
 * over a socket connection.
 */
public class FileSendThread extends Thread implements Consts {
	private static final String TAG = FileSendThread.class.getName();
	/**
	 * Set on the UI thread by the dialog and read by this thread, hence volatile.
	 */
	volatile boolean job_cancelled = false;
	private ProgressDialog sendProgressDialog = null;
	
	MainApp mApp;
	String mFileUri;
	long mFileSize;
	int mPort;
	String mHost;
	
	/**
	 * A missing port or size reads as 0 and a missing host or URI as null.
	 */
	public FileSendThread(MainApp app, Bundle extras) {
		mApp = app;
		mFileUri = extras.getString(EXTRAS_FILE_PATH);
		mFileSize = extras.getLong(EXTRAS_FILE_SIZE);
		mPort = extras.getInt(EXTRAS_FILE_PORT);
		mHost = extras.getString(EXTRAS_FILE_HOST);
	}
	
	@Override
	public void run() {
		while (!job_cancelled) {
			updateProgress("Ready to send file up", 0);
			Socket socket = null;
			try {
				socket = new Socket(mHost, mPort);
				// Bounds only reads, in milliseconds; the connect in the constructor above has no
				// timeout set here.
				socket.setSoTimeout(SOCKET_TIMEOUT);
				Utils.Logs.d(TAG, "Created transferring socket");
			} catch (UnknownHostException e) {
				Utils.Logs.e(TAG, e.getMessage());
				// Integer.MAX_VALUE as length reaches any file size that fits in an int, so
				// updateProgress shows the message and dismisses the dialog; the thread then ends
				// without retrying.
				updateProgress("Unknown connecting mHost "+mHost+":"+mPort, Integer.MAX_VALUE);
				return;
			} catch (Exception e) {
				Utils.Logs.e(TAG, e.getMessage());
				updateProgress(e.getMessage(), Integer.MAX_VALUE);
				return;
			}
			boolean success = false;
			
			InputStream is = null;
			OutputStream os = null;
			if (socket.isConnected()) {
		        Utils.Logs.d(TAG, "Transfer socket connected: "+socket.isConnected());
		        try{
		        	os = socket.getOutputStream();
					ContentResolver cr = mApp.mBaseActivity.getContentResolver();
							
					// A URI that cannot be opened leaves is null, so success stays false and the
					// pass counts as a failure.
					try {
						is = cr.openInputStream(Uri.parse(mFileUri));
					} catch (FileNotFoundException e) {
						Utils.Logs.d(TAG, e.toString());
					}
					
	    			if (null!=is) success = copyFile(is, os);
		        }catch(IOException e) {
		        	Utils.Logs.e(TAG, e.getMessage());
		        	updateProgress(e.getMessage(), Integer.MAX_VALUE);
		        }finally {
		        	if (null!=os) try{os.close();}catch(Exception e){}
		        	if (null!=is) try{is.close();}catch(Exception e){}
		        	if (null!=socket) {
		                try {
		                    socket.close();
		                } catch (IOException e) {
		                }
		            }
		        }
	        }
			if (success) {
				Utils.Logs.d(TAG, "Sender: Data written completely");
				updateProgress("File sent completely", Integer.MAX_VALUE);
				break; // sent once: the receiver takes one file per announce
			} else {
				// A failed pass loops back to reconnect, retrying until a send succeeds or the
				// dialog is cancelled.
				updateProgress("Failed in sending file", Integer.MAX_VALUE);	
			}
		}
	}
	
	/**
	 * Reports the total after each write, unlike the receiver. Read or write errors propagate to
	 * run(). result is never set, so a cancel returns false and every other finish returns true.
	 */
	public boolean copyFile(InputStream inputStream, OutputStream out) throws IOException {
    	boolean result = false;
    	byte buf[] = new byte[1024];
        int len;
        long total = 0;
        while ((len = inputStream.read(buf)) != -1) {
            out.write(buf, 0, len);
            total += len;
            updateProgress("Sending...", total);
            if (job_cancelled) break;
        }
        out.flush();
        return !job_cancelled? true : result;
	}
	
	/**
	 * Once length reaches mFileSize the dialog is dismissed and the field nulled, so the next call
	 * builds and shows a fresh one; with mFileSize 0, even the first update with 0 dismisses it at
	 * once.
	 */
	protected void updateProgress(final String msgs, final long length) {
        mApp.mBaseActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	showProgressDialog();
                if (sendProgressDialog!=null && sendProgressDialog.isShowing()) {
                    sendProgressDialog.setMessage(msgs);
                    sendProgressDialog.setProgress(Utils.getSizeUnit(length));
                    if (length>=mFileSize) {
                    	sendProgressDialog.dismiss();
                    	sendProgressDialog = null;
                    } 
                }
            }
        });
    }
    
    /**
     * Builds the dialog lazily with its max and unit label from mFileSize via Utils, then shows it
     * if hidden; it must run on the UI thread, as updateProgress arranges.
     */
    @SuppressLint("NewApi")
	protected void showProgressDialog() {
    	if (sendProgressDialog==null) {
    		sendProgressDialog = new ProgressDialog(mApp.mBaseActivity);
    		sendProgressDialog.setTitle("File");
    		sendProgressDialog.setMessage("Sending...");
    		sendProgressDialog.setIndeterminate(false);
    		sendProgressDialog.setMax(Utils.getSizeUnit(mFileSize));
    		String _unit = Utils.getUnit(mFileSize);
    		sendProgressDialog.setProgressNumberFormat("%1d "+_unit+" / %2d "+_unit);
    		sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		sendProgressDialog.setCancelable(true);
    		sendProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				job_cancelled = true;
    			}
		});
    	} 
    	if (sendProgressDialog!=null && !sendProgressDialog.isShowing()) {
    		sendProgressDialog.show();
    	}
    }
}
