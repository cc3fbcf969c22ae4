/*
 * Base task that posts a string map to a fixed endpoint with JSON and device headers, then returns
 * the raw response. Subclasses supply the endpoint and form data through the constructor.
 */
package com.prirero.android.tasks;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.helpers.DeviceHelper;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic task to send POST from an activation setup form activity
 */
public abstract class ActivationFormTask extends BackEndTask<Object, Void, Response> {

    protected String endpoint;
    protected Map<String, String> post;
    protected Map<String, String> headers = new HashMap<>();

    public ActivationFormTask(String endpoint, Map<String, String> post) {
        this.endpoint = endpoint;
        this.post = post;
        this.headers.put("Accept", "application/json");
        this.headers.put("Content-Type", "application/json");
        // Branding, language and device ID are sent as headers on every request rather than in the
        // body.
        this.headers.put("branding", PrireRoApplication.getInstance().getAppBranding());
        this.headers.put("language", DeviceHelper.getSystemDefaultLanguage());
        this.headers.put("deviceId", PrireRoApplication.getInstance().getDeviceUdid());
    }

    @Override
    protected Response doInBackground(Object... params) throws Exception {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(endpoint, headers);
        // The response goes back unchecked; callers must inspect its status and body themselves.
        return remoteUrlLoader.post(post);
    }

}
