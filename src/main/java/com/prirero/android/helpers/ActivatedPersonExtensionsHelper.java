/*
 * Keeps a static list of broadcast receivers. For each key and data source, the update method
 * loads the source once right away. When the source has reload triggers, it also registers a local
 * receiver that reloads the source on each matching app reload. Each load stores the rows in both
 * the template values and the script context, then broadcasts "activatedperson_updated". Both
 * public methods lock on the class and share mListeners. The update method never removes old
 * receivers, so clearListeners must run before a new set is registered.
 */
package com.prirero.android.helpers;

import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.AppReloadIntent;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appscripts.context.AsActPax;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes the activated person's extensions: the rows of each extension's data source go under
 * "_ext.<key>" of the person, for templates and scripts, and are loaded again when the data
 * source's reload triggers fire.
 */
public class ActivatedPersonExtensionsHelper {
    /**
     * Every receiver registered by the update method, kept so clearListeners can unregister them.
     */
    protected static final List<BroadcastReceiver> mListeners = new ArrayList<>();

    public static synchronized void clearListeners() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        for (BroadcastReceiver listener : mListeners) {
            broadcastManager.unregisterReceiver(listener);
        }
        // Emptied after unregistering, so a later clear does not repeat the same receivers.
        mListeners.clear();
    }

    public static synchronized void updateActivatedPersonExtensionsAndRegisterListeners(Map<String, DataSource> dsValues) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        for (Map.Entry<String, DataSource> entry : dsValues.entrySet()) {
            final String key = entry.getKey();
            final DataSource dataSource = entry.getValue();
            // The first load happens for every entry, whether or not it has triggers.
            loadExtension(key, dataSource);
            if (dataSource.getReloadTriggers() != null) {
                BroadcastReceiver listener = new BaseAppReloadReceiver() {
                    @Override
                    protected void onAppReload(HashMap<String, Object> changedDoc) {
                        // The changed doc is ignored; the whole source is loaded again under the
                        // same key.
                        loadExtension(key, dataSource);
                    }
                };
                broadcastManager.registerReceiver(listener, new AppReloadFilter(dataSource.getReloadTriggers()));
                mListeners.add(listener);
            }
        }
    }

    protected static void loadExtension(final String key, DataSource dataSource) {
        SourceLoader.forDataSource(dataSource, key).loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                // The same rows go to templates and scripts under the same key before listeners
                // hear the person changed.
                RenderValues.addActivatedPersonExtensionMapping(key, sourceItems);
                AsActPax.addActivatedPersonExtensionProperty(key, sourceItems);
                LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
                        .sendBroadcast(new AppReloadIntent("activatedperson_updated"));
            }
        });
    }
}
