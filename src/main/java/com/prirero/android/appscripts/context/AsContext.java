/*
 * Each getter builds its object once through AsObjectFactory, passing this context in, and caches
 * it in the matching public field, so later reads in the same run return the same instance.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.annotations.JSGetter;

/**
 * The `ctx` handed to every script run: ctx.event, ctx.device and ctx.app, created on first read.
 */
public class AsContext extends AsScriptableObject {

    private static final long serialVersionUID = 3470558128263716521L;

    public AsEvent event;

    public AsDevice device;

    public AsApp app;

    @JSGetter
    public AsEvent getEvent() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // A field left null, or set back to null from outside, makes the next read build a new
        // object; a value already assigned is returned unchanged.
        if (event == null) {
            event = AsObjectFactory.newObject(this, AsEvent.class);
        }
        return event;
    }

    @JSGetter
    public AsDevice getDevice() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Same lazy pattern as getEvent.
        if (device == null) {
            device = AsObjectFactory.newObject(this, AsDevice.class);
        }
        return device;
    }

    @JSGetter
    public AsApp getApp() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (app == null) {
            app = AsObjectFactory.newObject(this, AsApp.class);
        }
        return app;
    }
}
