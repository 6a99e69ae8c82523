package com.syveno.v2;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syveno.v2.interfaces.IPhotoTakenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Opens one camera with its preview on a SurfaceView and takes JPEG snapshots into the app's
 * storage.
 */
public class CameraController {

	private static final String TAG = "CameraController";

	private final Activity activity;
	private final SurfaceView surfaceView;
	// a Camera.CameraInfo.CAMERA_FACING_* value
	private final int facing;
	/**
	 * Reused for every camera the loop looks at, so after the loop it describes the last camera
	 * read, which is not always the one opened.
	 */
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	private Camera camera = null;
	private int orientation = 0;

	/**
	 * (Re)starts the preview whenever the surface is there; the camera cannot preview without it.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// The preview may already be running, because getCameraInstance calls this itself
				// and the holder may call it again. It is stopped before the display is swapped.
				camera.stopPreview();
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "Cannot show the camera preview", e);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The camera is never null here: releaseCamera removes this callback before it clears
			// the field.
			camera.stopPreview();
		}
	};

	public CameraController(Activity activity, SurfaceView surfaceView, int facing) {
		this.activity = activity;
		this.surfaceView = surfaceView;
		this.facing = facing;
	}

	/**
	 * Opens the first camera with the wanted facing, or camera 0 when none has it, turns its
	 * preview to the screen and shows it on the surface.
	 */
	public Camera getCameraInstance() {
		// Camera 0 is opened when no camera has the wanted facing.
		int cameraId = 0;
		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				cameraId = i;
				break;
			}
		}
		// none faces that way: describe camera 0 (with no cameras listed the defaults stay)
		if (count > 0 && cameraInfo.facing != facing) {
			Camera.getCameraInfo(cameraId, cameraInfo);
		}
		camera = Camera.open(cameraId);

		// Surface.ROTATION_0..270 are 0..3
		int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front preview is mirrored before it is rotated
			orientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
		} else {
			// Back camera mounted at 90 with the screen at rotation 1 (90): (90 - 90 + 360) % 360
			// = 0. A front camera at 270 with the screen at 0: (360 - 270) % 360 = 90.
			orientation = (cameraInfo.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(orientation);

		SurfaceHolder holder = surfaceView.getHolder();
		// needed for a camera preview before API 11
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(surfaceCallback);
		// The surface may exist already (or, under a test runtime, never report creation), so the
		// preview starts now too.
		surfaceCallback.surfaceCreated(holder);
		return camera;
	}

	/**
	 * Takes a JPEG, writes it to a new file under img/ in the app's storage and hands that file
	 * to the listener on the UI thread.
	 */
	public void takePicture(final IPhotoTakenListener listener) {
		camera.takePicture(null, null, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				File dir = new File(activity.getFilesDir(), "img");
				dir.mkdirs();
				// A random name per shot, so a new photo does not replace an earlier one.
				final File photo = new File(dir, UUID.randomUUID().toString() + ".jpg");
				try {
					FileOutputStream out = new FileOutputStream(photo);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Cannot save the photo", e);
					// When the write fails, the listener is never called.
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listener.onPhotoTaken(photo);
					}
				});
			}
		});
	}

	/**
	 * Stops the preview and frees the camera; does nothing when no camera is open.
	 */
	public void releaseCamera() {
		if (camera != null) {
			// Removed before the field is cleared, so no later surface event reaches a null
			// camera.
			surfaceView.getHolder().removeCallback(surfaceCallback);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Clockwise rotation in degrees that turns a taken picture upright on the current screen. As
	 * with the preview, a front camera picture is meant to be mirrored before this rotation.
	 */
	public int getOrientation() {
		return orientation;
	}

	public boolean isFrontFacing() {
		return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

}
