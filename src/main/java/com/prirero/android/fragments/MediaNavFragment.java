/*
 * Shows a media nav document and hands playback to a full-screen player fragment once the media is
 * known to be reachable. onCreateView builds the view and calls startPlayer when the nav doc asks
 * for auto-play. startPlayer shows a no-internet dialog when offline and
 * NetworkHelper.isNodeAddress accepts the media URL; otherwise it checks the file or HTTP(S)
 * address in the background and, on success, swaps this fragment for the player. The reload and
 * menu hooks do nothing.
 */
package com.prirero.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.ui.views.MediaFragmentView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;

public class MediaNavFragment extends NavFragment<MediaFragmentView> {

    private static final String TAG = MediaNavFragment.class.getSimpleName();
    protected MediaFragmentView mView;

    @Override
    protected void onReloadTriggered() {

    }

    @Override
    public void setNavMenu() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mainContainerView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_media_nav);

        mView = new MediaFragmentView(this, getNavDoc(), mainContainerView);

        // mView must already exist here because startPlayer updates its progress bar and icons.
        if (getNavDoc().isAutoPlay()) {
            startPlayer();
        }

        mView.setupViews();

        return mView.getView();
    }

    /**
     * Each path ends in one visible state: cancelling the offline dialog shows the no-network
     * icon, a failed check shows the not-reachable icon, and a passed check shows the initial icon
     * and opens the player.
     */
    public void startPlayer() {
        if (!NetworkHelper.isOnline() && NetworkHelper.isNodeAddress(getNavDoc().getMediaUrl())) {

            NoInternetDialog noInternetForVideo = new NoInternetDialog() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mView.displayNoNetworkIcon();
                }
            };
            noInternetForVideo.show(getFragmentManager(), "no_internet_dialog");

        } else {
            mView.showProgressBar();

            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    String mediaUrl = MediaNavFragment.this.getMediaUrl();
                    UriScheme locationScheme = UriScheme.fromUriString(mediaUrl);

                    // A file URI becomes a File checked by FileHelper.validate; an HTTP or HTTPS
                    // URL passes only if a HEAD request returns exactly 200, so a 302 or 404
                    // fails; any other scheme throws and ends in onError.
                    switch (locationScheme) {
                        case FILE:
                            File mediaFile = new File(new URI(mediaUrl));
                            FileHelper.validate(mediaFile);
                            break;
                        case HTTP:
                        case HTTPS:
                            int headResponseCode = new UrlLoader(mediaUrl).head();
                            if (headResponseCode != HttpURLConnection.HTTP_OK)
                                throw new IllegalStateException("Video file not found: status code: " + headResponseCode);
                            break;
                        default:
                            throw new MalformedURLException("Unable to parse URI's scheme : " + mediaUrl);
                    }
                }

                @Override
                protected void onError(Throwable t) {
                    super.onError(t);
                    mView.hideProgressBar();
                    mView.displayFileNotReachableIcon();
                }

                @Override
                protected void onSuccess() {
                    mView.hideProgressBar();
                    mView.displayInitialStateIcon();
                    MediaNavFragment.this.startPlayerFragment();
                }
            }.execute();
        }
    }

    private String getMediaUrl() {
        return getNavDoc().getMediaUrl();
    }

    protected void startPlayerFragment()
    {
        // getFragmentManager returns null once the fragment is detached, which can happen while
        // the background check runs.
        if (getFragmentManager() != null) {
            MediaPlayerFragment videoFragment = MediaPlayerFragment.newInstance(
                    this.getMediaUrl(),
                    this.getNavDoc().shouldCache(),
                    this.getNavDoc().getNavEventSpecs()
            );

            // Removing this fragment and adding the player in one back-stack transaction lets Back
            // undo both, bringing this fragment back; the player slides in and out from the bottom
            // while the other side stays still.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_bottom,
                            R.anim.freeze,
                            R.anim.freeze,
                            R.anim.slide_out_bottom)
                    .remove(this) // Removing this fragment so the player is shown on top
                    .add(R.id.fullscreen_container, videoFragment, "media_player")
                    .addToBackStack("media_player")
                    .commit();
            }
        }
}
