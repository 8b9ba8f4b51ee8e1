package com.fenlerix.wifip2p.cams;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * The live view on the board: the peer's frames, with this phone's camera preview (mSurfaceView)
 * in its corner. While resumed the camera's preview frames go to the peer over UDP, one frame in
 * flight at a time, and the peer's frames come in on UDP port 4972. A tap on the view saves the
 * peer's next frame as a photo.
 */
public class LiveCamManager extends LiveCamHandler implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private final static String TAG = LiveCamManager.class.getName();

	public SurfaceView mSurfaceView;
	boolean mFront;
	Camera mCamera = null;
	Camera.Size mPreviewSize = null;
	int mRotation = 0;
	xReceiveUDPFromRemote mReceiver = null;
	int mViewWidth, mViewHeight;

	/**
	 * front: this phone's preview is drawn above the peer's frame.
	 */
	public LiveCamManager(MainApp app, boolean front) {
		super(app);
		mFront = front;
		// The size asked of the camera, until the camera tells the one it gives
		setViewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
	}

	public View getLiveCamView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = inflater.getContext();
		FrameLayout root = new FrameLayout(ctx);
		root.setBackgroundColor(Color.BLACK);

		mRemoteView = new ImageView(ctx);
		root.addView(mRemoteView);

		mSurfaceView = new SurfaceView(ctx);
		mSurfaceView.setZOrderMediaOverlay(mFront);
		mSurfaceView.getHolder().addCallback(this);
		root.addView(mSurfaceView);
		layoutViews();

		// A tap captures the peer's next frame
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCapturableRemote = true;
			}
		});
		return root;
	}

	/**
	 * Opens the camera, starts its preview and the frame exchange with the peer.
	 */
	public void onResume() {
		if (mCamera == null) {
			int cid = mApp.getCurrentCameraID();
			try {
				mCamera = Camera.open(cid);
			} catch (RuntimeException e) {
				Utils.Logs.e(TAG, "Camera " + cid + " not opened: " + e.getMessage());
				showToastMessage("Camera not available.");
				return;
			}
			Camera.Parameters params = mCamera.getParameters();
			Camera.Size size = getPreviewSize(params);
			if (size != null) {
				params.setPreviewSize(size.width, size.height);
				mCamera.setParameters(params);
			}
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			mRotation = setRotation(cid);
			setViewSize(mPreviewSize.width, mPreviewSize.height);
			layoutViews();
			startPreview();
		}
		if (mReceiver == null) {
			mReceiver = new xReceiveUDPFromRemote(this);
			mReceiver.start();
		}
	}

	/**
	 * Stops the frame exchange and the preview, and releases the camera.
	 */
	public void onPause() {
		if (mReceiver != null) {
			mReceiver.forceStop();
			mReceiver = null;
		}
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	// A preview frame goes to the peer unless one is still on its way or there is no peer.
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (isSendable && getOppositeIP() != null) {
			isSendable = false;
			new xSendUDPToRemote(this, data, mPreviewSize, mRotation).start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// Before the view's surface exists this fails, and surfaceCreated starts the preview.
	private void startPreview() {
		if (mCamera == null) return;
		try {
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (IOException e) {
			Utils.Logs.e(TAG, "startPreview: " + e.getMessage());
		}
	}

	// The supported size nearest to PREVIEW_WIDTH x PREVIEW_HEIGHT; null when the camera lists none.
	private Camera.Size getPreviewSize(Camera.Parameters params) {
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		Camera.Size best = null;
		if (sizes == null) return null;
		for (Camera.Size s : sizes) {
			if (best == null || Math.abs(s.width * s.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)
					< Math.abs(best.width * best.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)) {
				best = s;
			}
		}
		return best;
	}

	/**
	 * Turns the preview upright on the display, and returns the turn that makes a (not mirrored)
	 * preview frame upright for the peer.
	 */
	private int setRotation(int cid) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cid, info);
		WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		int degrees = wm.getDefaultDisplay().getRotation() * 90;
		int rotation;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation + degrees) % 360;
			// the front preview is mirrored
			mCamera.setDisplayOrientation((360 - rotation) % 360);
		} else {
			rotation = (info.orientation - degrees + 360) % 360;
			mCamera.setDisplayOrientation(rotation);
		}
		return rotation;
	}

	// The live view shows frames of w x h upright (turned on a portrait display) at half their size
	// in dp; MainApp is told the view's size in pixels.
	private void setViewSize(int w, int h) {
		DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
		if (dm.heightPixels > dm.widthPixels) {
			int t = w;
			w = h;
			h = t;
		}
		mViewWidth = Utils.getPixels(mApp, w / 2);
		mViewHeight = Utils.getPixels(mApp, h / 2);
		mApp.setCamSize(mViewWidth, mViewHeight);
	}

	// The peer's frame fills the view; this phone's preview takes a third of it, bottom right.
	private void layoutViews() {
		if (mRemoteView == null) return;
		mRemoteView.setLayoutParams(new FrameLayout.LayoutParams(mViewWidth, mViewHeight));
		mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(mViewWidth / 3, mViewHeight / 3,
				Gravity.BOTTOM | Gravity.END));
	}
}
