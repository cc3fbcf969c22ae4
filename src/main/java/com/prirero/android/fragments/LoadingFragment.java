/*
 * Downloads the nav doc's location into the app cache dir on a background task. The location is
 * first rendered through Mustache with empty render values. Progress is posted to the view on the
 * main thread after each chunk. On success the nav events run with the file's URI under "file",
 * and the screen pops itself. On failure an error is shown and the screen also pops itself.
 * Cancelling sets a flag that the loop checks between chunks.
 */
package com.prirero.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.prirero.android.metadata.BundleKeys;
import com.prirero.android.ui.views.LoadingFragmentView;
import com.prirero.android.utils.RenderValues;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * downloading_nav: downloads the doc location into the cache dir with a progress bar, then runs
 * the nav events with the local file as "file" and closes. Cancel stops the download.
 */
public class LoadingFragment extends NavFragment<LoadingFragmentView> {

    protected LoadingFragmentView mView;
    /**
     * Volatile because the UI thread sets it while the download loop reads it on the worker
     * thread.
     */
    protected volatile boolean mCancelled;
    /**
     * Set on the first onCreateView, so a view recreated for the same instance doesn't start a
     * second download.
     */
    protected boolean mStarted;

    public boolean isIndeterminate() {
        return getArguments().getBoolean(BundleKeys.Fragment.Loading.INDETERMINATE);
    }

    public String getLoadingTitle() {
        String title = getArguments().getString(BundleKeys.Fragment.Loading.LOADING_TITLE);
        // Falls back to the nav title when the arguments carry no loading title.
        return title != null ? title : mTitle;
    }

    public void requestDownloadingCancellation() {
        mCancelled = true;
    }

    /**
     * Pops this screen's back-stack entry asynchronously, so the fragment is still attached when
     * this returns.
     */
    public void removeSelf() {
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_downloading_nav);
        mView = new LoadingFragmentView(this, getNavDoc(), view);
        mView.setupViews();
        if (!mStarted) {
            mStarted = true;
            download();
        }
        return mView.getView();
    }

    protected void download() {
        final Handler ui = new Handler(Looper.getMainLooper());
        new SimpleTask() {
            File mFile;

            @Override
            protected void doInBackground() throws Exception {
                String url = MustacheHelper.execute(getNavDoc().getDocLocation(), new RenderValues());
                Response response = new RemoteUrlLoader(url).get();
                if (!response.isSuccessful()) throw new IOException("Download failed with status " + response.code() + ": " + url);
                // contentLength is -1 when the response gives no length. The cast keeps -1, and
                // progress then shows as text only.
                final int length = (int) response.body().contentLength();
                // The file is named after the URL's last path segment, so two downloads with the
                // same name replace each other in the cache dir.
                mFile = new File(mApp.getCacheDir(), Uri.parse(url).getLastPathSegment());
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(mFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count = 0;
                    int read;
                    // The flag is checked before each read, so at most one more chunk of up to
                    // 8192 bytes is written after cancelling.
                    while (!mCancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        count += read;
                        // Copied into a final local so the posted runnable shows this chunk's
                        // total and not a later one.
                        final int done = count;
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                // 100L keeps the product in long. For example, 50,000 of 200,000
                                // bytes gives 5,000,000 / 200,000 = 25. In int, byte counts above
                                // about 21 million would overflow.
                                if (length > 0) mView.setProgress((int) (100L * done / length));
                                mView.setTextProgress(done, length);
                            }
                        });
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }

            @Override
            protected void onSuccess() {
                // A cancelled loop ends without an exception, so onSuccess handles it. The partial
                // file is deleted and no events run.
                if (mCancelled) {
                    mFile.delete();
                } else if (isAdded()) {
                    RenderValues rv = new RenderValues();
                    rv.put("file", Uri.fromFile(mFile).toString());
                    executeEvents(rv);
                    removeSelf();
                }
            }

            @Override
            protected void onError(Throwable t) {
                super.onError(t);
                // No dialog is shown after a cancel or a detach.
                if (!mCancelled && isAdded()) {
                    ErrorUiNotifier.showDialog(1600, "general.operation_failed");
                    removeSelf();
                }
            }
        }.execute();
    }

    @Override
    protected void onReloadTriggered() {
    }

    @Override
    public void setNavMenu() {
    }
}
