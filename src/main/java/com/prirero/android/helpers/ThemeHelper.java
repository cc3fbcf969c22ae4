/*
 * Holds two themes and turns their colour, image and font strings into view styling. The container
 * theme comes from the app's theme.json asset; the event theme comes from the active event's
 * "theme" document. getEventTheme picks the theme in effect, and usesEventTheme compares it with
 * the container theme to decide where images are read from. Colour methods parse strings with
 * parseColor and do nothing on null or unparsable input, so a missing value leaves the view's
 * current look. Theme fields are guarded by the instance lock, and fonts are cached in a
 * concurrent map.
 */
package com.prirero.android.helpers;

import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owns the bundled (container) theme and the active event's theme, and applies colours, images
 * and fonts to views. Container theme images are app assets, event theme images are attachments
 * of the event's "theme" document.
 */
public class ThemeHelper {
    protected static final String TAG = ThemeHelper.class.getSimpleName();
    protected static final String BUNDLED_THEME_FILE = "theme.json";
    protected static final String THEME_DOC_ID = "theme";
    /**
     * State sets for drawables and colour lists, in the order pressed, selected, then the empty
     * set that matches any state. The empty set must stay last, or it would shadow the other two.
     */
    protected static final int[][] SELECTED_STATES = {
            {android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}};
    /**
     * Created eagerly with the class, which is also when mApp is read.
     */
    private static final ThemeHelper sInstance = new ThemeHelper();

    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Keyed by font path or asset name, so each typeface is created once. A failed load is not
     * cached and is tried again on the next call.
     */
    protected final Map<String, Typeface> mFonts = new ConcurrentHashMap<>();
    protected EventTheme mContainerTheme;
    protected EventTheme mEventTheme;
    // The event mEventTheme was loaded for
    protected PrireRoEvent mEventThemeOwner;

    public static ThemeHelper getInstance() {
        return sInstance;
    }

    //---------------------------------------------------------------------------------------
    // Themes
    //---------------------------------------------------------------------------------------

