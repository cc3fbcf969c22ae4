/*
 * Runs a camera screen. It reads camera, library and cropping settings from the nav document's
 * data source, labels and themes the bars, and switches between a live preview and a captured
 * photo. addCamera runs OpenCamera: on the UI side it hides and releases the old preview and
 * builds a new CameraPreview configured by setupCamera, the background step opens the camera and
 * sizes the crosshairs, and the success step puts the preview behind the container's other
 * children and reveals it. The selection bar and the preview bar are exclusive through
 * showSelectionBar. mCameraIndex lasts across reopenings, so a camera picked with switchCamera is
 * used again.
 */
package com.prirero.android.ui.views;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.CameraNavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.elements.CameraPreview;
import com.prirero.android.ui.elements.PaxCrosshairsView;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Map;

/**
 * Camera view.
 */
public class CameraFragmentView extends NavFragmentView<CameraNavFragment> {

    protected final String FRONT_CAMERA = "front";
    protected final String BACK_CAMERA = "back";
    protected CameraViewHolder mViewHolder;
    /**
     * Starts from the camera map's enabled flag in setupViews and gates crosshair parsing there;
     * doInBackground sets it true once a preview opens.
     */
    protected boolean mCameraEnabled = false;
    /**
     * Null until setupCamera makes its first choice. After that it is kept, and switchCamera
     * updates it, so each new preview is given the last selected camera.
     */
    protected Integer mCameraIndex = null;
    //cropping
    protected String mCrosshairsRatio = null;
    /**
     * The four crosshair settings stay null unless the camera and cropping are both enabled at
     * setup. doInBackground sizes the crosshairs only when all four are non-null.
     */
    protected Integer mCrosshairsMinHorizontalPadding = null;
    protected Integer mCrosshairsMinVerticalPadding = null;
    protected String mCrosshairsBackgroundColor = null;
    /**
     * The data source's camera map. The code reads its enabled, default, allowed, flash and led
     * keys, and setupCamera returns early while it is null.
     */
    protected Map<String, Object> mCameraMap;

    /**
     * Class constructor
     *
     * @param frg
     * @param navDoc
     * @param root
     */
    public CameraFragmentView(final CameraNavFragment frg, final NavDocument navDoc, final View root) {
        super(frg, navDoc, root);
        // The holder must exist before setupViews and themeViews run, because both reach views
        // through it.
        mViewHolder = new CameraViewHolder(getView());
        setupViews();
        themeViews();
    }

    @Override
    public void setupViews() {
        DataSource ds = getNavDoc().getDataSource();
        // The library button's visibility changes only when the map has an enabled key; without it
        // the layout's own visibility stays.
        if (ds.getLibrary().get("enabled") != null) {
            showLibrary((Boolean) ds.getLibrary().get("enabled"));
        }

        mCameraMap = ds.getCamera();
        // The camera map must hold a Boolean under enabled, because unboxing a missing value
        // throws a NullPointerException.
        mCameraEnabled = (Boolean) mCameraMap.get("enabled");

        // Crosshairs
        if (mCameraEnabled && getNavFragment().getCroppingEnable()) {
            try {
                // Each value walks editing.cropping, and its padding sub-map for the paddings. If
                // the cropping or padding map is missing, the cast chain throws, and the catch
                // then overwrites all four values, including any already read.
                mCrosshairsRatio = CouchTyper.toString(((Map) getNavDoc().getEditing().get("cropping")).get("aspect_ratio"));
                mCrosshairsBackgroundColor = CouchTyper.toString(((Map) getNavDoc().getEditing().get("cropping")).get("background_color"));
                mCrosshairsMinHorizontalPadding = CouchTyper.toInt(((Map) ((Map) getNavDoc().getEditing().get("cropping")).get("padding")).get("horizontal"));
                mCrosshairsMinVerticalPadding = CouchTyper.toInt(((Map) ((Map) getNavDoc().getEditing().get("cropping")).get("padding")).get("vertical"));

            } catch (Exception e) {
                // Fallback crosshairs: a 1x1 ratio, no minimum padding and a fixed background
                // colour, with a warning logged.
                mCrosshairsRatio = "1x1";
                mCrosshairsBackgroundColor = "#99000000";
                mCrosshairsMinHorizontalPadding = 0;
                mCrosshairsMinVerticalPadding = 0;
                PrireRoLog.w(TAG, "Impossible to parse editing: " + e);
            }
        }

        // The two bar labels go through translateWithoutOverride, while the done label uses the
        // general translation key.
        mViewHolder.selectCamera.setText(translateWithoutOverride("toggle_camera"));
        mViewHolder.libraryButton.setText(translateWithoutOverride("choose_from_library"));
        mViewHolder.doneButton.setText(mTrHelper.find("general.done"));
    }

