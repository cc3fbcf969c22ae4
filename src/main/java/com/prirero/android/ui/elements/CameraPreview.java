/*
 * Hosts a legacy android.hardware.Camera preview inside a SurfaceView that registers itself as its
 * own holder callback. When the surface is created or resized, it binds the camera to the surface,
 * applies focus, flash or torch, and size parameters, rotates the display to match the screen, and
 * restarts the preview. Callers choose a camera index through selectCamera, setCameraIndex or
 * switchCamera, then call open and release. getBestHolderSize returns a view size and also stores
 * the preview size that setCameraParameters applies later. mCamera, isCameraReleased,
 * mSurfaceHolder and mPreviewCallback are shared by all of these, so open or release changes what
 * the surface callbacks do.
 */
package com.prirero.android.ui.elements;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    protected static final String TAG = CameraPreview.class.getSimpleName();

    /**
     * Null until open succeeds, and null again after release.
     */
    public Camera mCamera;
    private Activity mContext;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Defaults to 0. selectCamera sets it to -1 when no listed camera qualifies.
     */
    private int mCameraIndex = 0;
    /**
     * Only "auto", "on" or "off" can be stored here, and it is applied only if the camera lists it
     * as supported.
     */
    private String mFlashMode = "auto";
    private boolean mTorchMode = false;
    private Camera.PreviewCallback mPreviewCallback = null;
    /**
     * Set to false by a successful open and to true by release. It keeps surfaceCreated and
     * setOneShotPreviewCallback away from a released camera.
     */
    private boolean isCameraReleased;
    /**
     * Integer rather than int, so null means getBestHolderSize has not chosen a size yet and
     * setCameraParameters leaves the size alone.
     */
    private Integer mPreviewWidth;
    private Integer mPreviewHeight;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be an Activity, because getRotationAngle reads the display through its
        // window manager; any other Context makes this cast throw.
        mContext = (Activity) context;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // The Surface has been created, tell the camera where to draw.
        if (mCamera != null && !isCameraReleased) {
            try {
                mCamera.setPreviewDisplay(holder);
                // Re-arms the stored callback as a one-shot, so it receives only the next preview
                // frame.
                setOneShotPreviewCallback(mPreviewCallback);
            } catch (IOException exception) {
                PrireRoLog.e(TAG, "Unable to start display", exception);
            }
        }
    }

    /**
     * Nothing is stopped or released here; the owner has to call stopPreview and release itself.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // resolveSize returns the spec size under EXACTLY and the suggested minimum under
        // UNSPECIFIED. Under AT_MOST it returns the smaller of the two.
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        setMeasuredDimension(width, height);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        if (holder.getSurface() == null || mCamera == null) {
            // Preview surface or camera does not exist
            return;
        }

        // Stop preview before making changes
        stopPreview();

        // Parameters are changed while the preview is stopped, then the preview is restarted
        // below.
        setCameraParameters();

        try {
            mCamera.setDisplayOrientation(getRotationAngle());
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to set display orientation: " + e);
        }

        // Set the holder
        setHolder(holder);
        // Rebinds the possibly new holder before the preview restarts, so frames go to the current
        // surface.
        setOneShotPreviewCallback(mPreviewCallback);

        startPreview();
    }

    /**
     * Combines the sensor mounting angle with the screen rotation. Back camera mounted at 90 with
     * the screen at ROTATION_90: (90 - 90 + 360) % 360 = 0. Front camera at 270 with ROTATION_0:
     * (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
     */
    public int getRotationAngle() {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIndex, info);
        Display display =
                mContext.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        // Stays 0 if the rotation matches none of the four constants.
        int adjustedRotation = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                adjustedRotation = 0;
                break;
            case Surface.ROTATION_90:
                adjustedRotation = 90;
                break;
            case Surface.ROTATION_180:
                adjustedRotation = 180;
                break;
            case Surface.ROTATION_270:
                adjustedRotation = 270;
                break;
        }

        int compensatedRotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            compensatedRotation = (info.orientation + adjustedRotation) % 360;
            compensatedRotation = (360 - compensatedRotation) % 360;  // compensate the mirror
        } else {  // back-facing
            compensatedRotation = (info.orientation - adjustedRotation + 360) % 360;
        }

        return compensatedRotation;
    }

    public boolean isFrontFacing() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIndex, ci);
        return (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera open() {
        return open(mCameraIndex);
    }

    /**
     * On success, stores the camera in mCamera, clears isCameraReleased and returns it. On any
     * failure, returns null and leaves mCamera as it was.
     */
    public Camera open(int cameraIndex) {
        Camera camera = null;

        try {
            camera = Camera.open(cameraIndex);

            if (camera == null) {
                // Throw an exception - we don't have the camera object for some reason
                throw new Exception("Camera not open");
            }

            // Uses the continuous preview callback, unlike the surface callbacks, which use the
            // one-shot form.
            camera.setPreviewCallback(mPreviewCallback);

            if (mSurfaceHolder != null) {
                // Binds the surface right away if it already exists; otherwise surfaceCreated
                // binds it later.
                camera.setPreviewDisplay(mSurfaceHolder);
            }

            mCamera = camera;
            isCameraReleased = false;

        } catch (Exception ex) {
            PrireRoLog.e(TAG, "Unable to open camera with index #" + cameraIndex, ex);
            // A camera opened before the failure is released, so later opens can have it.
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }

        return camera;
    }

    public void release() {
        if (mCamera != null) {
            // The callback is cleared before release, so no frame is delivered to it once the
            // camera is being freed.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            isCameraReleased = true;
        }
    }

    /*
     * Select a camera from the list of allowed camera types that is attached
     * and faces the default direction (any direction if no default is given).
     * If no valid camera is found in the list, -1 is returned.
     */
    public int selectCamera(Context ctx, ArrayList<String> cameras, String defaultCamera) {
        // Every entry in the list is checked, and the last one that qualifies wins. With
        // ["front","back"] and default "back", front (index 1) faces 1, not 0, and is skipped;
        // back (index 0) faces 0 and matches, so the result is 0. With a null default, the last
        // valid entry is chosen. The ctx argument is not read.
        CameraType defaultCameraType = CameraType.fromString(defaultCamera);

        Camera.CameraInfo ci = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();

        mCameraIndex = -1;

        for (String requestedCamera : cameras) {
            CameraType cameraType = CameraType.fromString(requestedCamera);
            // Labels that fromString does not recognise, including null, are skipped.
            if (cameraType == null || cameraType.index > numCameras) {
                continue;
            }

            try {
                Camera.getCameraInfo(cameraType.index, ci);
                // Comparing facing with the enum index works because CAMERA_FACING_BACK is 0 and
                // CAMERA_FACING_FRONT is 1, the same values as rearCamera and frontCamera.
                if ((defaultCameraType != null && ci.facing == defaultCameraType.index) || defaultCameraType == null) {
                    mCameraIndex = cameraType.index;
                }
            } catch (Exception e_) {
            }
        }

        return mCameraIndex;
    }

    public void setFlashMode(String flashMode) {
        // Null or unrecognised values keep the previous mode. The new mode takes effect only on
        // the next setCameraParameters.
        if (flashMode != null) {
            if (flashMode.equals("auto")) {
                mFlashMode = "auto";
            } else if (flashMode.equals("on")) {
                mFlashMode = "on";
            } else if (flashMode.equals("off")) {
                mFlashMode = "off";
            }
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCb) {
        // Only stored here; the callback is handed to the camera by the next open or surface
        // event.
        mPreviewCallback = previewCb;
    }

    public void setOneShotPreviewCallback(Camera.PreviewCallback previewCb) {
        // With no open camera, the callback is not even stored, so the previous one stays in
        // mFlashMode's sibling field mPreviewCallback.
        if (mCamera != null && !isCameraReleased) {
            mPreviewCallback = previewCb;
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    public void setTorchMode(String torchMode) {
        if (torchMode != null) {
            // Values other than on and off are ignored, so the previous mode is kept.
            if (torchMode.equals("on")) {
                mTorchMode = true;
            } else if (torchMode.equals("off")) {
                mTorchMode = false;
            }
        }
    }

    /**
     * PUBLIC CAMERA METHODS
     */

    public void startPreview() {
        if (mCamera == null) {
            // If open fails, mCamera stays null. The call below then throws a
            // NullPointerException, which the catch logs.
            open(mCameraIndex);
        }

        try {
            mCamera.startPreview();
        } catch (Exception ex) {
            PrireRoLog.w(TAG, "Unable to start camera preview!", ex);
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    /**
     * Toggles only the stored index, and any index other than the front one, including -1, gives
     * front. The open camera is not switched; release and open must follow for the change to take
     * effect.
     */
    public CameraType switchCamera() {
        CameraType ct;
        if (mCameraIndex == CameraType.frontCamera.index) {
            ct = CameraType.rearCamera;
            mCameraIndex = ct.index;
        } else {
            ct = CameraType.frontCamera;
            mCameraIndex = ct.index;

        }

        return ct;
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg, Camera.PictureCallback postview) {
        if (mCamera != null) {
            mCamera.takePicture(shutter, raw, jpeg, postview);
        }
    }

    /**
     * Walks the sizes in list order while both dimensions are at least w and h, keeping the last
     * one that is also a supported picture size. It stops at the first size too small in either
     * dimension. For [1920x1080, 1280x720, 640x480] with w=1000, h=700, it keeps 1280x720 if that
     * is a picture size and stops at 640x480. If nothing fits, it falls back to the first entry;
     * an empty list makes get(0) throw.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (size.width >= w && size.height >= h) {
                    if (checkPictureSizeSupported(size)) {
                        optimalSize = size;
                    }
                } else {
                    break;
                }
            }
        }

        if (optimalSize == null) {
            optimalSize = sizes.get(0);
        }

        return optimalSize;
    }

    private boolean checkPictureSizeSupported(Camera.Size size) {
        // Reads the parameters again on each call and needs an open camera.
        List<Camera.Size> picSizes = mCamera.getParameters().getSupportedPictureSizes();
        for (Camera.Size pictureSize : picSizes) {
            if (size.width == pictureSize.width
                    && size.height == pictureSize.height) {
                return true;
            }
        }

        return false;
    }

    protected void setCameraParameters() {
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();

                //try to set Auto Focus - if available...
                try {
                    // Tries the modes in order of preference: continuous picture, then macro, then
                    // auto. A null list throws, and the catch logs it.
                    List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                } catch (Exception ex) {
                    PrireRoLog.w(TAG, "Unable to set Auto Focus" , ex);
                }

                //try to set flash mode.
                try {
                    //set torch mode.
                    List<String> flashSupport = parameters.getSupportedFlashModes();
                    // Torch takes priority when it is requested and supported. Otherwise the
                    // stored flash mode is used only if the camera lists it.
                    if (mTorchMode && flashSupport.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (flashSupport.contains(mFlashMode)) {
                        parameters.setFlashMode(mFlashMode);
                    }
                } catch (Exception ex) {
                    PrireRoLog.w(TAG, "Unable to set flash mode: " + ex.getMessage());
                }

                // Set the default preview size for the camera
                if (mPreviewWidth != null && mPreviewHeight != null) {
                    try {
                        // The same stored size is applied to both the preview and the picture,
                        // which is why getOptimalPreviewSize requires the chosen size to be a
                        // valid picture size.
                        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
                        parameters.setPictureSize(mPreviewWidth, mPreviewHeight);
                    } catch (Exception ex) {
                        PrireRoLog.w(TAG, "Unable to apply camera photo size", ex);
                    }
                }

                // The parameters take effect only here; any failure before or during this call
                // leaves the camera's existing parameters in place.
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to setCameraParameters.", e);
            }
        }
    }

    /*
     * Camera type enumerator. Allows for conversion between numbers and strings.
     */
    public enum CameraType {

        /**
         * The indices equal the Camera.CameraInfo facing constants, which selectCamera relies on.
         */
        frontCamera(1, "front"),
        rearCamera(0, "back");

        public final int index;
        public final String label;

        CameraType(int index, String label) {
            this.index = index;
            this.label = label;
        }

        /**
         * Returns null for an index that has no constant.
         */
        public static CameraType fromIndex(final int index) {
            for (CameraType cameraType : values()) {
                if (index == cameraType.index) {
                    return cameraType;
                }
            }
            return null;
        }

        /**
         * The match is exact and case-sensitive; null or an unknown label returns null.
         */
        public static CameraType fromString(final String label) {
            if (label != null) {
                for (CameraType cameraType : values()) {
                    if (label.equals(cameraType.label)) {
                        return cameraType;
                    }
                }
            }
            return null;
        }
    }

    /**
     * HELPER METHODS
     */
    public int getCameraIndex() {
        return mCameraIndex;
    }

    /**
     * Returns a view size scaled to the aspect ratio of the chosen preview size, and stores that
     * preview size for setCameraParameters. It returns null if there is no camera, either
     * dimension is zero, or anything fails.
     */
    public Camera.Size getBestHolderSize(int defaultWidth, int defaultHeight) {
        Camera.Size bestSize = null;

        // Sanity check
        if (mCamera == null || defaultWidth == 0 || defaultHeight == 0) {
            return bestSize;
        }

        try {
            // Get supported sizes from the camera.
            List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
            bestSize = getOptimalPreviewSize(sizes, defaultWidth, defaultHeight);

            // getOptimalPreviewSize returns null only when the camera reports no size list.
            if (bestSize == null) {
                throw new IOException("Unable to get supported sizes from camera");
            }

            // Get the current orientation, and swap the height/width of the
            // destination if needed.
            int cameraRotation = getRotationAngle();
            int width, height;

            // With best size 1280x720, rotation 90 and defaultWidth 1080, the result is width 1080
            // and height 1280 * 1080 / 720 = 1920. With rotation 0 and defaultHeight 1080, the
            // result is height 1080 and width 1920.
            if (cameraRotation == 90 || cameraRotation == 270) {
                width = defaultWidth;
                height = (int) ((double) bestSize.width * defaultWidth / bestSize.height);

            } else {
                height = defaultHeight;
                width = (int) ((double) bestSize.width * defaultHeight / bestSize.height);
            }

            // Save the preview sizes.
            mPreviewWidth = bestSize.width;
            mPreviewHeight = bestSize.height;

            // Overwrites fields of the Size object taken from the camera's list, so the returned
            // object holds view dimensions. The real preview size was saved just above, before
            // these writes.
            bestSize.width = width;
            bestSize.height = height;
        } catch (Exception ex) {
            PrireRoLog.w(TAG, "Unable to apply camera preview size", ex);
            bestSize = null;
        }

        return bestSize;
    }

    public void setHolder(SurfaceHolder holder) {
        // The holder is stored even with no camera, so a later open can bind it. Binding errors
        // are logged at verbose level and otherwise ignored.
        mSurfaceHolder = holder;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception ex) {
                PrireRoLog.v(TAG, "Unable to bind camera to holder");
            }
        }
    }
}