    public synchronized void loadBundledTheme() {
        JsonNode theme;
        try {
            InputStream in = mApp.getAssets().open(BUNDLED_THEME_FILE);
            try {
                theme = ObjectMapperFactory.getObjectMapper().readTree(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            PrireRoLog.e(TAG, "Unable to read the bundled theme", e);
            // An unreadable or absent asset gives an empty JSON object, so a container theme is
            // still built and later calls don't retry the read.
            theme = ObjectMapperFactory.getObjectMapper().createObjectNode();
        }
        mContainerTheme = new EventTheme(theme, true);
    }

    public synchronized EventTheme getContainerTheme() {
        // Loaded lazily on first use, so callers need not call loadBundledTheme first.
        if (mContainerTheme == null) {
            loadBundledTheme();
        }
        return mContainerTheme;
    }

    public synchronized void loadEventTheme(EventTheme theme) {
        mEventTheme = theme;
        // Records the active event as owner, so getEventTheme returns this theme without reading
        // the document again until the active event changes.
        mEventThemeOwner = mApp.getActiveEvent();
    }

    /**
     * The active event's theme, read from its "theme" document the first time; the container
     * theme while there is no event or its theme is not there yet
     */
    public synchronized EventTheme getEventTheme() {
        PrireRoEvent event = mApp.getActiveEvent();
        // A read happens only when the active event differs, by equals, from the recorded owner
        // and its device database exists. Because the owner is recorded even when the read fails,
        // the document is not read again until loadEventTheme supplies a theme or the event
        // changes.
        if (event != null && !event.equals(mEventThemeOwner) && event.getDeviceDatabase() != null) {
            // Cleared first, so a failed read cannot leave the previous event's theme in place.
            mEventTheme = null;
            mEventThemeOwner = event;
            try {
                Map<?, ?> doc = event.getDeviceDatabase().get(Map.class, THEME_DOC_ID);
                mEventTheme = new EventTheme(ObjectMapperFactory.getObjectMapper().convertValue(doc, JsonNode.class), false);
            } catch (Exception e) {
                // Not replicated yet: the changes feed loads it when it arrives
                PrireRoLog.w(TAG, "No theme for the event yet", e);
            }
        }
        // The event theme is returned only when it belongs to the currently active event. With no
        // event, a different owner (for example, when the event had no database) or no loaded
        // theme, the container theme is used.
        return event != null && event.equals(mEventThemeOwner) && mEventTheme != null ? mEventTheme : getContainerTheme();
    }

    //---------------------------------------------------------------------------------------
    // Colours
    //---------------------------------------------------------------------------------------

    /**
     * "#rgb", "#rrggbb", "#aarrggbb" or a colour name; null when empty or unparsable
     */
    public Integer parseColor(String color) {
        if (Strings.isNullOrEmpty(color)) {
            return null;
        }
        String c = color.trim();
        // Expands the short form, for example "#f80" becomes "#ff8800", because Color.parseColor
        // accepts only six or eight hex digits.
        if (c.length() == 4 && c.startsWith("#")) {
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        }
        try {
            // Color.parseColor also accepts its named colours, such as "red". Anything else throws
            // here and becomes null.
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int parseColor(String color, int defaultColor) {
        Integer result = parseColor(color);
        return result != null ? result : defaultColor;
    }

    /**
     * Pressed and selected states use the selected colour, and every other state uses the normal
     * one. With no selected colour, all states share the normal colour.
     */
    protected ColorStateList createColorStateList(int normal, Integer selected) {
        int s = selected != null ? selected : normal;
        return new ColorStateList(SELECTED_STATES, new int[]{s, s, normal});
    }

    public void setColor(GradientDrawable drawable, String color) {
        Integer c = parseColor(color);
        if (c != null) {
            drawable.setColor(c);
        }
    }

    public void setColor(GradientDrawable drawable, String color, String selectedColor) {
        Integer c = parseColor(color);
        if (c != null) {
            drawable.setColor(createColorStateList(c, parseColor(selectedColor)));
        }
    }

    public void setBorderColor(GradientDrawable drawable, String color) {
        // The default stroke width is DeviceHelper.toDensity(1), truncated to whole pixels.
        setBorderColor(drawable, color, (int) DeviceHelper.toDensity(1));
    }

    public void setBorderColor(GradientDrawable drawable, String color, int width) {
        Integer c = parseColor(color);
        if (c != null) {
            drawable.setStroke(width, c);
        }
    }

    public void setBackground(Drawable drawable, View view) {
        view.setBackground(drawable);
    }

    public void setBackgroundColor(String color, View view) {
        setBackgroundColor(color, null, view);
    }

    public void setBackgroundColor(String color, String selectedColor, View view) {
        Integer c = parseColor(color);
        if (c == null) {
            return;
        }
        Integer s = parseColor(selectedColor);
        // Without a valid selected colour, a plain ColorDrawable is used; otherwise a state list
        // switches on pressed or selected. An invalid normal colour leaves the background
        // untouched, even when the selected colour is valid.
        view.setBackground(s == null ? new ColorDrawable(c) : createStateList(new ColorDrawable(c), new ColorDrawable(s)));
    }

    public void setColorFilter(ImageView view, String color) {
        Integer c = parseColor(color);
        if (c != null) {
            // SRC_ATOP paints the colour only over the image's opaque pixels, so the icon keeps
            // its shape.
            view.setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setColorFilter(Drawable drawable, String color) {
        Integer c = parseColor(color);
        if (c != null) {
            drawable.setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
        }
    }

    protected StateListDrawable createStateList(Drawable normal, Drawable selected) {
        StateListDrawable result = new StateListDrawable();
        result.addState(SELECTED_STATES[0], selected);
        result.addState(SELECTED_STATES[1], selected);
        result.addState(SELECTED_STATES[2], normal);
        return result;
    }

    /**
     * Background with a border, the selected colour when pressed or selected
     */
    public Drawable createColoredDrawable(String color, String selectedColor, String borderColor, int borderWidth) {
        GradientDrawable normal = new GradientDrawable();
        setColor(normal, color);
        setBorderColor(normal, borderColor, borderWidth);
        GradientDrawable selected = new GradientDrawable();
        // An empty selected colour falls back to the normal one, so pressing changes nothing
        // visible. Both states get the same border.
        setColor(selected, Strings.isNullOrEmpty(selectedColor) ? color : selectedColor);
        setBorderColor(selected, borderColor, borderWidth);
        return createStateList(normal, selected);
    }

    /**
     * Rounded background, the selected colour when pressed or selected
     */
    public Drawable createColoredDrawable(String color, String selectedColor, int cornerRadius) {
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(cornerRadius);
        setColor(normal, color);
        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadius(cornerRadius);
        setColor(selected, Strings.isNullOrEmpty(selectedColor) ? color : selectedColor);
        return createStateList(normal, selected);
    }

    //---------------------------------------------------------------------------------------
    // Images
    //---------------------------------------------------------------------------------------

    /**
     * A theme image: the event theme's attachment when an event theme is in use, else (or when
     * the attachment is missing) the app asset of that name. Null when neither exists.
     */
    protected Drawable loadImage(String name, boolean fromEvent) {
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }
        InputStream in = null;
        PrireRoEvent event = mApp.getActiveEvent();
        // The event's attachment is tried only for an event theme. Any failure there falls back to
        // the app asset of the same name.
        if (fromEvent && event != null && event.getDeviceDatabase() != null) {
            try {
                in = event.getDeviceDatabase().getAttachment(THEME_DOC_ID, name);
            } catch (IOException | RuntimeException e) {
                in = null;
            }
        }
        try {
            if (in == null) {
                in = mApp.getAssets().open(name);
            }
            return new BitmapDrawable(mApp.getResources(), BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            PrireRoLog.w(TAG, "Theme image not found: " + name);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    protected boolean usesEventTheme() {
        // This is an identity comparison: getEventTheme returns the container theme object itself
        // whenever no event theme applies.
        return getEventTheme() != getContainerTheme();
    }

    public void setBackgroundImage(String image, String selectedImage, View view) {
        // Decided once, so the normal and selected images come from the same source.
        boolean fromEvent = usesEventTheme();
        Drawable normal = loadImage(image, fromEvent);
        if (normal == null) {
            return;
        }
        // A missing selected image leaves the plain normal image. A missing normal image leaves
        // the background untouched.
        Drawable selected = loadImage(selectedImage, fromEvent);
        view.setBackground(selected == null ? normal : createStateList(normal, selected));
    }

    public void setBackgroundImage(String image, ImageView view) {
        setBackgroundImage(image, view, getEventTheme());
    }

    /**
     * Sets the image, then runs onDone (on the calling, UI, thread)
     */
    public void setBackgroundImage(String image, ImageView view, Runnable onDone) {
        setBackgroundImage(image, view);
        // onDone runs right after, synchronously, whether or not an image was found.
        onDone.run();
    }

    public void setBackgroundImage(String image, ImageView view, EventTheme theme) {
        // The given theme decides the source: any theme other than the container theme reads event
        // attachments first.
        Drawable drawable = loadImage(image, theme != getContainerTheme());
        if (drawable != null) {
            view.setImageDrawable(drawable);
        }
    }

    public void setBackgroundImageFromAsset(String asset, ImageView view) {
        // With false, loadImage never tries the event attachment and reads only the app asset.
        Drawable drawable = loadImage(asset, false);
        if (drawable != null) {
            view.setImageDrawable(drawable);
        }
    }

    public void setActionBarIconImage(String image, ActionBar actionBar) {
        Drawable drawable = loadImage(image, usesEventTheme());
        if (drawable != null) {
            actionBar.setLogo(drawable);
        }
    }

    //---------------------------------------------------------------------------------------
    // Text
    //---------------------------------------------------------------------------------------

    public void setTextColor(String color, String selectedColor, TextView view) {
        Integer c = parseColor(color);
        if (c != null) {
            view.setTextColor(createColorStateList(c, parseColor(selectedColor)));
        }
    }

    public void setTextSize(Float size, TextView view) {
        if (size != null) {
            // TextView.setTextSize takes scaled pixels by default. A null size keeps the current
            // size.
            view.setTextSize(size);
        }
    }

    /**
     * The font file (a path, or an app asset) in the given style; the system font when there is
     * no file or it can't be read
     */
    public void setFont(String fontFile, int style, TextView view) {
        Typeface typeface = null;
        if (!Strings.isNullOrEmpty(fontFile)) {
            typeface = mFonts.get(fontFile);
            if (typeface == null) {
                try {
                    // An existing file path is loaded from disk, and any other name is looked up
                    // in the app assets. Both Typeface factories throw a RuntimeException when the
                    // font cannot be read.
                    typeface = new File(fontFile).exists() ? Typeface.createFromFile(fontFile)
                            : Typeface.createFromAsset(mApp.getAssets(), fontFile);
                    mFonts.put(fontFile, typeface);
                } catch (RuntimeException e) {
                    PrireRoLog.w(TAG, "Unable to load font " + fontFile);
                }
            }
        }
        if (typeface != null) {
            view.setTypeface(typeface, style);
        } else {
            // With no usable font, the default typeface in that style replaces whatever typeface
            // the view had.
            view.setTypeface(Typeface.defaultFromStyle(style));
        }
    }

    /**
     * Shadow in the colour, offset "x,y" in dp (e.g. "1,2" or "{1, 2}")
     */
    public void setTextShadow(String color, String offset, TextView view) {
        Integer c = parseColor(color);
        if (c == null) {
            return;
        }
        float[] xy = new float[2];
        // Takes the first two numbers found and ignores other characters. "{1, 2}" gives 1 and 2,
        // "3" gives x 3 and y 0, and no numbers give 0,0. Each number is converted with
        // DeviceHelper.toDensity.
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(Strings.nullToEmpty(offset));
        for (int i = 0; i < 2 && m.find(); i++) {
            xy[i] = DeviceHelper.toDensity(Float.parseFloat(m.group()));
        }
        // The shadow's blur radius is fixed at 1.
        view.setShadowLayer(1, xy[0], xy[1], c);
    }
}
