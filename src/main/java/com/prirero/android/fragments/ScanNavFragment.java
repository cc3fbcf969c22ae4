/*
 * Scans barcodes from the camera preview and turns them into nav Scan events. With a camera
 * present, onActivityCreated configures a ZBar ImageScanner, and onStart attaches the camera,
 * after a CAMERA permission request on Marshmallow and later. Each one-shot preview frame is
 * decoded in a background task by QRCodeReaderCallback, and each successful decode asks the
 * reschedule handler for the next frame. A newly seen code runs runScanEvents on the UI thread and
 * is ignored as a repeat until a RESET_CODE message clears it ten seconds later. The view's web
 * view loads its JavaScript on resume and releases it on pause, and prirero-scheme URLs it
 * requests either colour the crosshair or run the named function.
 */
package com.prirero.android.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.ScanFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

public class ScanNavFragment extends NavFragment<ScanFragmentView>
{
    protected static final String TAG = ScanNavFragment.class.getSimpleName();

    /**
     * Matched in onRequestPermissionsResult to recognise the camera permission answer.
     */
    private final int PERMISSION_REQUEST_CAMERA = 9897;

    /**
     * RUN_PREVIEW requests one more preview frame through the handler that
     * getReschedulePreviewHandler exposes; RESET_CODE forgets the last scanned code.
     */
    public static final int RUN_PREVIEW = 1;
    protected static final int RESET_CODE = 0;

    /**
     * When true, onResume returns before wiring the URL listener, resuming the web view and
     * loading JavaScript.
     */
    protected boolean mActivationScanFragment;

    protected ScanFragmentView mView;

    protected boolean mHasCamera;
    /**
     * Compared case-insensitively to suppress repeated scans; the empty string means no recent
     * code.
     */
    protected String mLastCodeScanned;
    /**
     * Set in onResume and cleared in onPause; the reschedule handler drops messages while false,
     * which stops the frame loop.
     */
    protected boolean mFragmentActive;

    protected ImageScanner mImageScanner;

    /**
     * Installed on the view in onResume and removed in onPause, so URL callbacks reach
     * handlePrireRoUrl only while resumed.
     */
    protected PrireRoWebView.WebViewPageListener mListener = new PrireRoWebView.WebViewPageListener()
    {
        @Override
        public void onPrireRoUrl( String url )
        {
            handlePrireRoUrl( url );
        }

        @Override
        public boolean checkUrlAllowed( String url )
        {
            // all URLs are allowed
            return true;
        }
    };

