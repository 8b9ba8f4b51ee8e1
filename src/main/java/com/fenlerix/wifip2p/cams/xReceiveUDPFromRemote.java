/*
 * Receives JPEG frames as UDP datagrams on port 4972, decodes each into a Bitmap for the handler's
 * remote view, and saves one frame as a photo when the handler asks for it. Another thread stops
 * the loop through forceStop, which sets isStopped and closes the shared socket. The loop checks
 * isStopped before each receive and again after each packet arrives.
 */
package com.fenlerix.wifip2p.cams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class xReceiveUDPFromRemote extends Thread implements Consts
{
	private final static String TAG = xReceiveUDPFromRemote.class.getName();
	/**
	 * The socket is created in run and is read or closed from forceStop on another thread.
	 */
	DatagramSocket s = null;

	/**
	 * The volatile keyword makes forceStop's write visible to the receiving loop without locking.
	 */
	volatile boolean isStopped = false;
	LiveCamHandler mHandler;
	
	public xReceiveUDPFromRemote(LiveCamHandler mh)
	{
		mHandler = mh;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw. The loop then reaches the isStopped check
	 * without waiting out the timeout; run's finally drops the closed socket.
	 */
	public void forceStop()
	{
		isStopped = true;
		if(s != null && !s.isClosed()) {
			try {
				s.close();
			} catch(Exception ex) {
			}
		} else {
			if(s != null) {
				s = null;
			}
		}
	}

	public void run()
	{
		try {
			try {
				// Binding fails if the port is already in use. The thread then ends at once, and
				// the finally block finds s null.
				s = new DatagramSocket(4972);
				// The timeout makes receive return at least every 10 seconds, so isStopped is
				// rechecked even when no packets arrive.
				s.setSoTimeout(10000);
			} catch (SocketException se) {
				Log.e(TAG, "ReceiveUDPFromRemote: Failed DatagramSocket creation.");
				return;
			}
			while(true) {
				if(isStopped) {
					break;
				}
				
				// Initialize Buffer
				byte[] buffer = new byte[65536];
		    	// Wait Packet
				try {
					
					// A fresh 65536-byte buffer per packet covers the largest UDP payload. A
					// longer datagram would be truncated by receive.
					DatagramPacket p = new DatagramPacket(buffer, buffer.length);
					s.receive(p);
					Log.v(TAG, "<= Received UDP: " + p.getLength());
					// A packet that arrives after a stop request is discarded.
					if(!isStopped) {
						// save a capture of the remote frame if requested
						if(mHandler.isCapturableRemote) {
							(new SavePhotoThread(mHandler, "ReCam", Arrays.copyOf(buffer, p.getLength()))).start();
							// Clearing the flag limits each capture request to one saved frame.
							// copyOf trims the buffer to the packet's real length.
							mHandler.isCapturableRemote = false;
						}
						// decode
				        Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
				        // A null here means the datagram was not a decodable image, so it is
				        // logged and dropped.
				        if (bmp != null) {
				        	mHandler.setRemoteView(bmp);
			        	} else {
			        		String rd = p.getLength() + "Bytes, From: " + p.getAddress() + ", port: " + p.getPort();
			        		Log.i(TAG, "Drop out Received UDP: " + rd);
			        	}
						// The 200 ms pause caps display at about five frames per second.
						sleep(200L);
					} else {
						break;
					}
		    	} catch (InterruptedException ie) {
		    		Log.e(TAG, "ReceiveUDPFromRemote: InterruptedException error.");
		    	} catch (SocketTimeoutException stoe) {
					Log.e(TAG, "ReceiveUDPFromRemote: SocketTimeoutException error.");
					continue;
		    	} catch (SocketException se) {
					// Closing the socket from forceStop lands here. The next pass then sees
					// isStopped and breaks.
					Log.e(TAG, "ReceiveUDPFromRemote: SocketException error.");
		    	} catch (IOException ioe) {
					Log.e(TAG, "ReceiveUDPFromRemote: IOException error.");
				}
			}
		} finally {
			// Closing an already closed DatagramSocket has no effect, so this is fine after
			// forceStop.
			if(s != null) {
				s.close();
			}
			s = null;
		}
	}
}
