/*
 * Recolours the top and bottom over-scroll glow of a ScrollView or an AbsListView. Each public
 * overload uses the platform setter from Android Q on. On older versions it falls back to the
 * private reflective helper, passing the class that declares the glow fields.
 */
package com.prirero.android.helpers;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import java.lang.reflect.Field;

/**
 * Recolours the over-scroll glow (Lollipop and later)
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EdgeGlowColorHelper {

    static void setEdgeGlowColor(ScrollView view, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setEdgeEffectColor(color);
        } else {
            setEdgeGlowColor(view, ScrollView.class, color);
        }
    }

    static void setEdgeGlowColor(AbsListView view, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setEdgeEffectColor(color);
        } else {
            setEdgeGlowColor(view, AbsListView.class, color);
        }
    }

    private static void setEdgeGlowColor(Object view, Class<?> cls, int color) {
        // Each field is looked up on the class passed in, not on view.getClass(), because
        // getDeclaredField does not search superclasses. A failed lookup, access or cast leaves
        // that edge unchanged, and the loop moves on to the next name.
        for (String name : new String[]{"mEdgeGlowTop", "mEdgeGlowBottom"}) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                EdgeEffect edge = (EdgeEffect) field.get(view);
                if (edge != null) {
                    edge.setColor(color);
                }
            } catch (Exception ignored) {
                // No such field on this OS version: the glow keeps its default colour
            }
        }
    }
}
