/*
 * Gives scripts UI actions: sharing text or a cached file through the system send intent,
 * dispatching navigation URLs, and opening alert dialogs. The share methods start their activity
 * straight away on the calling thread. dispatchURL builds its URL from a string or an object on a
 * worker thread and hands it to the navigation runner. alert returns a dialog object that the
 * script can keep using.
 */
package com.prirero.android.appscripts.context;

import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.context.ui.AsAlertDialog;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;

public class AsUi extends AsScriptableObject {
    private static final long serialVersionUID = 9153048783583437987L;

    private static final String TAG = AsUi.class.getSimpleName();

    @JSFunction
    public void shareText(String textToShare, NativeObject extra) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        sendIntent.setType("text/plain");
        // The flag lets the app object start the activity even though it is not an activity
        // itself.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApp.startActivity(sendIntent);
    }

    @JSFunction
    public void shareBinary(String uriToShare, NativeObject extra) throws IOException {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        File cachedFile = UrlCacher.getCachedFile(uriToShare);
        Uri cachedFileUri = Uri.fromFile(cachedFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, cachedFileUri);
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApp.startActivity(shareIntent);
    }

    @JSFunction
    public void dispatchURL(final Object action) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                if (action instanceof String) {
                    String functionString = CouchTyper.toString(action);
                    NavEventsUtils.runAction(functionString, new RenderValues());
                } else {
                    Map<String, Object> map = CouchTyper.toMap(action);
                    String functionUrl;

                    if (map.get("scheme") != null) {
                        functionUrl = CouchTyper.toString(map.get("scheme")) + "://";
                    } else {
                        functionUrl = "prirero://";
                    }

                    functionUrl += CouchTyper.toString(map.get("method"));

                    Map<String, Object> paramsMap = CouchTyper.toNullableMap(map.get("params"));
                    if (paramsMap != null) {
                        functionUrl += "?";
                        // Params for prirero URLs are appended as a JSON string, while other
                        // schemes get an encoded query string. On a JSON error the URL ends with a
                        // bare "?".
                        if (functionUrl.startsWith("prirero")) {
                            try {
                                functionUrl += ObjectMapperFactory.getObjectMapper().writeValueAsString(paramsMap);
                            } catch (JsonProcessingException e) {
                                PrireRoLog.e(AsUi.TAG, "Impossible to parse params: " + paramsMap, e);
                            }
                        } else {
                            functionUrl += AsUi.this.buildQueryParams(paramsMap);
                        }
                    }
                    NavEventsUtils.runAction(functionUrl, new RenderValues());
                }
            }
        };
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }

    @JSFunction
    public AsAlertDialog alert(NativeObject dialogData)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // The dialog is built through the object factory from this object and filled from the
        // script's data before it is returned, so the script receives a ready dialog.
        AsAlertDialog asDialog = AsObjectFactory.newObject(this, AsAlertDialog.class);
        asDialog.initializeDialog(dialogData);
        return asDialog;
    }
}
