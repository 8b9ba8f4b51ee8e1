/*
 * Exercises LiveCamManager through ActivityGame's live_cam button on Robolectric's camera shadow
 * with native graphics. Turning the camera on shows a preview on the manager's SurfaceView and
 * sends the peer a message holding "3101". Turning it off releases the camera, sends "3102" and
 * ends the receiver thread. JPEG datagrams sent to UDP port 4972 show in the remote view, and a
 * tap on the preview's parent saves the shown frame under Constants.BASE_DIR. Preview frames go
 * out one at a time, gated by isSendable. Tests reach the manager's fields directly after setUp
 * pulls it out of the activity.
 */
package com.fenlerix.wifip2p.cams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;

import com.fenlerix.TestSupport;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.ActivityGame;
import com.fenlerix.wifip2p.ConnectionService;
import com.fenlerix.wifip2p.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Job 16 through ActivityGame's live_cam button: preview, camera on/off to the peer, frames both ways, capture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveCamManagerTest {
	ActivityGame mActivity;
	LiveCamManager mCam;
	ConnectionService mService;
	/**
	 * Stays null in tests that need no link, which is why tearDown checks it before closing.
	 */
	TestSupport.Peer mPeer;

	@Before
	public void setUp() throws Exception {
		// A front camera at index 0 with a 270-degree sensor is registered before the activity
		// starts, so the button has a camera to open and the rotation test has a known angle.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = 270;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
		mService = TestSupport.createService();
		mActivity = TestSupport.startGame();
		// mCamManager is private to ActivityGame, so it is read by reflection once setAccessible
		// lifts the access check.
		Field f = ActivityGame.class.getDeclaredField("mCamManager");
		f.setAccessible(true);
		mCam = (LiveCamManager) f.get(mActivity);
	}

	@After
	public void tearDown() throws Exception {
		// The thread is read before onPause, which may drop the manager's reference. Joining it
		// for up to 5 s lets it end before the next test starts.
		Thread receiver = mCam.mReceiver;
		mCam.onPause();
		if (receiver != null) receiver.join(5000);
		if (mPeer != null) mPeer.close();
	}

	private void toggleCamera() {
		mActivity.findViewById(R.id.live_cam).performClick();
	}

	@Test
	public void cameraOnShowsPreviewAndTellsPeerOffReleasesIt() throws Exception {
		// The peer link exists before the toggle, so the camera-on message has somewhere to go.
		mPeer = new TestSupport.Peer(mService);
		toggleCamera();
		Camera camera = mCam.mCamera;
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(mCam.mSurfaceView.getHolder(), shadowOf(camera).getPreviewDisplay());
		assertTrue(mCam.mSurfaceView.isShown());
		assertTrue(mPeer.awaitReceived(1).get(0).contains("3101"));

		// Kept before the second toggle, since turning the camera off may drop the manager's
		// reference to the thread.
		Thread receiver = mCam.mReceiver;
		toggleCamera();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(mCam.mSurfaceView.isShown());
		assertTrue(mPeer.awaitReceived(2).get(1).contains("3102"));
		// Joining and then checking isAlive proves that turning off stops the receiver rather than
		// leaving it running.
		receiver.join(5000);
		assertFalse(receiver.isAlive());
	}

	@Test
	public void peerFrameShowsAndTapSavesIt() throws Exception {
		toggleCamera();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40×30 JPEG; its width of 40 identifies it later, both in the remote view and in the
		// saved file.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		DatagramSocket peer = new DatagramSocket();
		DatagramPacket p = new DatagramPacket(jpeg.toByteArray(), jpeg.size(), InetAddress.getLoopbackAddress(), 4972);
		// UDP can be lost or arrive before the receiver is listening, so the same frame is resent
		// every 100 ms for up to 50 tries (about 5 s). Idling the main looper lets the posted
		// image reach the view.
		for (int i = 0; i < 50 && mCam.mRemoteView.getDrawable() == null; i++) {
			peer.send(p);
			Thread.sleep(100);
			TestSupport.idleMain();
		}
		assertEquals(40, ((BitmapDrawable) mCam.mRemoteView.getDrawable()).getBitmap().getWidth());

		((View) mCam.mSurfaceView.getParent()).performClick();
		// Keeps sending, with the same 5 s bound, until the capture toast appears.
		for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
			peer.send(p);
			Thread.sleep(100);
			TestSupport.idleMain();
		}
		peer.close();
		// The toast reads "Captured: " followed by the path; stripping the prefix leaves the file,
		// whose parent must be BASE_DIR.
		String path = ShadowToast.getTextOfLatestToast().replace("Captured: ", "");
		assertEquals(Constants.BASE_DIR, new File(path).getParent());
		byte[] saved = java.nio.file.Files.readAllBytes(new File(path).toPath());
		assertEquals(40, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
		// Once a capture is done, isCapturableRemote is false again.
		assertFalse(mCam.isCapturableRemote);
	}

	/** The camera's frame as a JPEG (a black one): Robolectric's YuvImage writes none. */
	@Implements(YuvImage.class)
	public static class ShadowJpegYuvImage {
		/**
		 * Writes a black bitmap the size of the requested rectangle as a JPEG, so a preview frame
		 * becomes decodable bytes whose width and height match the crop.
		 */
		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			return Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	@Test
	@Config(shadows = ShadowJpegYuvImage.class)
	public void previewFramesGoToThePeerOneAtATime() throws Exception {
		toggleCamera();
		Camera.Size size = mCam.mPreviewSize;
		// A YUV 4:2:0 preview frame takes width × height × 3/2 bytes; for example, 640×480 gives
		// 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// no group yet: nothing goes out
		shadowOf(mCam.mCamera).invokePreviewCallback(frame);
		// With no group yet the frame is not sent, so isSendable stays true.
		assertTrue(mCam.isSendable);

		// the peer is this machine, so the frames come back to the live view
		mPeer = new TestSupport.Peer(mService);
		// Each callback made while isSendable is true must clear it (one frame in flight). The
		// loop feeds a new frame only once the flag is back on.
		for (int i = 0; i < 50 && mCam.mRemoteView.getDrawable() == null; i++) {
			if (mCam.isSendable) {
				shadowOf(mCam.mCamera).invokePreviewCallback(frame);
				assertFalse(mCam.isSendable);
			}
			Thread.sleep(100);
			TestSupport.idleMain();
		}
		// turned upright: the front sensor's 270 degrees
		assertEquals(size.height, ((BitmapDrawable) mCam.mRemoteView.getDrawable()).getBitmap().getWidth());
		// isSendable comes back on once the last send is done; this waits up to 5 s for it.
		for (int i = 0; i < 50 && !mCam.isSendable; i++) Thread.sleep(100);
		assertTrue(mCam.isSendable);
	}
}
