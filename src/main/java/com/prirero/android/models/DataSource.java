/*
 * Holds the "ds" section of a nav document as Jackson reads it: where the screen's rows come from,
 * plus the options of the camera, QR code and webview sources. Getter auto-detection is off, so
 * only the @JsonProperty fields map to JSON and the accessors add no properties. withParams builds
 * a variant that has other parameters. Equality and hashing look only at the script, its
 * parameters and the inline source.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.utils.ReloadTriggers;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "ds" section: where rows come from (an app script at "script" run with "params", or an inline
 * "source" list) plus the per-screen source options of camera and scan navs.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class DataSource implements Serializable {
    private static final long serialVersionUID = -4807513575367838011L;

    @JsonProperty("script") protected String jsPath;
    @JsonProperty("params") protected Map<String, Object> params;
    @JsonProperty("source") protected Object source;
    @JsonProperty("reload_triggers") protected ReloadTriggers reloadTriggers;
    /**
     * Starts empty, so getLibrary still returns a map when the section has no "library" key.
     */
    @JsonProperty("library") protected Map<String, Object> library = new LinkedHashMap<>();
    @JsonProperty("camera") protected Map<String, Object> camera;
    /**
     * Stays "camera" when the JSON has no "default" key.
     */
    @JsonProperty("default") protected String defaultSource = "camera";
    @JsonProperty("qrcode") protected Map<String, Object> qrCode;
    @JsonProperty("webview") protected Map<String, Object> webview;

    public DataSource() {
    }

    /**
     * A copy with other script parameters.
     */
    public DataSource withParams(Map<String, Object> params) {
        // Every field except params is assigned by reference, so the copy shares the maps, the
        // triggers and the inline source with this instance; changing one of those maps changes
        // both.
        DataSource copy = new DataSource();
        copy.jsPath = jsPath;
        copy.params = params;
        copy.source = source;
        copy.reloadTriggers = reloadTriggers;
        copy.library = library;
        copy.camera = camera;
        copy.defaultSource = defaultSource;
        copy.qrCode = qrCode;
        copy.webview = webview;
        return copy;
    }

    public String getJsPath() {
        return jsPath;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getSource() {
        return source;
    }

    public ReloadTriggers getReloadTriggers() {
        return reloadTriggers;
    }

    public Map<String, Object> getLibrary() {
        return library;
    }

    public Map<String, Object> getCamera() {
        return camera;
    }

    public String getDefault() {
        return defaultSource;
    }

    public boolean hasQRCode() {
        return qrCode != null;
    }

    /**
     * Call hasQRCode first, because a null qrCode throws NullPointerException here; a missing key
     * gives null, and a non-string value throws ClassCastException.
     */
    public String getQRMapping(String key) {
        return (String) qrCode.get(key);
    }

    public boolean hasWebview() {
        return webview != null;
    }

    /**
     * The webview getters below have the same hasWebview precondition and the same null and cast
     * behaviour for their keys.
     */
    public String getWebviewSource() {
        return (String) webview.get("source");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getWebviewHeaders() {
        return (Map<String, Object>) webview.get("headers");
    }

    public String getWebviewHeightTablet() {
        return (String) webview.get("height_tablet");
    }

    public String getWebviewHeightPhone() {
        return (String) webview.get("height_phone");
    }

    public String getWebviewHeight() {
        return (String) webview.get("height");
    }

    public String getWebviewPosition() {
        return (String) webview.get("position");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof DataSource)) {
            return false;
        } else {
            DataSource that = (DataSource) obj;
            // Only these three fields count, so two sources that differ only in camera, webview or
            // default are equal; hashCode uses the same three fields to stay consistent.
            return Objects.equal(jsPath, that.jsPath) && Objects.equal(params, that.params)
                    && Objects.equal(source, that.source);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jsPath, params, source);
    }

    @Override
    public String toString() {
        // A null script or null params are left out of the text.
        return MoreObjects.toStringHelper(this)
                .add("script", jsPath)
                .add("params", params)
                .omitNullValues()
                .toString();
    }
}
