/*
 * Builds the scan screen: a camera preview with crosshairs, a generated QR image with an enlarged
 * full-screen copy, and an optional pooled web view configured from the nav document's data
 * source. setupViews handles the static parts. For the activation fragment it only sets the
 * translated text; otherwise it runs showWebView, then renders the QR bitmap in a SimpleTask whose
 * onSuccess fills both image views. addCamera runs OpenCamera, which tears down any old preview
 * and builds a new one, opens it, sizes it to the container, signals the fragment's handler and
 * reveals it with an animation. loadJs and releaseJs attach and fire the nav document's
 * page-lifecycle JavaScript. Methods that touch the web view or camera preview do nothing while
 * those are null.
 */
package com.prirero.android.ui.views;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.ActivateScanFragment;
import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.fragments.ScanNavFragment;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.elements.CameraPreview;
import com.prirero.android.ui.elements.CrosshairsView;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.QREncoder;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;

public class ScanFragmentView extends NavFragmentView<ScanNavFragment> {
    /**
     * Holds the scan layout's views. webview and cameraPreview are not in the layout; they are
     * filled later by showWebView and OpenCamera.
     */
    public class ScanViewHolder extends NavFragmentViewHolder {
        public final ViewGroup cameraContainer;
        public final CrosshairsView cameraCrosshairs;

        public final View container;

        public final ImageView imageQr;

        public final ImageView imageQrScreen;

        public final ViewGroup qrContainer;

        public final ViewGroup qrContainerScreen;

        public final ViewGroup screenContainer;

        public final ViewGroup webviewContainer;
        public final TextView actvationText;

        public CameraPreview cameraPreview;

        public PrireRoWebView webview;

        public ScanViewHolder(View view) {
            super(view);

            screenContainer = (ViewGroup) view.findViewById(R.id.container);
            cameraContainer = (ViewGroup) view.findViewById(R.id.camera_container);
            cameraCrosshairs = (CrosshairsView) view.findViewById(R.id.camera_crosshairs);

            // The root view itself, later cast to ViewGroup when the web view container is moved
            // to the bottom.
            container = view;

            imageQr = (ImageView) view.findViewById(R.id.image_qr_code);
            imageQrScreen = (ImageView) view.findViewById(R.id.image_qr_code_screen);
            qrContainer = (ViewGroup) view.findViewById(R.id.qr_container);
            qrContainerScreen = (ViewGroup) view.findViewById(R.id.qr_container_screen);

            webviewContainer = (ViewGroup) view.findViewById(R.id.scan_webview_container);
            actvationText = (TextView) view.findViewById(R.id.scan_text);
        }
    }

    protected static final WebViewPool mWebViewPool = WebViewPool.getInstance();

    protected ScanViewHolder mHolder;

    protected Context mContext;

    public ScanFragmentView(ScanNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);

        mHolder = new ScanViewHolder(view);

