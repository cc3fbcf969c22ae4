/*
 * Read-only JavaScript properties describing the app: build date and theme come from the
 * application instance, version from AppHelper, and type from a public static field that starts as
 * "pod" and can be reassigned.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.AppHelper;

import org.mozilla.javascript.annotations.JSGetter;

public class AsApp extends AsScriptableObject {

    private static final long serialVersionUID = -4195052178384986295L;

    public static String type = "pod";

    public AsApp() {
    }

    @JSGetter
    public String getBuildDate() {
        return mApp.getAppBuildDate();
    }

    @JSGetter
    public String getTheme() {
        return mApp.getAppBranding();
    }

    @JSGetter
    public String getType() {
        return type;
    }

    @JSGetter
    public String getVersion() {
        return AppHelper.getAppVersion();
    }

}
