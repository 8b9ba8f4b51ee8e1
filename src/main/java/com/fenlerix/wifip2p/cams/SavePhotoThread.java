/*
 * Writes one JPEG byte array to a file in the handler's save folder on a background thread, then
 * reports the result as a toast through the handler. The constructor copies the bytes and plays
 * the shutter sound on the caller's thread, and run does the file write.
 */
package com.fenlerix.wifip2p.cams;

import android.os.Environment;
import android.util.Log;

import com.fenlerix.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class SavePhotoThread extends Thread
{
    final static String TAG = SavePhotoThread.class.getName();
	LiveCamHandler mHandler = null;
	String mSaveDir = Environment.getExternalStorageDirectory() + File.separator + "com.fenlerix.smalltalk";
	String prefix = "UNKNOWN";
	byte[] jpeg = null;

	public SavePhotoThread(LiveCamHandler mh, String fileName, byte[] data)
	{
		this.mHandler = mh;
		this.prefix = fileName;
		this.jpeg = new byte[data.length];
		// The default storage path set on the field is always replaced by the handler's folder.
		this.mSaveDir = mh.getSaveFolder();
		// Copying means the caller may reuse or overwrite its array once the constructor returns.
		System.arraycopy(data, 0, this.jpeg, 0, data.length);

		mHandler.mApp.shootShutterSound();
	}

	public void run()
	{
		if(jpeg == null) {
			Log.e(TAG, "Inbound null image byte: " + prefix);
			return;
		}

		String errorMessage = null;
		FileOutputStream out = null;

		File photo = Utils.getFileName(mSaveDir, prefix);
		// This is preset to the success text, so a completed write toasts the saved path. Only an
		// IOException replaces it.
		errorMessage = "Captured: " + photo.getAbsolutePath();
		try {
			out = new FileOutputStream(photo.getPath());
			out.write(jpeg);
			out.flush();
		} catch (IOException e) {
			// On failure the toast shows the exception message instead.
			Log.e(TAG, "SavePhotoThread IOException", e);
			errorMessage = e.getMessage();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch(Exception ex) {
				}
			}
		}
		// Logging the file's length next to the inbound length makes a short or empty write
		// visible.
		Log.i(TAG, errorMessage + " (" + photo.length() + " B), Inbounded(" + jpeg.length + " B)");

        if(errorMessage != null && !"".equals(errorMessage)) {
        	mHandler.showToastMessage(errorMessage);
        }
	}
}
