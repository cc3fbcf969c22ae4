/*
 * Chooses a playback source from the URL in the arguments. A file URI plays as local. A URL marked
 * for caching is first fetched into a local file by UrlCacher on a background task. Any other URL
 * is streamed, as a node or another address according to NetworkHelper. onPause saves the position
 * and the manual-pause state, and play and onResume restore them. The closing nav events from the
 * arguments run in onDestroy.
 */
package com.prirero.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.prirero.android.metadata.BundleKeys;
import com.prirero.android.ui.views.PlayFragmentView;
import com.prirero.android.utils.RenderValues;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Fullscreen video player of a media nav. A node URL is streamed with the event's key, a cached
 * media is played from its local copy; the given nav events run when the player is closed.
 */
public class MediaPlayerFragment extends CoreFragment {

    /**
     * Tells the view where the media comes from: NODE for node addresses, LOCAL for files and
     * cached copies, ANOTHER for anything else.
     */
    public enum FileLocation {NODE, LOCAL, ANOTHER}

    protected PlayFragmentView mView;
    /**
     * Saved in onPause. play seeks only when it is positive, so 0 starts from the beginning.
     */
    protected int mPosition;
    /**
     * When true, onResume does not restart playback, so a pause made by the user survives leaving
     * and returning.
     */
    protected boolean mManuallyPaused;

    public static MediaPlayerFragment newInstance(String mediaUrl, boolean shouldCache, List<NavEvent> navEventSpecs) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        Bundle args = new Bundle();
        args.putString(BundleKeys.Fragment.Media.MEDIA_URL, mediaUrl);
        args.putBoolean(BundleKeys.Fragment.Media.CACHE, shouldCache);
        // Cast to Serializable, so the caller must pass a list implementation that is
        // serializable, such as ArrayList. Otherwise the cast throws ClassCastException.
        args.putSerializable(BundleKeys.Fragment.Media.ON_PLAYER_CLOSED_EVENTS, (Serializable) navEventSpecs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwnToolbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new PlayFragmentView(this, (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_media_player));
        mView.addVideoViewControllers();
        final String url = getArguments().getString(BundleKeys.Fragment.Media.MEDIA_URL);
        // Checked first, so a file URI plays directly even when caching was requested.
        if (UriScheme.fromUriString(url) == UriScheme.FILE) {
            play(Uri.parse(url), FileLocation.LOCAL);
        } else if (getArguments().getBoolean(BundleKeys.Fragment.Media.CACHE)) {
            mView.showSpinner();
            new SimpleTask() {
                File mFile;

                @Override
                protected void doInBackground() throws Exception {
                    mFile = UrlCacher.getCachedFile(url);
                }

                @Override
                protected void onSuccess() {
                    // A cached copy always plays as LOCAL, whatever its remote origin.
                    play(Uri.fromFile(mFile), FileLocation.LOCAL);
                }

                @Override
                protected void onError(Throwable t) {
                    super.onError(t);
                    mView.hideSpinner();
                    Toast.makeText(mApp.getApplicationContext(), getTrHelper().find("general.error") + " - " + getTrHelper().find("general.operation_failed"), Toast.LENGTH_LONG).show();
                }
            }.execute();
        } else {
            play(Uri.parse(url), NetworkHelper.isNodeAddress(url) ? FileLocation.NODE : FileLocation.ANOTHER);
        }
        return mView.getView();
    }

    protected void play(Uri uri, FileLocation location) {
        mView.playUrl(uri, location);
        if (mPosition > 0) mView.setCurrentPosition(mPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mManuallyPaused) mView.reStartPlaying();
    }

    @Override
    public void onPause() {
        // The state and position are captured before pausePlaying, so the next onResume and play
        // restore what the user had.
        mManuallyPaused = mView.isManuallyPaused();
        mPosition = mView.getCurrentPosition();
        mView.pausePlaying();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mView.removeControllerFromView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The events come from the arguments and run with empty render values once the fragment is
        // destroyed.
        executeEvents((List<NavEvent>) getArguments().getSerializable(BundleKeys.Fragment.Media.ON_PLAYER_CLOSED_EVENTS), new RenderValues());
        super.onDestroy();
    }

    @Override
    public void setNavMenu() {
        clearMenu();
    }
}
