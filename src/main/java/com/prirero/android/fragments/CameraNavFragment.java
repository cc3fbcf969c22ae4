/*
 * Runs a camera screen where the user takes a photo with the live preview or picks one from the
 * gallery, then reviews it and either retakes it or confirms it. Both sources go through
 * PhotoProcessor, a background task that decodes a downscaled bitmap and writes it as JPEG to the
 * app's pictures directory. Camera shots are also cropped to the crosshair rectangle and rotated,
 * and front-camera shots are mirrored. setPreviewPhoto then shows the result. mPhotoSelected
 * records whether a processed photo is on screen, and every lifecycle callback checks it before
 * starting the camera or choosing which button bar to show.
 */
package com.prirero.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.NavEvent;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.ui.elements.CameraPreview;
import com.prirero.android.ui.views.CameraFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class CameraNavFragment extends NavFragment<CameraFragmentView> {

	protected static final String TAG = CameraNavFragment.class.getSimpleName();

	protected static final int GET_LIBRARY_PHOTO = 9;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final int PERMISSION_REQUEST_CAMERA = 9897;

	protected CameraFragmentView mView;

	protected boolean mCroppingEnable = false;
	protected boolean mHasCamera = false;

	/**
	 * Set when processing of a photo starts and cleared on retake; while true, back press can show
	 * the cancel warning.
	 */
	protected boolean photoTaken;

	protected Bitmap mUserPhotoBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored here but never read by the code shown.
		mHasCamera = DeviceHelper.hasCamera(PrireRoApplication.getInstance().getApplicationContext());
		// if the nav doc does not configure cropping, default to cropping enabled
		if (getNavDoc() != null && getNavDoc().getEditing() != null) {
			// If there is no nav doc or no editing map, this line is skipped and cropping stays
			// false.
			mCroppingEnable = CouchTyper.toBoolean(CouchTyper.toMap(getNavDoc().getEditing().get("cropping")).get("enabled"), true);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container no view is built, so mView stays unset.
		if (container == null) {
			return null;
		}

		mView = new CameraFragmentView(this, getNavDoc(), inflateFragmentView(inflater, container, R.layout.fragment_camera_nav));

		final CameraFragmentView.CameraViewHolder mViewHolder = mView.getViewHolder();

		mViewHolder.libraryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final CameraPreview mCameraPreview = mViewHolder.cameraPreview;
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// Stops and releases the preview before the picker opens, so the camera is free
				// while the other app runs.
				if (mCameraPreview != null) {
					mCameraPreview.stopPreview();
					mCameraPreview.release();
				}

				startActivityForResult(intent, GET_LIBRARY_PHOTO);
			}
		});

		mViewHolder.selectCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the button disabled for 1000 ms after each switch, so repeated taps within
				// a second cannot start overlapping camera switches.
				mViewHolder.selectCamera.setEnabled(false);
				mView.switchCamera();
				mView.addCamera();
				mViewHolder.selectCamera.postDelayed(new Runnable() {
					@Override
					public void run() {
						mViewHolder.selectCamera.setEnabled(true);
					}
				}, 1000);
			}
		});

		mViewHolder.doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePhoto();
			}
		});

		mViewHolder.retakeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// stop current photo
				photoTaken = false;
				mView.hidePhoto();

				// allow camera to reinitialize
				mPhotoSelected = false;

				if (mUserPhotoBitmap != null) {
					mUserPhotoBitmap.recycle();
					mUserPhotoBitmap = null;
				}

				mView.addCamera();
			}
		});

		mViewHolder.shutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					final CameraPreview mCameraPreview = mViewHolder.cameraPreview;
					// Picture bytes arrive in PhotoCallback, which hands them to PhotoProcessor,
					// while the shutter callback fires the PhotoTaken event.
					mCameraPreview.takePicture(mShutterCallback, null, null, new PhotoCallback());
					mView.showPreviewBar(true);
				} catch (Exception e) {
					PrireRoLog.d(TAG, "Take picture failed for some reason", e);
					mView.displayToast(getTrHelper().find("general.error"));
				}
			}
		});

		// When the view is rebuilt after a photo was processed, it keeps the preview bar instead
		// of going back to the selection bar.
		if (!mPhotoSelected) {
			mView.showSelectionBar(true);
		} else {
			mView.showPreviewBar(true);
		}

		return mView.getView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shows the stored bitmap again when the view is recreated, for example after a
		// configuration change.
		if (mPhotoSelected == true) {
			mView.showPhoto(mUserPhotoBitmap);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_LIBRARY_PHOTO && resultCode == Activity.RESULT_OK) {
			final Uri imageUri = data.getData();

			// Fires the PhotoTaken event here because a gallery pick never triggers
			// mShutterCallback.
			photoTaken();

			// Turn off camera
			mView.releaseCamera();

			mView.showPreviewBar(true);

			// process selected photo in background
			(new PhotoProcessor()).setPhotoUri(imageUri).execute();
		}
	}

	@Override
	protected void onReloadTriggered() {
		mView.setupViews();
	}

	public void onStart() {
		super.onStart();

		// The camera starts only while no photo is shown; on Marshmallow and later without the
		// permission, onRequestPermissionsResult starts it instead.
		if (mPhotoSelected == false) {
			if (DeviceHelper.isMarshmallow() && !AppHelper.hasPermission(Manifest.permission.CAMERA)) {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
			} else {
				mView.addCamera();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mPhotoSelected == false) {
			mView.addCamera();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mPhotoSelected == true) {
			mView.showPreviewBar(true);
		}
	}

	@Override
	public void onStop() {
		// Releases the camera on a serial background task so the UI thread does not wait while the
		// camera closes.
		new SimpleTask() {
			@Override
			protected void doInBackground() throws Exception {
				mView.releaseCamera();
			}
		}.executeSerial();

		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CAMERA:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getActivity(), mTrHelper.find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();
				} else {
					// The camera is added only once the permission is granted; a denial just shows
					// a toast and leaves the preview empty.
					mView.addCamera();
				}
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean handled;

		// Returns true so the back press is consumed while the dialog decides. Confirming in the
		// dialog pops the back stack.
		if (getNavDoc().isShowsCancelWarning() && photoTaken && getFragmentManager() != null) {
			WarningPhoto dialog = new WarningPhoto();
			dialog.show(getFragmentManager(), "WarningDialog");

			handled = true;
		} else {
			handled = super.onBackPressed();
		}

		return handled;
	}

	@Override
	public void setNavMenu() {
	}

	/**
	 * Set only by setPreviewPhoto (true on success, false on failure) and by retake. It controls
	 * whether lifecycle callbacks restart the camera.
	 */
	protected boolean mPhotoSelected = false;

	protected Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			photoTaken();
		}
	};

	/**
	 * Fires the PhotoTaken nav event with empty render values. This is separate from the
	 * photoTaken field.
	 */
	protected void photoTaken() {
		RenderValues rv = new RenderValues();
		executeEvents(NavEvent.NavEventType.PhotoTaken, rv);
	}

	/**
	 * Disables the selection buttons, then fires PhotoEdited from a background task. The event
	 * carries "photo_filepath" mapped to savedphoto.jpg in the app's external pictures directory.
	 * If an exception is caught here, it restores the buttons and preview bar and shows a generic
	 * error toast.
	 */
	protected void savePhoto() {
		try {
			mView.enableSelectionButtons(false);
			// report the saved photo file path in background
			(new SimpleTask() {
				@Override
				protected void doInBackground() throws Exception {

					File pictureDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

					HashMap<String, File> fileMap = new HashMap<String, File>();
					fileMap.put("photo_filepath", new File(pictureDir, "savedphoto.jpg"));

					RenderValues rm = new RenderValues(fileMap);
					executeEvents(NavEvent.NavEventType.PhotoEdited, rm);
				}
			}).execute();

		} catch(Exception e) {
			PrireRoLog.v(TAG, "Unable to save photo", e);
			mView.displayToast(getTrHelper().find("general.error"));
			mView.enableSelectionButtons(true);
			mView.showPreviewBar(true);
		}

	}

	/** Cancel (warning) dialog **/
	public static class WarningPhoto extends DialogFragment {
		/**
		 * Builds a two-button alert: cancel just dismisses the dialog, OK pops the fragment back
		 * stack and so leaves the camera screen.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(mTrHelper.find("camera_nav.warning_alert_title"));
			builder.setMessage(mTrHelper.find("camera_nav.warning_alert_message"));

			// negative button cancels
			builder.setNegativeButton(mTrHelper.find("general.cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getDialog().dismiss();
				}
			});

			// positive button leaves the screen
			builder.setPositiveButton(mTrHelper.find("general.ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getFragmentManager().popBackStack();
				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Background task that turns camera bytes or a gallery URI into a bitmap in mPhoto and writes
	 * it to profile_photo.jpg in the external pictures directory. When only mPhoto is set it is
	 * applied with setPreviewPhoto, so a run that ends without a bitmap goes down the failure path
	 * there.
	 */
	class PhotoProcessor extends SimpleTask {
		/**
		 * Raw JPEG bytes from the camera; when set, they win over mPhotoUri.
		 */
		private byte[] mPhotoData;
		private Bitmap mPhoto;
		private Uri mPhotoUri;

		@Override
		protected void onPreExecute() {
			mView.showProgressBar();
			mView.enablePreviewButtons(false);

			photoTaken = true;

			Crittercism.beginUserflow("display photo preview");
		}

		@Override
		protected void doInBackground() throws Exception {
			// Returns without a bitmap if the fragment is detached, because the directory and
			// content resolver need the activity.
			if (getActivity() == null) {
				return;
			}
			final CameraPreview cameraPreview = mView.getViewHolder().cameraPreview;
			File targetFile;
			File outputDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			targetFile = new File(outputDir, "profile_photo.jpg");

			FileOutputStream fileWriter = new FileOutputStream(targetFile);
			getPrireRoActivity().getWindowManager().getDefaultDisplay().getRotation();

			BitmapFactory.Options opts = new BitmapFactory.Options();
			BitmapFactory.Options tmp = new BitmapFactory.Options();

			tmp.inJustDecodeBounds=true;
			InputStream imageInputStream = null;
			InputStream sizeInputStream;

			// This first pass reads only the image size (inJustDecodeBounds). For a URI two
			// streams are opened, because the size pass uses up the first one and the second is
			// kept for the full decode.
			if (mPhotoData!= null) {
				BitmapFactory.decodeByteArray(mPhotoData, 0, mPhotoData.length, tmp);
			} else {
				if (mPhotoUri != null) {
					sizeInputStream = getActivity().getContentResolver().openInputStream(mPhotoUri);
					imageInputStream = getActivity().getContentResolver().openInputStream(mPhotoUri);
					BitmapFactory.decodeStream(sizeInputStream, null, tmp);
					sizeInputStream.close();

				} else {
					// Closes the output file before throwing when neither bytes nor URI were
					// given; onError then reports the failure.
					fileWriter.close();
					throw new Exception("Unable to determine source of photo.");
				}
			}


			int bitmapSize = tmp.outHeight * tmp.outWidth;
			// desiredSize is how many times larger the image's pixel area is than the fragment
			// view's area, using integer division.
			int desiredSize = bitmapSize / (getView().getHeight() * getView().getWidth());



			// The sample size is the floor of log2 of that area ratio. For example, a 4000x3000
			// image is 12,000,000 pixels and a 1000x750 view is 750,000, a ratio of 16, so log2
			// gives sample size 4. A ratio of 12 gives about 3.58, which is floored to 3.
			if (desiredSize > 1) {
				double logSize = Math.log10(desiredSize) / Math.log10(2);
				opts.inSampleSize = (int)Math.floor(logSize);
			} else {
				opts.inSampleSize = 1;
			}

			opts.inPurgeable = true;
			// A 16 KB scratch buffer used by BitmapFactory while decoding.
			opts.inTempStorage = new byte[16384];

			// Gallery photos are decoded, written and shown as they are, without cropping or
			// rotation.
			if (mPhotoUri != null) {
				//finally create bitmap
				Bitmap originalBitmap = BitmapFactory.decodeStream(imageInputStream, null, opts);
				imageInputStream.close();
				originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileWriter);

				if (mCroppingEnable) {
					mPhoto = originalBitmap;
				} else {
					mPhoto = originalBitmap;
				}

			} else {
				try{
					Bitmap originalBitmap = BitmapFactory.decodeByteArray(mPhotoData, 0, mPhotoData.length, opts);
					// A failed crop is logged and the uncropped bitmap is used instead.
					if (mCroppingEnable) {
						try {
							originalBitmap = getCroppedBitmap(originalBitmap);
						} catch (IllegalArgumentException e) {
							PrireRoLog.e(TAG, "Unable to crop taken image.", e);
						}
					}
					Matrix m = new Matrix();
					int previewOrientation = cameraPreview.getRotationAngle();
					// For the front camera, 180 degrees is added in portrait before mirroring
					// horizontally. For example, a rotation angle of 90 in portrait becomes
					// (90+180)%360 = 270, then the image is flipped on the x axis.
					if (cameraPreview.isFrontFacing()) {
						previewOrientation = (previewOrientation + (mApp.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 180 : 0)) % 360;
						m.setRotate(previewOrientation);
						m.postScale(-1, 1);
					} else {
						m.setRotate(previewOrientation);
					}

					Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileWriter);
					// createBitmap can return the same instance when no transform is needed, so
					// the source is recycled only when a new bitmap was made.
					if (!originalBitmap.equals(rotatedBitmap)) {
						originalBitmap.recycle();
					}

					mPhoto = rotatedBitmap;

				} catch (Exception e) {
					// Any failure here is only printed. mPhoto then stays null, and
					// setPreviewPhoto shows the failure dialog.
					e.printStackTrace();
				}
			}

			fileWriter.close();
		}

		/**
		 * Maps the crosshair rectangle from preview-view coordinates to bitmap pixels. If the
		 * crosshair view gives no rectangle, the bitmap is returned as it is. An out-of-range
		 * rectangle makes createBitmap throw IllegalArgumentException, which the caller catches.
		 */
		private Bitmap getCroppedBitmap(Bitmap originalBitmap) throws IllegalArgumentException {
			Rect screenPreviewRect = mView.getViewHolder().paxCrosshairsView.getCroppingCoordinates();

			if (screenPreviewRect != null) {
				float horizontalImageToScreenRatio;
				float verticalImageToScreenRatio;

				// Check if the preview and the picture are in the same orientation or not
				boolean isPreviewPictureSameOrientation = true;

				// Orientations match when the bitmap and the measured preview are both landscape
				// (width >= height) or both portrait.
				if ((originalBitmap.getWidth() >= originalBitmap.getHeight()
						&& mView.getViewHolder().cameraPreview.getMeasuredWidth() >= mView.getViewHolder().cameraPreview.getMeasuredHeight())
						|| (originalBitmap.getWidth() < originalBitmap.getHeight()
						&& mView.getViewHolder().cameraPreview.getMeasuredWidth() < mView.getViewHolder().cameraPreview.getMeasuredHeight())) {
					isPreviewPictureSameOrientation = true;
				} else {
					isPreviewPictureSameOrientation = false;
				}

				// Example with matching orientations: a 3000x4000 bitmap and a 750x1000 preview
				// both give a ratio of 4. A rectangle at (100,200) sized 500x500 then crops
				// (400,800) sized 2000x2000.
				if (isPreviewPictureSameOrientation) {

					// get proportion of image to screen sizes
					horizontalImageToScreenRatio = (float) originalBitmap.getWidth() / (float) mView.getViewHolder().cameraPreview.getMeasuredWidth();
					verticalImageToScreenRatio = (float) originalBitmap.getHeight() / (float) mView.getViewHolder().cameraPreview.getMeasuredHeight();

					// crop taken image based on the ratios we found
					originalBitmap = Bitmap.createBitmap(originalBitmap, Math.round(screenPreviewRect.left * horizontalImageToScreenRatio), Math
							.round(screenPreviewRect.top * verticalImageToScreenRatio), Math.round(screenPreviewRect.width() * horizontalImageToScreenRatio),
							Math.round(screenPreviewRect.height() * verticalImageToScreenRatio));
				} else {

					// get proportion of image to screen sizes
					horizontalImageToScreenRatio = (float) originalBitmap.getWidth() / (float) mView.getViewHolder().cameraPreview.getMeasuredHeight();
					verticalImageToScreenRatio = (float) originalBitmap.getHeight() / (float) mView.getViewHolder().cameraPreview.getMeasuredWidth();

					// crop taken image based on the ratios we found
					originalBitmap = Bitmap.createBitmap(originalBitmap, Math.round(screenPreviewRect.top * horizontalImageToScreenRatio), Math.round(screenPreviewRect.left * verticalImageToScreenRatio),
							Math.round(screenPreviewRect.height() * horizontalImageToScreenRatio), Math.round(screenPreviewRect.width() * verticalImageToScreenRatio));
				}
			}

			return originalBitmap;
		}

		@Override
		protected void onError(Throwable t) {
			PrireRoLog.e(TAG, "Unable to process image", t);
			ErrorUiNotifier.showDialog(UiErrorsCodes.Camera.CapturingImageFailed, "camera_nav.take_photo_failed");
			mView.hideProgressBar();
			mView.enablePreviewButtons(true);

			CrittercismSentry.logHandledException(t);
			Crittercism.failUserflow("display photo preview");
		}

		@Override
		protected void onSuccess() {
			mView.hideProgressBar();
			mView.enablePreviewButtons(true);
			setPreviewPhoto(mPhoto);
		}

		/**
		 * Both setters return this so that creation, setup and execute can be chained in one
		 * expression.
		 */
		public PhotoProcessor setPhotoData(byte[] data) {
			mPhotoData = data;
			return this;
		}

		public PhotoProcessor setPhotoUri(Uri uri) {
			mPhotoUri = uri;
			return this;
		}

	}

	class PhotoCallback implements Camera.PictureCallback {
		public void onPictureTaken(byte[] image, Camera camera) {
			(new PhotoProcessor()).setPhotoUri(null).setPhotoData(image).execute();
		}
	}

	/**
	 * A non-null bitmap becomes the shown photo and ends the userflow. A null bitmap resets the
	 * state to the selection bar and fails the userflow, so the camera restarts on the next
	 * onStart.
	 */
	protected void setPreviewPhoto(Bitmap img) {
		if (img != null) {
			mUserPhotoBitmap = img;

			mPhotoSelected = true;

			// UI updates
			mView.showPhoto(mUserPhotoBitmap);

			Crittercism.endUserflow("display photo preview");
		} else {
			PrireRoLog.e(TAG, "Failed to save temporary bitmap -- Async task failed");
			ErrorUiNotifier.showDialog(UiErrorsCodes.Camera.CapturingImageFailed, "camera_nav.take_photo_failed");

			// UI updates
			mUserPhotoBitmap = null;
			mPhotoSelected = false;
			mView.showSelectionBar(true);

			Crittercism.failUserflow("display photo preview");
		}
	}

	public boolean getCroppingEnable() {
		return mCroppingEnable;
	}
}