    public ScanNavFragment()
    {
        mHasCamera = false;
        mLastCodeScanned = "";
        mFragmentActive = false;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        mView.setupViews();

        // mHasCamera was set in onCreate, which runs before onActivityCreated, so the scanner
        // exists only when a camera does.
        if( mHasCamera ) {
            mView.showCameraPreview( true );
            mImageScanner = new ImageScanner();
            // Sets ZBar's scan density to 3 on both axes for config symbol 0.
            mImageScanner.setConfig( 0, Config.X_DENSITY, 3 );
            mImageScanner.setConfig( 0, Config.Y_DENSITY, 3 );
        }
        else {
            mView.showCameraPreview( false );
            mView.displayNoCameraDialog();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mHasCamera = DeviceHelper.hasCamera( PrireRoApplication.getInstance().getApplicationContext() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflateFragmentView( inflater, container, R.layout.fragment_scan_nav );

        mView = new ScanFragmentView( this, getNavDoc(), v );

        return v;
    }

    @Override
    public void setNavMenu()
    { /* not implemented */ }

    @Override
    protected void onReloadTriggered()
    { /* not implemented */ }

    @Override
    public void onStart()
    {
        super.onStart();

        if(mView != null && mHasCamera) {
            // Without camera permission on Marshmallow and later, the camera is attached later in
            // onRequestPermissionsResult.
            if (DeviceHelper.isMarshmallow() && !AppHelper.hasPermission(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
            } else {
                mView.addCamera();
                mView.showCrosshair(getResources().getConfiguration().orientation);
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );

        // Reattaches the camera and redraws the crosshair for the new orientation.
        if( mHasCamera ) {
            mView.addCamera();
            mView.showCrosshair(newConfig.orientation);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mFragmentActive = true;

        if( mView == null || mActivationScanFragment )
            return;

        mView.setOnUrlRequestedListener( mListener );

        if( mView.getWebView() != null )
            mView.getWebView().onResume();

        mView.loadJs();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // An empty result array, as from a cancelled request, is treated the same as a
                // denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), mTrHelper.find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();
                } else {
                    mView.addCamera();
                }
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mFragmentActive = false;

        if( mView == null )
            return;

        // Releases JavaScript and unhooks the URL listener so the web view cannot trigger
        // functions while paused.
        mView.releaseJs();
        mView.setOnUrlRequestedListener( null );

        if( mView != null && mView.getWebView() != null )
            mView.getWebView().onPause();
    }

    @Override
    public void onStop()
    {
        // Mirrors onStart by giving the camera up when the fragment stops.
        if( mHasCamera )
            mView.releaseCamera();

        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if( mView != null )
            mView.setWebViewInactive();
    }

    public WebView getWebView()
    {
        return mView != null ? mView.getWebView() : null;
    }

    /**
     * Ignores null input and any non-prirero scheme. The setcrosshaircolor authority is handled
     * here and every other prirero URL runs its function. Any exception is logged, not thrown.
     */
    protected void handlePrireRoUrl( String urlStr )
    {
        if( urlStr == null )
            return;
        try {
            Uri uri = Uri.parse( urlStr );
            String schemeName = uri.getScheme();
            if( "prirero".equals( schemeName ) ) {
                PrireRoUri targetUrl = PrireRoUri.parse( urlStr );
                PrireRoFunction baseFunction = targetUrl.getFunction();

                String authority = targetUrl.getAuthority();

                if( "setcrosshaircolor".equals( authority ) ) {
                    colorizeCameraCrosshairs( baseFunction.getParameters() );
                } else {
                    baseFunction.execute( this, getPrireRoActivity() );
                }
            }
        } catch( Exception e ) {
            PrireRoLog.e( TAG, "Unable to execute target url: " + urlStr, e );
        }
    }

    private void colorizeCameraCrosshairs( Map<String, Object> parameters )
    {
        // color is cast to String and the "for" value is passed on uncast for the view to
        // interpret.
        String color = (String) parameters.get( "color" );
        Object duration = parameters.get( "for" );

        mView.colorizeCameraCrosshairs( color, duration );
    }

    protected void runScanEvents( String resultStr )
    {
        // Trims the code and exposes it to Scan events under the "result" key.
        String result = resultStr.trim();

        RenderValues rv = new RenderValues();
        rv.put( "result", result );

        executeEvents( NavEvent.NavEventType.Scan, rv );
    }

    public Handler getReschedulePreviewHandler()
    {
        return mReschedulePreviewHandler;
    }

    protected final QRCodeReaderCallback mPreviewCallback = new QRCodeReaderCallback();

    protected final Handler mReschedulePreviewHandler = new Handler() {
        @Override
        public void handleMessage( Message msg )
        {
            // Drops messages once the view is gone or the fragment is paused, so frame requests
            // stop.
            if( mView == null || !mFragmentActive )
                return;

            switch( msg.what ) {
                case RUN_PREVIEW:
                    mView.setOneShotPreviewCallback( mPreviewCallback );
                    break;

                case RESET_CODE:
                    mLastCodeScanned = "";
                    break;
            }
        }
    };

    class QRCodeReaderCallback implements Camera.PreviewCallback
    {
        @Override
        public void onPreviewFrame( final byte[] data, final Camera camera )
        {
            // Decodes off the UI thread; the next frame is requested only after this decode
            // succeeds, so frames are never decoded concurrently.
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception
                {
                    scanWithZbar( data, camera );
                }

                @Override
                protected void onSuccess()
                {
                    super.onSuccess();

                    mReschedulePreviewHandler.sendEmptyMessage(ScanNavFragment.RUN_PREVIEW);
                }
            }.execute();
        }

        private void scanWithZbar( byte[] data, Camera camera )
        {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Wraps the raw preview buffer as 8-bit greyscale ("Y800") at the camera's current
            // preview size.
            Image barcode = new Image( size.width, size.height, "Y800" );
            barcode.setData( data );

            int result = mImageScanner.scanImage( barcode );

            // scanImage returns the number of symbols found; only the first symbol's data is used.
            if( result != 0 ) {
                SymbolSet symSet = mImageScanner.getResults();

                if( symSet.size() > 0 ) {
                    String scannedCode = symSet.iterator().next().getData();

                    runScanEventsOnNewCode( scannedCode );
                }
            }
        }

        private void runScanEventsOnNewCode( String scannedCode )
        {
            // Repeats are case-insensitive, so "ABC" and then "abc" within the reset window run
            // events only once.
            if( !mLastCodeScanned.equalsIgnoreCase( scannedCode ) ) {
                mView.setWebViewActive();

                mLastCodeScanned = scannedCode;
                // Scan events run on the UI thread because this method is reached from the
                // background decode task.
                getActivity().runOnUiThread( new Runnable() {
                    @Override
                    public void run()
                    {
                        runScanEvents( mLastCodeScanned );
                    }
                } );

                // Clears the remembered code after 10000 ms, that is ten seconds, so the same code
                // can trigger events again.
                mReschedulePreviewHandler.sendEmptyMessageDelayed( ScanNavFragment.RESET_CODE, 10000 );
            }
        }
    }
}
