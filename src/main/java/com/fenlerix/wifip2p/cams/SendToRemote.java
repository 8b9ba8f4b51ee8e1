/*
 * Encodes one NV21 camera preview frame as JPEG, rotates it, and sends the rotated JPEG over a new
 * TCP connection to port 4971 of the handler's opposite IP. getImageByte feeds getRotateBitmap,
 * and run sends only when that chain yields bytes. After a send attempt, the handler's isSendable
 * flag is set back to true so that it can queue the next frame.
 */
package com.fenlerix.wifip2p.cams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.fenlerix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SendToRemote extends Thread implements Consts
{
    private final static String TAG = SendToRemote.class.getName();
	LiveCamHandler mHandler = null;
	Camera.Size mPreviewSize = null;
	byte[] idata = null;
	int mRotation;
    
	public SendToRemote(LiveCamHandler mh, byte[] data, Camera.Size previewSize, int rotate)
	{
		this.mHandler = mh;
		mPreviewSize = previewSize;
		// The frame array is kept by reference, not copied, so the caller must not refill it
		// before run has encoded it.
		idata = data;
		mRotation = rotate;
	}

	public void run()
	{
		byte[] jdata = getImageByte(idata, mPreviewSize);
		
		if(jdata != null) {
		    Socket s = null;
			try {
				InetAddress toIP = InetAddress.getByName(mHandler.getOppositeIP());
				// A refused or unreachable peer throws here and goes to the matching catch.
				s = new Socket(toIP, 4971);
				s.setSoTimeout(10000);
				if (s.isConnected()) {
					OutputStream os = s.getOutputStream();
					os.write(jdata, 0, jdata.length);
					os.flush();
				}
				Utils.Logs.i(TAG, "==> SendThread: " + jdata.length + " bytes");
			} catch (SocketException se) {
				// The specific catches must come before IOException because each of these types is
				// a subclass of it.
				Utils.Logs.e(TAG, "SocketException occured. " + se.getMessage());
			} catch (SocketTimeoutException ste) {
			    Utils.Logs.e(TAG, "SocketTimeoutException occured. " + ste.getMessage());
			} catch (UnknownHostException ue) {
			    Utils.Logs.e(TAG, "UnknownHostException occured. " + ue.getMessage());
			} catch (IOException ie) {
			    Utils.Logs.e(TAG, "IOException occured. " + ie.getMessage());
			} finally {
				if(s != null) {
					try {
						// Errors on close are ignored because the frame has already been written
						// or has failed.
						s.close();
					} catch(Exception ex) {
					}
				}
			}
			// This runs after the socket is closed, whether the send succeeded or failed.
			mHandler.isSendable = true;
		}
	}
	
	private byte[] getImageByte(byte[] data, Camera.Size previewSize)
	{
		// NV21 holds width*height*3/2 bytes, so a 640x480 preview needs a 460800-byte array. A
		// null stride array lets YuvImage use its default strides.
		YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21,
			previewSize.width, previewSize.height, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole frame is compressed at quality 100. The result is only an intermediate that is
		// decoded again for rotation.
		yuvimage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, baos);
		byte[] bdata = baos.toByteArray();     		// get byte from internal stream
			
		return getRotateBitmap(bdata);
	}
	
	private byte[] getRotateBitmap(byte[] data)
	{
		// This returns null if the bytes do not decode, and that null makes run skip the send.
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if(bmp != null) {
			Matrix matrix = new Matrix();
			// The angle is in degrees. For example, 90 turns a 640x480 bitmap into 480x640, and
			// the true flag filters the resampled pixels.
			matrix.postRotate(mRotation);
			Bitmap rbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			rbmp.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
			return bStream.toByteArray();
		}
		return null;
	}
}