        mContext = getFragment().getActivity();
    }

    @Override
    public ScanViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        // The activation variant only sets its branded text, so no web view, QR image or camera
        // click handlers are set up for it.
        if (getFragment() instanceof ActivateScanFragment) {
            mHolder.actvationText.setText(ActivationHelper.translateBranding("instantiation.scan.text"));
        } else {

            DataSource ds = getNavDoc().getDataSource();

            showWebView();

            // Tapping the QR images is only wired up when the device has a camera, but the QR
            // bitmap is rendered either way.
            if (ds != null && ds.hasQRCode()) {
                if (DeviceHelper.hasCamera(getFragment().getActivity())) {
                    mHolder.imageQr.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Toggles the preview: a hidden camera container becomes visible and a
                            // visible one is hidden, while the big QR overlay is shown in both
                            // cases.
                            boolean camera_hidden = mHolder.cameraContainer.getVisibility() == View.GONE;

                            showCameraPreview(camera_hidden);
                            showBigQRCode(true);
                        }
                    });

                    mHolder.imageQrScreen.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Closing the enlarged QR brings the camera preview back.
                            showCameraPreview(true);
                            showBigQRCode(false);
                        }
                    });
                }

                new SimpleTask() {
                    private Bitmap bm;

                    @Override
                    protected void doInBackground()
                            throws Exception {
                        // The QR content comes from the data source's "img" mapping rendered as a
                        // Mustache template with fresh RenderValues.
                        String imageTemplate = ds.getQRMapping("img");

                        String qrMapping = MustacheHelper.execute(imageTemplate, new RenderValues());

                        QREncoder encoder = new QREncoder();

                        try {
                            Point pt = new Point();
                            Display dsp = getFragment().getActivity().getWindowManager().getDefaultDisplay();
                            dsp.getSize(pt);
                            // The bitmap edge is a quarter of the shorter display side, e.g.
                            // 1080x1920 gives 1080 / 4 = 270 px.
                            int shorterSide = pt.x > pt.y ? pt.y : pt.x;
                            bm = encoder.encodeAsBitmap(qrMapping, BarcodeFormat.QR_CODE, shorterSide / 4);
                        } catch (Exception e) {
                            try {
                                // If sizing or encoding throws, it retries at a fixed 200 px. When
                                // that also fails, bm stays null and the first exception is
                                // logged.
                                bm = encoder.encodeAsBitmap(qrMapping, BarcodeFormat.QR_CODE, 200);
                            } catch (Exception e0) {
                                PrireRoLog.e(TAG, "Unable to set bitmap for QR code image view!", e);
                                bm = null;
                            }
                        }
                    }

                    @Override
                    protected void onSuccess() {
                        // A null bitmap clears both image views; the small image is made visible
                        // regardless.
                        mHolder.imageQr.setImageBitmap(bm);
                        mHolder.imageQrScreen.setImageBitmap(bm);
                        mHolder.imageQr.setVisibility(View.VISIBLE);
                    }
                }.execute();
            } else {
                // Without a QR mapping the whole small QR container is hidden.
                mHolder.qrContainer.setVisibility(View.GONE);

            }



        }
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        // This screen expects no theming, so reaching this override is logged as an error after
        // the base theming has already run.
        PrireRoLog.e(TAG, "Trying to use theming, but expected no theming for : " + getClass().getSimpleName());
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();

    }

    public void addCamera() {
        new OpenCamera().executeSerial();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadJs() {
        // Stores the load, will-appear and did-appear scripts on the web view. The initial
        // JavaScript is run right away only if the page has already finished loading.
        if (mHolder.webview != null) {
            mHolder.webview.getSettings().setJavaScriptEnabled(true);
            String js = getNavDoc().getOnLoadJs();
            String willAppear = getNavDoc().getWillAppearJs();
            String didAppear = getNavDoc().getDidAppearJs();
            mHolder.webview.setOnLoadJs(js);
            mHolder.webview.setWillAppearJs(willAppear);
            mHolder.webview.setDidAppearJs(didAppear);
            if (mHolder.webview.isPageLoaded()) {
                mHolder.webview.loadInitialJavascript();
            }
        }
    }

    public void releaseJs() {
        // The disappear hooks are queued before JavaScript is disabled. Each hook is skipped when
        // the nav document has none.
        if (mHolder.webview != null) {
            String willDisappear = getNavDoc().getWillDisappearJs();
            String didDisappear = getNavDoc().getDidDisappearJs();
            if (willDisappear != null) {
                mHolder.webview.loadJavascript(willDisappear);
            }
            if (didDisappear != null) {
                mHolder.webview.loadJavascript(didDisappear);
            }
            mHolder.webview.getSettings().setJavaScriptEnabled(false);
        }
    }

    /**
     * This method only ever hides the crosshairs, on non-tablets in landscape; it never makes them
     * visible again.
     */
    public void showCrosshair(int orientation) {
        if (!mApp.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHolder.cameraCrosshairs.setVisibility(View.GONE);
        }
    }

    /**
     * The color string and the duration object are parsed by helpers, with green and 5 passed as
     * their defaults.
     */
    public void colorizeCameraCrosshairs(String color, Object duration) {
        Integer safeColor = getThemeHelper().parseColor(color, Color.GREEN);

        long safeDuration = CouchTyper.toLong(duration, 5L);

        mHolder.cameraCrosshairs.colorize(safeColor, safeDuration);
    }

    public void displayNoCameraDialog() {

        TrHelper trHelper = TrHelper.getInstance();
        // Title and message use translateWithoutOverride, while the button text comes straight
        // from TrHelper.find; the dialog is shown under the tag "nocamera".
        String camera_req = translateWithoutOverride("camera.required");
        String scan_req_camera = translateWithoutOverride("camera.scan_requires_camera");
        String ok = trHelper.find("general.ok");

        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setTitle(camera_req);
        alert.setMessage(scan_req_camera);
        alert.setSingleButton(ok);
        alert.show(getFragmentManager(), "nocamera");
    }

    public void releaseCamera() {
        if (mHolder.cameraPreview != null) {
            mHolder.cameraPreview.release();
        }
    }

    public PrireRoWebView getWebView() {
        return mHolder.webview;
    }

    /**
     * Has no effect before OpenCamera has created a preview, so a callback set earlier is not
     * kept.
     */
    public void setOneShotPreviewCallback(Camera.PreviewCallback onCodeRead) {
        if (mHolder.cameraPreview != null) {
            mHolder.cameraPreview.setOneShotPreviewCallback(onCodeRead);
        }
    }

    public void showCameraPreview(boolean visible) {
        mHolder.cameraContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showBigQRCode(boolean showBigQRCode) {
        if (showBigQRCode) {
            mHolder.qrContainerScreen.setVisibility(View.VISIBLE);
        } else {
            mHolder.qrContainerScreen.setVisibility(View.GONE);
        }
    }

    public void setOnUrlRequestedListener(PrireRoWebView.WebViewPageListener webpageListener) {
        if (mHolder.webview != null) {
            mHolder.webview.setOnUrlRequestedListener(webpageListener);
        }
    }

    public void setWebViewActive() {
        if (mHolder.webview != null) {
            mHolder.webview.setActive(true);
        }
    }

    public void setWebViewInactive() {
        if (mHolder.webview != null) {
            mHolder.webview.setActive(false);
        }
    }

    /**
     * Replaces the camera preview in three steps: onPreExecute tears down and creates,
     * doInBackground opens and measures, and onSuccess attaches and reveals.
     */
    private class OpenCamera extends SimpleTask {
        private Camera.Size size;

        @Override
        protected void onPreExecute() {
            // An existing preview gets its hide animation started and its camera released before
            // it is replaced.
            if (mHolder.cameraPreview != null) {
                hidePreviewAnimation(mHolder.cameraPreview);
                releaseCamera();
            }
            showProgressBar();

            if (mHolder.cameraContainer != null) {
                // The old preview is detached and a new one is created with MATCH_PARENT
                // parameters; these stand until onSuccess applies the chosen size.
                mHolder.cameraContainer.removeView(mHolder.cameraPreview);
                mHolder.cameraPreview = new CameraPreview(mContext, null);
                mHolder.cameraPreview.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
            }
        }

        @Override
        protected void doInBackground()
                throws Exception {
            mHolder.cameraPreview.open();

            // Picks a preview size from the container's measured width and height; a null result
            // is handled in onSuccess as a failed open.
            size = mHolder.cameraPreview.getBestHolderSize(mHolder.cameraContainer.getMeasuredWidth(),
                    mHolder.cameraContainer.getMeasuredHeight());

            // Tells the fragment's handler with RUN_PREVIEW that the camera is open, so the
            // fragment can start the preview.
            getNavFragment().getReschedulePreviewHandler().sendEmptyMessage(ScanNavFragment.RUN_PREVIEW);

        }

        @Override
        protected void onSuccess() {
            // A null size means the camera couldn't be opened: the progress bar is hidden and a
            // toast asks the user to retry.
            if (size == null) {
                hideProgressBar();
                Toast.makeText(mContext, "Impossible to open the camera, please try again!",
                        Toast.LENGTH_SHORT).show();
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.width, size.height);

                mHolder.cameraPreview.setLayoutParams(params);

                // Added at index 0 so the other children of the container are drawn over it. It
                // stays INVISIBLE rather than GONE so it keeps its place in layout, and by the
                // delayed run it has the width and height the reveal radius is based on.
                mHolder.cameraPreview.setVisibility(View.INVISIBLE);
                mHolder.cameraContainer.addView(mHolder.cameraPreview, 0);
                // After 100 ms the progress bar is hidden and the circular reveal makes the
                // preview visible.
                mHolder.cameraPreview.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        hideProgressBar();

                        showPreviewAnimation(mHolder.cameraPreview);

                    }
                }, 100);
            }
        }
    }

    /**
     * Has no effect for the activation fragment. Otherwise it either sets up the pooled web view
     * from the data source or hides the web view container.
     */
    private void showWebView() {
        if (!(getFragment() instanceof ActivateScanFragment)) {
            DataSource ds = getNavDoc().getDataSource();
            if (ds != null && ds.hasWebview()) {
                String urlTemplate = ds.getWebviewSource();
                RenderValues rv = new RenderValues();
                String url = MustacheHelper.execute(urlTemplate, rv);

                Map<String, String> requestParams;
                // Header names and values are rendered as Mustache templates with the same
                // RenderValues as the URL. Values go through String.valueOf, so a null value
                // becomes the text "null".
                Map<String, Object> params = ds.getWebviewHeaders();
                if (params != null) {
                    requestParams = new HashMap<String, String>(params.size());
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        requestParams.put(MustacheHelper.execute(entry.getKey(), rv),
                                MustacheHelper.execute(String.valueOf(entry.getValue()), rv));
                    }
                } else {
                    requestParams = null;
                }

                // The web view comes from the shared pool using the rendered URL, the headers, the
                // nav document's cache flag and the container id.
                mHolder.webview = mWebViewPool.getWebView(getFragment().getActivity(),
                        url, requestParams, getNavDoc().shouldCache(),
                        R.id.scan_webview_container);



                String wvHeightDevice;
                // The tablet height applies in dual-pane mode and the phone height otherwise; when
                // that value is null, the generic height is used.
                if (mApp.isDualPanes()) {
                    wvHeightDevice = ds.getWebviewHeightTablet();
                } else {
                    wvHeightDevice = ds.getWebviewHeightPhone();
                }

                String wvHeight;

                if (wvHeightDevice != null) {
                    wvHeight = wvHeightDevice;
                } else {
                    wvHeight = ds.getWebviewHeight();
                }

                if (wvHeight != null) {
                    final String clearWvHeight = wvHeight.trim();
                    // Heights ending in "pt" are turned into pixels through DeviceHelper.toDensity
                    // and applied at once; a number that can't be parsed leaves the height
                    // unchanged.
                    if (clearWvHeight.endsWith("pt")) {
                        String ptString = clearWvHeight.substring(0,
                                clearWvHeight.length() - "pt".length());
                        Float ptValue = CouchTyper.toFloat(ptString);

                        if (ptValue != null) {
                            int wvHeightPx = (int) DeviceHelper.toDensity(ptValue);
                            ViewGroup.LayoutParams layoutParams = mHolder.webviewContainer.getLayoutParams();
                            layoutParams.height = wvHeightPx;
                            mHolder.webviewContainer.setLayoutParams(layoutParams);
                        }
                    } else if (clearWvHeight.endsWith("%")) {
                        String percentString = clearWvHeight.substring(0,
                                clearWvHeight.length() - "%".length());

                        final Float percentValue = CouchTyper.toFloat(percentString);
                        if (percentValue != null) {
                            AppHelper.waitViewHeight(mHolder.screenContainer, new AppHelper.OnHeightCalculatedCallBack() {
                                @Override
                                public void onHeightCalculated(int screenContainerHeight) {
                                    int wvHeightPx = (int) (screenContainerHeight * (percentValue / 100));
                                    ViewGroup.LayoutParams layoutParams = mHolder.webviewContainer.getLayoutParams();
                                    layoutParams.height = wvHeightPx;
                                    mHolder.webviewContainer.setLayoutParams(layoutParams);
                                }
                            });
                        }
                    }
                }

                String wvPosition = ds.getWebviewPosition();
                // For "bottom", in any letter case, the container is removed and added again so it
                // becomes the last child, and is then aligned to the parent's bottom.
                if (wvPosition != null && wvPosition.equalsIgnoreCase("bottom")) {
                    ((ViewGroup) mHolder.container).removeView(mHolder.webviewContainer);
                    ((ViewGroup) mHolder.container).addView(mHolder.webviewContainer);

                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) mHolder.webviewContainer.getLayoutParams();
                    // RelativeLayout.removeRule is only called when isJellyBeanMR1 reports true,
                    // since earlier platform releases lack that method.
                    if (DeviceHelper.isJellyBeanMR1()) {
                        lParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mHolder.webviewContainer.setLayoutParams(lParams);
                }

                // block scrolling when it is disabled
                if (!getNavDoc().getScrollEnabled()) {
                    mHolder.webview.setVerticalScrollBarEnabled(false);
                    mHolder.webview.setHorizontalScrollBarEnabled(false);
                    View.OnTouchListener blockScrolling = new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_MOVE events are consumed, so taps still reach the web
                            // view while drags are swallowed.
                            return event.getAction() == MotionEvent.ACTION_MOVE;
                        }
                    };

                    mHolder.webview.setOnTouchListener(blockScrolling);
                }

                // The web view is added to the container only after its scrolling and touch
                // handling are configured.
                mHolder.webviewContainer.addView(mHolder.webview);
                mHolder.webviewContainer.setVisibility(View.VISIBLE);
            }
            else {
                mHolder.webviewContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reveals the view in a circle from its center over 400 ms, with the radius growing from 0 to
     * the larger side, e.g. 600x800 grows to 800.
     */
    private void showPreviewAnimation(final View view){
        if (view != null) {
            try {
                int cx = (view.getLeft() + view.getRight()) / 2;
                int cy = (view.getTop() + view.getBottom()) / 2;
                int finalRadius = Math.max(view.getWidth(), view.getHeight());
                Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The view is made visible when the animation starts, because the reveal
                        // clips a view that has to be visible to be drawn.
                        if (view != null) view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override public void onAnimationCancel(Animator animation) {}

                    @Override public void onAnimationRepeat(Animator animation) {}
                };

                if (DeviceHelper.isLollipop()) {
                    Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                    anim.setDuration(400);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.addListener(listener);
                    anim.start();
                } else {
                    // Without the circular reveal, the view is simply shown.
                    if (view != null) view.setVisibility(View.VISIBLE);
                }
            } catch (IllegalStateException e) {
                PrireRoLog.e(TAG, "Unable to start animation", e);
            }
        }
    }

    /**
     * Mirrors showPreviewAnimation: the circle shrinks from the larger side to 0 over 600 ms, and
     * the view becomes INVISIBLE when the animation ends.
     */
    private void hidePreviewAnimation(final View view){
        if (view != null) {
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (view != null) view.setVisibility(View.INVISIBLE);
                }

                @Override public void onAnimationCancel(Animator animation) {}

                @Override public void onAnimationRepeat(Animator animation) {}
            };
            try {
                if (DeviceHelper.isLollipop()) {
                    int cx = (view.getLeft() + view.getRight()) / 2;
                    int cy = (view.getTop() + view.getBottom()) / 2;
                    int finalRadius = Math.max(view.getWidth(), view.getHeight());
                    Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, finalRadius, 0);
                    anim.setDuration(600);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.addListener(listener);
                    anim.start();
                } else {
                    // Without the circular reveal, the view is hidden at once.
                    if (view != null) view.setVisibility(View.INVISIBLE);
                }
            } catch (IllegalStateException e) {
                PrireRoLog.e(TAG, "Unable to start animation", e);
            }
        }
    }
}
