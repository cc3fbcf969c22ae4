/*
 * Shows the sync status in a row. After the base setup, it waits for the replication services to
 * connect, then registers a status listener under a fixed key. It also applies the current status
 * right away. Each status change is posted to the main thread, where the title and image are
 * chosen from per-state render mappings. The row view is held weakly, and the listener is removed
 * once that view has been collected.
 */
package com.prirero.android.ui.inflaters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.replicator.Replication;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.services.ReplicationService;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.RenderValues;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Row showing the current sync status.
 */
public class SyncRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {

    /**
     * The key used both to register and to remove the status listener.
     */
    public static final String REPLICATORS_LISTENER_ID = "syncrow_nav";

    protected final ServiceManager mSmgr = ServiceManager.getInstance();

    @Override
    public void setupViews(final BaseRowViewHolder viewHolder, BaseRowInfo data, final RenderValues mappingValues) {
        super.setupViews(viewHolder, data, mappingValues);

        // Registration happens inside the connection callback, once the services are connected,
        // and again each time `setupViews` runs.
        mSmgr.addServiceConnectedCallBack(new ReplicationServicesCallBack() {

            @Override
            public void onServiceConnected() {
                final ReplicationService.ReplicatorsStatus replStatus = mSmgr.getReplicatorsStatus();
                // A weak reference lets the long-lived status object hold the listener without
                // keeping the row view alive.
                final WeakReference<View> weakView = new WeakReference<>(viewHolder.itemView);

                ReplicatorsStatusListener replListener = new ReplicatorsStatusListener() {

                    // Status changes may be delivered off the main thread, so view updates are
                    // posted to the main looper.
                    private Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void onEventSyncStatusChanged(final ReplicationService.EventSyncStatus eventSyncStatus) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateSyncStatus(eventSyncStatus, weakView, mappingValues);
                            }
                        });
                    }
                };

                replStatus.addListener(REPLICATORS_LISTENER_ID, replListener);

                // Applies the current status immediately, so the row does not wait for the next
                // change.
                updateSyncStatus(replStatus.getCurrentEventSyncStatus(), weakView, mappingValues);
            }

        });

    }

    protected void updateSyncStatus(ReplicationService.EventSyncStatus eventSyncStatus, WeakReference<View> weakView, RenderValues mappingValues) {
        final Replication.ReplicationStatus status = eventSyncStatus.getReplicationStatus();

        // Once the row view has been collected, the listener is unregistered and nothing is drawn.
        if (weakView.get() == null) {
            // remove listener;
            mSmgr.getReplicatorsStatus().removeListener(REPLICATORS_LISTENER_ID);
            return;
        }

        View view = weakView.get();

        // replication active, replication idle or stopped, offline
        Map<String, Object> render = getNavDoc().getRenderMappings();
        String title = null;
        String imgUrl = null;
        final String rotate;

        // ACTIVE uses the `syncing_*` mappings, IDLE or STOPPED the `synced_*` mappings, and
        // OFFLINE the `error_*` mappings; any other status returns without touching the view.
        if (status == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
            title = MustacheHelper.execute((String) render.get("syncing_title"), mappingValues);
            imgUrl = MustacheHelper.execute((String) render.get("syncing_img"), mappingValues);
            rotate = MustacheHelper.execute((String) render.get("syncing_img_rotating"), mappingValues);
        } else if (status == Replication.ReplicationStatus.REPLICATION_IDLE ||
                status == Replication.ReplicationStatus.REPLICATION_STOPPED) {
            title = MustacheHelper.execute((String)render.get("synced_title"), mappingValues);
            imgUrl = MustacheHelper.execute((String)render.get("synced_img"), mappingValues);
            rotate = MustacheHelper.execute((String)render.get("synced_img_rotating"), mappingValues);
        } else if (status == Replication.ReplicationStatus.REPLICATION_OFFLINE) {
            title = MustacheHelper.execute((String)render.get("error_title"), mappingValues);
            imgUrl = MustacheHelper.execute((String)render.get("error_img"), mappingValues);
            rotate = MustacheHelper.execute((String)render.get("error_img_rotating"), mappingValues);
        } else {
            return;
        }

        // Set title
        TextView titleView = (TextView) view.findViewById(R.id.title);
        // An empty rendered title hides the view but keeps its layout space.
        if (titleView != null) {
            if (!Strings.isNullOrEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }
        }

        // Set image
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (imageView != null) {
            // Only completion is handled here. The rotate flag, assigned on every branch that
            // reaches this point, is compared with `"true"` ignoring case to decide whether the
            // icon spins.
            ImageLoader.getInstance().displayImage(imgUrl, imageView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (rotate.equalsIgnoreCase("true")) {
                        // A full turn about the view's centre every second, repeated forever: 0.5 is
                        // the centre.
                        RotateAnimation anim = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // One full turn per 1000 ms, repeated indefinitely; the linear
                        // interpolator keeps the speed constant.
                        anim.setDuration(1000);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(Animation.INFINITE);
                        imageView.startAnimation(anim);
                    } else {
                        // Clears any spin left from an earlier syncing state.
                        imageView.setAnimation(null);
                    }
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }



    }
}
