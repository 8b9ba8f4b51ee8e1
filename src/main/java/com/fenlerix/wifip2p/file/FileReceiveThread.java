/*
 * Receives one file over a plain TCP socket on Consts.FILE_PORT and stores it under the
 * user-chosen folder. open() records the announced name and size and opens the server socket, and
 * it must come before start(), because run() calls accept() on that socket. run() accepts a
 * connection and streams it into a new time-stamped file, posting progress to a dialog on the UI
 * thread. It then closes everything and either deletes the file, when the dialog was cancelled, or
 * hands it to a viewer. The cancel flags are shared with the UI thread: the dialog sets
 * is_job_cancelled, and close() sets is_all_cancelled, which ends the loop.
 */
package com.fenlerix.wifip2p.file;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.util.UserSettings;
import com.fenlerix.util.Utils;
import com.fenlerix.wifip2p.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileReceiveThread extends Thread {
	public static final String TAG = "FileReceiveThread";
	ServerSocket serverSocket = null;
	private ProgressDialog recvProgressDialog = null;
	private boolean is_all_cancelled = false;
	/**
	 * Written by the dialog's cancel listener on the UI thread and read in the copy loop, hence
	 * volatile.
	 */
	private volatile boolean is_job_cancelled = false;
	/**
	 * Name announced by the sender; only its extension is used, because the saved file gets a new
	 * name.
	 */
	private String fname="";
	/**
	 * Announced size in bytes, used only to scale the progress dialog.
	 */
	private long fsize=0;
	
	private MainApp mApp;
	
	public FileReceiveThread(MainApp app) {
		mApp = app;
	}
	
	/**
	 * Maps the folder setting to a path under Constants.BASE_DIR, dropping one leading and one
	 * trailing slash so the separator is not doubled. For example "/Download/" gives BASE_DIR +
	 * separator + "Download", while exactly "/" means BASE_DIR itself.
	 */
	public String getSaveFolder() {
		String folder_name = UserSettings.getFileFolderName(mApp).trim();
		String folder_dir = Constants.BASE_DIR;
		if ("/".equals(folder_name)) {
			return folder_dir;
		} else {
			if (folder_name.startsWith("/")) {
				// 맨 앞이 / 이면 /가 필요없음.
				folder_name = folder_name.substring(1);
			}
			if (folder_name.endsWith("/")) {
				// 맨 뒤가 / 이면 그 뒤가 필요없음.
				folder_name = folder_name.substring(0, folder_name.length()-1);
			}
			return folder_dir+File.separator + folder_name;
		}
	}
	
	/**
	 * Called from run() after every transfer, so each connection ends with the socket closed and
	 * the loop flag set; the dialog is dismissed through runOnUiThread because it belongs to the
	 * UI thread.
	 */
	public void close() {
		// 현재 서버소켓을 종료한다. (더이상 접속, 다운로드 받기 못하게 한다.)
		closeServerSocket();
		
		Log.d(TAG, "Close FileReceiveThread.");
		mApp.mBaseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.showToastMessage(mApp, "FileReceiveThread Closed.");
				if (recvProgressDialog!=null && recvProgressDialog.isShowing()) {
					recvProgressDialog.dismiss();
					recvProgressDialog = null;
				}
			} 
		});
	}
	
	public boolean isSocketAlive() {
		return (null!=serverSocket && !serverSocket.isClosed());	
	}
	
	/**
	 * Setting is_all_cancelled before closing makes run() leave its loop. Closing a socket blocked
	 * in accept() makes accept() throw, which run() catches. The field is nulled whether or not
	 * the close succeeds.
	 */
	public void closeServerSocket() {
		// 현재 작업을 모두 끝낸다.
		is_all_cancelled = true;
		// 열려있는 전화기를 모두 닫아야 한다.
		try {
			if(null!=serverSocket && !serverSocket.isClosed()) {
				serverSocket.close();
				serverSocket=null;
			} else {
				if (null != serverSocket) {
					serverSocket=null;
				}
			}
		}catch(Exception e) {
		}
		
		Log.d(TAG, "FileServer Socket closed");
	}
	
	/**
	 * Clears is_all_cancelled and opens a socket only when none is open, so repeated calls keep a
	 * live one; on failure serverSocket stays null or closed and the user gets a toast.
	 */
	public void openServerSocket() {
		is_all_cancelled = false;
		// 전화기가 닫혀있는경우에만
		if(null==serverSocket || serverSocket.isClosed()) {
			try {
				serverSocket = new ServerSocket(Consts.FILE_PORT);
				serverSocket.setSoTimeout(0); // Accept() will be blocked until connected.
				Log.d(TAG, "Waiting: FileServer Socket opened");
			}catch(Exception e) {
				Log.e(TAG, "Failed FileServer Socket..."+e.getMessage());
				mApp.mBaseActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showToastMessage(mApp, "Failed FileServer Socket.", Toast.LENGTH_LONG);
					} 
				});
			}
		}
	}
	
	public void open(String fname, long fsize){
		this.fname = fname;
		this.fsize = fsize;
		
		openServerSocket();
		Log.d(TAG, "Ready to receive file.");
	}
	
	/**
	 * Runs on the UI thread, reached only via updateProgress. The dialog is built once and reused,
	 * with max and progress both passed through Utils.getSizeUnit so they share one scale.
	 * Cancelling it flags only the current job.
	 */
	@SuppressLint("NewApi")
	protected void showProgressDialog() {
		if (recvProgressDialog==null) {
			recvProgressDialog = new ProgressDialog(mApp.mBaseActivity);
			recvProgressDialog.setTitle("File");
			recvProgressDialog.setMessage("Receiving...");
			recvProgressDialog.setIndeterminate(false);
			recvProgressDialog.setMax(Utils.getSizeUnit(fsize));
			String _unit = Utils.getUnit(fsize);
	    	recvProgressDialog.setProgressNumberFormat("%1d "+_unit+" / %2d "+_unit);
	    	recvProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	recvProgressDialog.setCancelable(true);
	    	recvProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					is_job_cancelled = true;
				}
			});
		} 
		if (recvProgressDialog!=null && !recvProgressDialog.isShowing()) {
			recvProgressDialog.show();
		}
	}
	
	/**
	 * msgs[0] carries the byte count as a decimal string and is parsed back on the UI thread; one
	 * runnable is posted per chunk read.
	 */
	protected void updateProgress(final String ... msgs) {
        mApp.mBaseActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	showProgressDialog();
            	if (recvProgressDialog!=null && recvProgressDialog.isShowing()) {
            		long size = Long.parseLong(msgs[0]);
            		recvProgressDialog.setProgress(Utils.getSizeUnit(size));
            	} 
            }
        });
    }

	@Override
	public void run() {
		// Normally makes one pass: close() in the finally block sets is_all_cancelled, so another
		// pass happens only if openServerSocket clears the flag meanwhile.
		while (!is_all_cancelled) {
			is_job_cancelled = false;
			File f = null;
			Socket client = null;
			InputStream inputstream = null;
			OutputStream stream = null;
			boolean received = false;
			
			try {
				// Blocks with no timeout; a null or closed socket throws here, and the catch below
				// reports it.
				client = serverSocket.accept();
				Log.d(TAG, "Accepted: FileClient connection established");
				// extract extension file name.
				String extension = ".xxx";
				int idx = this.fname.lastIndexOf(".");
				if(-1!=idx) {
					extension = this.fname.substring(idx);
				}
				
				Date dt = new Date();
				@SuppressLint("SimpleDateFormat") 
        		SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String formatted = format1.format(dt.getTime());
				// Files received within the same second get the same name; createNewFile then
				// leaves the existing file and FileOutputStream overwrites it.
				String newfname = "wifidi-"+formatted+extension;
				
				f	= new File(this.getSaveFolder() + File.separator + newfname);
				File dirs = new File(f.getParent());
				if (!dirs.exists()) dirs.mkdirs();
				f.createNewFile();
				Log.d(TAG, "Receiver: Copying files... "+f.getName());
				inputstream = client.getInputStream();
				stream = new FileOutputStream(f);
				received = copyFile(inputstream, stream);
			}catch (Exception e) {
				final String msg = "Failed FileReceiving..."+e.getMessage();
				Log.e(TAG, msg);
				mApp.mBaseActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showToastMessage(mApp, msg, Toast.LENGTH_LONG);
					} 
				});
			}finally {
				try{
					if (null!=stream) stream.close();
				}catch(Exception e) {}
				try{
					if (null!=inputstream) inputstream.close();
				}catch(Exception e) {}
				try {
					if ( client != null ) {
	                    client.close();
	                }
				}catch (IOException e) {}
				
				close();
			}
			
			
			// A cancelled job removes the partly written file rather than opening it.
			if (is_job_cancelled) {
				// delete the file.
				if (null!=f) f.delete();
				Log.d(TAG, "Cancelled FileReceiving job:"+f.getName());
			} else if (null!=f) {
				// a failed copy is reported, not opened
				openReceivedFile(received ? f.getAbsolutePath() : null);
			}
		}
	}
	
	/**
	 * Copies in 1024-byte chunks, posting the running total before each write and checking the
	 * cancel flag after it, so a cancel stops within one chunk. Returns false on an IOException or
	 * a cancel, and true only when the input reaches its end.
	 */
	private boolean copyFile(InputStream inputStream, OutputStream out) {
        byte buf[] = new byte[1024];
        int len;
        long total = 0;
        try {
        	while ((len = inputStream.read(buf)) != -1) {
                total += len;
                updateProgress(Long.toString(total));
                out.write(buf, 0, len);
                if (is_job_cancelled) break;
            }
            out.flush();
        } catch (IOException e) {
        	Log.d(TAG, e.getMessage());
            return false;
        }
        return is_job_cancelled? false:true;
    }
	
	private void openReceivedFile(final String result) {
		mApp.mBaseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null!=recvProgressDialog && recvProgressDialog.isShowing()) {
					recvProgressDialog.dismiss();
					recvProgressDialog = null;
				}
				if(null!=result) {
					Utils.Logs.d(TAG, "Receiver: File copied - " + result);
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + result), getMimeType(result));
					try{
						mApp.mBaseActivity.startActivity(intent);
					}catch(ActivityNotFoundException ae) {
						Utils.showToastMessage(mApp, "Not open file directly.");
					}
					
				} else {
					Utils.showToastMessage(mApp, "Receiving error occured.", Toast.LENGTH_LONG);
				}
			} 
		});
	}
	
	/**
	 * Takes the text from the last dot, e.g. "/x/a.pdf" gives ".pdf" and then "pdf", and looks
	 * that up; unknown extensions such as ".xxx" give null. Paths built by run() always contain a
	 * dot.
	 */
	public static String getMimeType(String url) {
        String type = null;
        String extension = url.substring(url.lastIndexOf("."));
        String mimeTypeMap = MimeTypeMap.getFileExtensionFromUrl(extension);
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeMap);
        return type;
    }
}