    @Override
    protected void themeViews() {
        // Runs after the base theming, so the bar styles below are applied last.
        super.themeViews();

        final JsonNode navDirectives = getNavThemeDirectives();

        // All three text buttons and both image buttons share the same bar_button directives.
        Themer.themeBackgroundView("tool_bar", mViewHolder.bottomBar, navDirectives);
        Themer.themeButton("bar_button", mViewHolder.selectCamera, navDirectives);
        Themer.themeButton("bar_button", mViewHolder.libraryButton, navDirectives);
        Themer.themeButton("bar_button", mViewHolder.doneButton, navDirectives);
        Themer.themeImageButton("bar_button", mViewHolder.retakeButton, navDirectives);
        Themer.themeImageButton("bar_button", mViewHolder.shutterButton, navDirectives);
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    public void addCamera() {
        // Each call starts a new OpenCamera task, which replaces any preview already present.
        new OpenCamera().executeSerial();
    }

    public void enableSelectionButtons(boolean enable) {
        // selectCamera belongs to both groups, so whichever of these two methods runs last decides
        // whether it is enabled.
        mViewHolder.shutterButton.setEnabled(enable);
        mViewHolder.libraryButton.setEnabled(enable);
        mViewHolder.selectCamera.setEnabled(enable);
    }

    public void enablePreviewButtons(boolean enable) {
        mViewHolder.retakeButton.setEnabled(enable);
        mViewHolder.doneButton.setEnabled(enable);
        mViewHolder.selectCamera.setEnabled(enable);
    }

    public void hidePhoto() {
        // Clears the bitmap before hiding the view, then brings back the selection bar. It does
        // not restart the camera preview.
        mViewHolder.userPhoto.setImageBitmap(null);
        mViewHolder.userPhoto.setVisibility(View.GONE);
        showSelectionBar(true);
    }

    @Override
    public CameraViewHolder getViewHolder() {
        return mViewHolder;
    }

    public void showCameraSelection(boolean visible) {
        mViewHolder.selectCamera.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    public void showLibrary(boolean visible) {
        mViewHolder.libraryButton.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    public void showPhoto(Bitmap photo) {
        // The image is cleared first and then set to the new photo. The live preview is stopped
        // and released so the camera is not held while the photo is shown.
        mViewHolder.userPhoto.setImageBitmap(null);
        mViewHolder.userPhoto.setImageBitmap(photo);

        mViewHolder.userPhoto.setVisibility(View.VISIBLE);

        if (mViewHolder.cameraPreview != null) {
            // Stop camera preview
            mViewHolder.cameraPreview.stopPreview();

            // Release camera preview
            mViewHolder.cameraPreview.release();
            mViewHolder.cameraPreview.setVisibility(View.GONE);
        }

        showPreviewBar(true);
    }

    public void showSelectionBar(boolean show) {
        // Exactly one of the two bars is visible: true shows the selection bar, false shows the
        // preview bar.
        mViewHolder.selectionBar.setVisibility((show) ? View.VISIBLE : View.GONE);
        mViewHolder.previewBar.setVisibility((!show) ? View.VISIBLE : View.GONE);
    }

    public void showPreviewBar(boolean fromCapture) {
        // The flag is inverted. showPreviewBar(true) calls showSelectionBar(false), which shows
        // the preview bar, while false brings back the selection bar.
        showSelectionBar(!fromCapture);
    }

    public void showShutterButton(boolean visible) {
        mViewHolder.shutterButton.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    public void switchCamera() {
        if (mViewHolder.cameraPreview != null) {
            // The index is read back from the preview so the next OpenCamera run reopens this
            // camera through setupCamera.
            mViewHolder.cameraPreview.switchCamera();
            mCameraIndex = mViewHolder.cameraPreview.getCameraIndex();
        }
    }

    public void setupCamera() {
        // OpenCamera calls this only after creating a new preview, so the null check matters only
        // for callers outside that task.
        if ((mCameraMap == null) || (mViewHolder.cameraPreview == null)) {
            return;
        }

        String defaultCamera  = (String) mCameraMap.get("default");
        ArrayList<String> allowedCameras = (ArrayList<String>) mCameraMap.get("allowed");
        DataSource  dataSource = getNavDoc().getDataSource();

        // When the data source defaults to the library, no camera is chosen and the preview is not
        // made visible, but flash and torch modes are still passed on below.
        if (dataSource.getDefault().equals("library") == false) {
            mViewHolder.cameraPreview.setVisibility(View.VISIBLE);
            showShutterButton(true);

            // The camera toggle appears only if the config allows more than one camera and the
            // device reports more than one.
            if ((allowedCameras != null) && (allowedCameras.size() > 1) && (Camera.getNumberOfCameras() > 1)) {
                showCameraSelection(true);
            }

            // First choice only: the front camera if the first allowed entry is front, otherwise
            // the back camera, which also covers a null allowed list.
            if (mCameraIndex == null) {
                if ((allowedCameras != null) && (allowedCameras.get(0).equals("front"))) {
                    mViewHolder.cameraPreview.selectCamera(getFragment().getActivity(), allowedCameras, CameraPreview.CameraType.fromString("front").label);
                    mCameraIndex = CameraPreview.CameraType.fromString("front").index;
                } else {
                    mViewHolder.cameraPreview.selectCamera(getFragment().getActivity(), allowedCameras, CameraPreview.CameraType.fromString("back").label);
                    mCameraIndex = CameraPreview.CameraType.fromString("back").index;
                }
            }

            // Applied on every setup so that a freshly built preview keeps the earlier choice.
            mViewHolder.cameraPreview.setCameraIndex(mCameraIndex);
        }

        // The flash and led strings are passed through as stored, which may be null if the keys
        // are absent.
        mViewHolder.cameraPreview.setFlashMode((String) mCameraMap.get("flash"));
        mViewHolder.cameraPreview.setTorchMode((String) mCameraMap.get("led"));
    }

    public void releaseCamera() {
        if (mViewHolder.cameraPreview != null) {
            mViewHolder.cameraPreview.release();
        }
    }

    /**
     * A SimpleTask subclass. onPreExecute rebuilds the preview, doInBackground opens the camera
     * and fills size, and onSuccess lays out the preview at that size. On failure onError hides
     * the progress bar and shows a toast instead.
     */
    private class OpenCamera extends SimpleTask {

        private Camera.Size size;

        @Override
        protected void onPreExecute() {
            // The old preview is animated out and its camera released before its view is dropped.
            if (mViewHolder.cameraPreview != null) {
                hidePreviewAnimation(mViewHolder.cameraPreview);
                releaseCamera();
            }

            // Show progress bar
            showProgressBar();

            // The old view is removed and a full-size CameraPreview is created. setupCamera must
            // come after this, because it returns early while the preview is null.
            if (mViewHolder.cameraContainer != null) {
                // Remove camera preview
                mViewHolder.cameraContainer.removeView(mViewHolder.cameraPreview);

                // Create new camera preview
                mViewHolder.cameraPreview = new CameraPreview(getFragment().getActivity(), null);
                mViewHolder.cameraPreview.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));

                setupCamera();
            }
        }

        @Override
        protected void doInBackground() throws Exception {
            mViewHolder.cameraPreview.open();
            mCameraEnabled = true;

            // The size is chosen to fit the container's measured width and height.
            size = mViewHolder.cameraPreview.getBestHolderSize(mViewHolder.cameraContainer.getMeasuredWidth(), mViewHolder.cameraContainer.getMeasuredHeight());
            // A camera that did not open, or a container not yet measured, gives no size; onError
            // then hides the progress bar.
            if (size == null) {
                throw new Exception("Camera not open");
            }

            // The crosshairs are laid out against the chosen preview size, using the ratio, the
            // minimum paddings and the background colour from setup.
            if ((mCrosshairsRatio != null) &&
                (mCrosshairsMinHorizontalPadding != null) &&
                (mCrosshairsMinVerticalPadding != null) &&
                (mCrosshairsBackgroundColor != null)) {
                mViewHolder.paxCrosshairsView.setCrosshairsSize(CouchTyper.toString(mCrosshairsRatio),
                        CouchTyper.toInt(mCrosshairsMinHorizontalPadding),
                        CouchTyper.toInt(mCrosshairsMinVerticalPadding),
                        CouchTyper.toString(mCrosshairsBackgroundColor),
                        size.width,
                        size.height);
            }
        }

        @Override
        protected void onSuccess() {
            // The preview takes the exact chosen size and is centred in the container.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.width, size.height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            mViewHolder.cameraPreview.setLayoutParams(params);
            mViewHolder.cameraPreview.setVisibility(View.INVISIBLE);

            // Removing it first means the preview is never added twice when it is still attached.
            // Adding at index 0 draws it behind the container's other children.
            if (mViewHolder.cameraContainer.getChildCount() > 0) {
                // Remove camera preview
                mViewHolder.cameraContainer.removeView(mViewHolder.cameraPreview);
            }

            mViewHolder.cameraContainer.addView(mViewHolder.cameraPreview, 0);
            mViewHolder.cameraPreview.setVisibility(View.INVISIBLE);

            // Posting waits for the layout pass, so the reveal reads real bounds for its centre
            // and radius.
            mViewHolder.cameraContainer.post(new Runnable() {

                public void run() {
                    // Hide progress bar
                    hideProgressBar();

                    // Show with animation
                    showPreviewAnimation(mViewHolder.cameraPreview);
                }
            });
        }

        @Override
        protected void onError(Throwable t) {
            super.onError(t);
            hideProgressBar();
            displayShortToast("Impossible to open the camera, please try again!");
        }
    }

    /**
     * The reveal grows from the view's centre to a radius of max(width, height). For a 1080x1440
     * view at the origin, cx=540, cy=720 and the radius is 1440, which passes the corner distance
     * of 900.
     */
    private void showPreviewAnimation(final View view) {
        if (view != null) {
            try {
                int cx = (view.getLeft() + view.getRight()) / 2;
                int cy = (view.getTop() + view.getBottom()) / 2;

                // get the final radius for the clipping circle
                int finalRadius = Math.max(view.getWidth(), view.getHeight());

                Animator.AnimatorListener listener = new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(final Animator animation) {
                        // The view is still invisible from onSuccess, so it is shown as the reveal
                        // begins.
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // The crosshairs appear only after the reveal finishes.
                        if (mViewHolder.paxCrosshairsView != null) {
                            mViewHolder.paxCrosshairsView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }
                };

                // Without the circular reveal, the preview and crosshairs are shown at once.
                if (DeviceHelper.isLollipop()) {
                    final Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);

                    anim.setDuration(400);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.addListener(listener);
                    anim.start();
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (mViewHolder.paxCrosshairsView != null) {
                        mViewHolder.paxCrosshairsView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from starting the animation is logged rather than
                // thrown, so opening the camera can carry on.
                PrireRoLog.e(TAG, "Unable to start animation", e);
            }
        }
    }

    /**
     * Plays the reveal in reverse, from a radius of max(width, height) down to 0 over 600 ms, and
     * leaves the view invisible at the end. Without the reveal, the view is hidden at once.
     */
    private void hidePreviewAnimation(final View view) {
        if (view != null) {
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(final Animator animation) {
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(final Animator animation) {
                }

                @Override
                public void onAnimationRepeat(final Animator animation) {
                }
            };

            try {
                if (DeviceHelper.isLollipop()) {
                    int cx = (view.getLeft() + view.getRight()) / 2;
                    int cy = (view.getTop() + view.getBottom()) / 2;

                    // get the final radius of the clipping circle
                    int finalRadius = Math.max(view.getWidth(), view.getHeight());

                    final Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, finalRadius, 0);

                    anim.setDuration(600);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.addListener(listener);
                    anim.start();
                } else if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }

                // The crosshairs are hidden right away rather than when the animation ends.
                if (mViewHolder.paxCrosshairsView != null) {
                    mViewHolder.paxCrosshairsView.setVisibility(View.INVISIBLE);
                }
            } catch (IllegalStateException e) {
                PrireRoLog.e(TAG, "Unable to start animation", e);
            }
        }
    }

    /**
     * Holds the screen's views, each looked up once by id. cameraPreview is the only non-final
     * field, because OpenCamera replaces it on each run.
     */
    public class CameraViewHolder extends NavFragmentViewHolder {

        public CameraPreview cameraPreview;
        public final ViewGroup cameraContainer;
        public final PaxCrosshairsView paxCrosshairsView;

        public final View previewBar;
        public final Button doneButton;
        public final Button libraryButton;
        public final ImageButton retakeButton;
        public final RelativeLayout container;
        public final RelativeLayout bottomBar;
        public final Button selectCamera;
        public final ImageButton shutterButton;
        public final View selectionBar;
        public final ImageView userPhoto;

        public CameraViewHolder(final View view) {
            super(view);

            paxCrosshairsView = (PaxCrosshairsView) view.findViewById(R.id.camera_crosshairs);

            container = (RelativeLayout) view.findViewById(R.id.container_camera_nav);
            cameraContainer = (ViewGroup) view.findViewById(R.id.camera_container);
            bottomBar = (RelativeLayout) view.findViewById(R.id.bottom_bar);
            doneButton = (Button) view.findViewById(R.id.done_button);
            libraryButton = (Button) view.findViewById(R.id.library_button);
            retakeButton = (ImageButton) view.findViewById(R.id.retake_button);
            previewBar = view.findViewById(R.id.preview_bar);
            selectCamera = (Button) view.findViewById(R.id.select_camera_button);
            selectionBar = view.findViewById(R.id.selection_bar);
            shutterButton = (ImageButton) view.findViewById(R.id.shutter_button);
            userPhoto = (ImageView) view.findViewById(R.id.tmp_photo);
        }
    }
}
