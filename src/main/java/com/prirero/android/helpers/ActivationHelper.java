package com.prirero.android.helpers;

import com.prirero.android.PrireRoApplication;

/**
 * Texts of the activation screens, which are shown before any event exists
 */
public class ActivationHelper {

    /**
     * The bundled translation for this app's branding ("<branding>.<key>"), else the plain bundled
     * one; a text that is not a key comes back unchanged
     */
    public static String translateBranding(String keyOrText) {
        TrHelper trHelper = TrHelper.getInstance();
        String brandedKey = PrireRoApplication.getInstance().getAppBranding() + "." + keyOrText;
        String branded = trHelper.findBundled(brandedKey);
        // findBundled gives back the key itself when it has no text for it, so an unchanged
        // branded key means there is no branded translation.
        return !branded.equals(brandedKey) ? branded : trHelper.findBundled(keyOrText);
    }
}
