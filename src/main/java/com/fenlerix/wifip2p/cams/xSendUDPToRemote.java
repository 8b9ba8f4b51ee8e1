/*
 * Encodes one NV21 preview frame to JPEG, rotates it, and sends the result as a single UDP
 * datagram to port 4972 of the handler's opposite IP, where xReceiveUDPFromRemote listens. The
 * encoding chain matches SendToRemote, but there is no connection step, so delivery is not
 * confirmed. Whatever the outcome, including a frame that fails to encode, run ends by setting
 * isSendable back to true.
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class xSendUDPToRemote extends Thread implements Consts
{
    private final static String TAG = xSendUDPToRemote.class.getName();
	LiveCamHandler mHandler = null;
	Camera.Size mPreviewSize = null;
	byte[] idata = null;
	int mRotation;
    
	public xSendUDPToRemote(LiveCamHandler mh, byte[] data, Camera.Size previewSize, int rotate)
	{
		this.mHandler = mh;
		mPreviewSize = previewSize;
		// The frame array is kept without copying, so it must stay unchanged until run has encoded
		// it.
		idata = data;
		mRotation = rotate;
	}

	public void run()
	{
		byte[] jdata = getImageByte(idata, mPreviewSize);
		
		if(jdata != null) {
            DatagramSocket s = null;
			try {
				// With no arguments, the socket binds to any free local port, since only the
				// destination port matters.
				s = new DatagramSocket();
				// Broadcast is enabled so that a broadcast address from getOppositeIP can also be
				// sent to.
				s.setBroadcast(true);
				s.setSoTimeout(10000);
				InetAddress toIP = InetAddress.getByName(mHandler.getOppositeIP());
				// The whole frame goes in one datagram. A JPEG larger than a UDP payload can hold
				// makes send throw, and that frame is logged and skipped.
				DatagramPacket p = new DatagramPacket(jdata, jdata.length, toIP, 4972);
				s.send(p);
				Utils.Logs.i(TAG, "==> SendThreadUDP: " + jdata.length + " bytes");
			} catch (SocketException se) {
				// These subclasses of IOException must precede its catch, or the code would not
				// compile.
				Utils.Logs.e(TAG, "SendUDPToRemote: SocketException occured." + se.getMessage());
			} catch (SocketTimeoutException ste) {
			    Utils.Logs.e(TAG, "SendUDPToRemote: SocketTimeoutException occured." + ste.getMessage());
			} catch (UnknownHostException ue) {
			    Utils.Logs.e(TAG, "SendUDPToRemote: UnknownHostException occured." + ue.getMessage());
			} catch (IOException ie) {
			    Utils.Logs.e(TAG, "SendUDPToRemote: IOException occured." + ie.getMessage());
			} finally {
				if(s != null) {
					s.close();
				}
			}
		}
		// Placed outside the null check, this line runs on every path, so a failed encode still
		// frees the handler to send again.
		mHandler.isSendable = true;
	}
	
	private byte[] getImageByte(byte[] data, Camera.Size previewSize)
	{
		// The data must be NV21 of width*height*3/2 bytes, for example 460800 for 640x480.
		YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21,
			previewSize.width, previewSize.height, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		yuvimage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, baos);
		byte[] jdata = baos.toByteArray();     		// get byte from internal stream
			
		return getRotateBitmap(jdata);
	}
	
	private byte[] getRotateBitmap(byte[] data)
	{
		// An undecodable JPEG yields null, so run sends nothing for that frame.
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if(bmp != null) {
			Matrix matrix = new Matrix();
			// postRotate takes degrees, so 90 or 270 swaps the output's width and height.
			matrix.postRotate(mRotation);
			Bitmap rbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			rbmp.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
			return bStream.toByteArray();
		}
		return null;
	}
}
