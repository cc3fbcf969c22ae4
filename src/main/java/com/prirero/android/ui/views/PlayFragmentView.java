/*
 * Wraps a VideoView, a loading spinner and a MediaController so a media player fragment can play,
 * pause, seek and show controls. The holder finds the views inside the given container.
 * addVideoViewControllers has to attach a controller before playUrl's prepared or completion
 * callbacks fire, because both of them call show on it. playUrl sets the source, adding an auth
 * header for node files. It then shows the spinner, wires the listeners and starts playback;
 * onPrepared hides the spinner and sets mVideoLoaded, which isManuallyPaused reads.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.fragments.MediaPlayerFragment;
import com.prirero.android.utils.PrireRoLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PlayFragmentView {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * Log entries from this view are tagged with MediaNavFragment's simple name.
     */
    private static final String TAG = MediaNavFragment.class.getSimpleName();

    /**
     * Looks up the video view and spinner by id inside the container passed in; the controller
     * stays null until initMediaController runs.
     */
    public class PlayerViewHolder extends CoreFragmentView.FragmentViewHolder {

        private MediaController mediaController;
        private final VideoView videoView;
        protected final View loadingSpinner;

        public PlayerViewHolder(ViewGroup viewContainer) {
            super(viewContainer);

            videoView = (VideoView) viewContainer.findViewById(R.id.videoView);

            loadingSpinner = viewContainer.findViewById(R.id.loading_progressBar);
        }

        /**
         * Anchors the controller to the video view and attaches it, writing through the outer
         * mViewHolder; removeControllerFromView undoes both steps.
         */
        public void initMediaController(MediaController mediaController) {
            mViewHolder.mediaController = mediaController;
            mViewHolder.mediaController.setAnchorView(mViewHolder.videoView);
            mViewHolder.videoView.setMediaController(mViewHolder.mediaController);
        }
    }


    final PlayerViewHolder mViewHolder;

    MediaPlayerFragment mMediaPlayerFragment;

    /**
     * False while a source is loading and true once its onPrepared has run, so a video that is not
     * playing only counts as paused after it was prepared.
     */
    boolean mVideoLoaded = false;

    public PlayFragmentView(MediaPlayerFragment frg,
                            ViewGroup viewContainer) {

        mMediaPlayerFragment = frg;

        mViewHolder = new PlayerViewHolder(viewContainer);
    }

    public View getView() {
        return mViewHolder.getView();
    }

    public void showSpinner() {
        mViewHolder.loadingSpinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        mViewHolder.loadingSpinner.setVisibility(View.GONE);
    }

    public void reStartPlaying() {
        mViewHolder.videoView.start();
    }

    public void pausePlaying() {
        mViewHolder.videoView.pause();
    }

    /**
     * Returns false during loading even though the video isn't playing, because mVideoLoaded is
     * still false then.
     */
    public boolean isManuallyPaused() {
        return mVideoLoaded && !mViewHolder.videoView.isPlaying();
    }

    /**
     * Node files get the active event's auth key as an X-Auth-Key request header; local and other
     * files are set without headers.
     */
    public void playUrl(final Uri videoUri, MediaPlayerFragment.FileLocation fileLocation) {
        switch (fileLocation) {
            case NODE:
                Map<String, String> authHeaders = new HashMap<String, String>();
                authHeaders.put("X-Auth-Key", mApp.getActiveEvent().getAuthKey());

                setVideoURI(mViewHolder.videoView, videoUri, authHeaders);
                break;
            case LOCAL:
            case ANOTHER:
                mViewHolder.videoView.setVideoURI(videoUri);
                break;
        }

        // A new video counts as loading, not paused, until its own onPrepared.
        mVideoLoaded = false;
        showSpinner();
        // Listeners are replaced on every call, so only the latest source's callbacks stay
        // attached.
        mViewHolder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoLoaded = true;
                hideSpinner();
                mViewHolder.mediaController.show();
            }
        });
        // Returning false tells MediaPlayer the error wasn't handled, so the completion listener
        // runs next and shows the controller after a failure as well.
        mViewHolder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                PrireRoLog.e(TAG, "Unable to play video: what: "+what+", extra: "+extra+", url: "+videoUri);
                return false;
            }
        });
        mViewHolder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mViewHolder.mediaController.show();
            }
        });
        // start is called right after the source is set; playback actually begins once the player
        // is prepared.
        mViewHolder.videoView.start();
    }

    public void addVideoViewControllers() {
        addVideoViewControllers(mMediaPlayerFragment.getActivity());
    }

    public void addVideoViewControllers(Context context) {
        MediaController controller = new MediaController(context);

        mViewHolder.initMediaController(controller);
    }

    /**
     * Requires addVideoViewControllers to have run first, since it dereferences the stored
     * controller.
     */
    public void removeControllerFromView() {
        mViewHolder.videoView.setMediaController(null);
        mViewHolder.mediaController.setAnchorView(null);
    }

    // Sets the video URI together with request headers, looked up via reflection
    private void setVideoURI(VideoView videoView, Uri videoUri, Map headers) {
        // getMethod finds the public setVideoURI(Uri, Map) overload on the runtime class or a
        // superclass. A missing overload is logged and the method returns, so no URI is set at
        // all.
        Method setVideoURIMethod;
        try {
            setVideoURIMethod = videoView.getClass().getMethod("setVideoURI", Uri.class, Map.class);
        } catch (NoSuchMethodException e) {
            PrireRoLog.e(TAG, "Unable to get method for setting header for video player", e);
            return;
        }

        // Failures thrown by the call itself come back as InvocationTargetException; they are
        // logged together with the URI and not rethrown.
        try {
            setVideoURIMethod.invoke(videoView, videoUri, headers);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            PrireRoLog.e(TAG, "Unable to start video playing. url: "+videoUri, e);
        }
    }

    /**
     * Position is in milliseconds, as VideoView.seekTo and getCurrentPosition use.
     */
    public void setCurrentPosition(int pos) {
        mViewHolder.videoView.seekTo(pos);
    }

    public int getCurrentPosition() {
        return mViewHolder.videoView.getCurrentPosition();
    }
}
