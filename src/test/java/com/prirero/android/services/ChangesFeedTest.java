/*
 * Writes new revisions into the active event's device database and checks that each change reaches
 * the running app: the status bar colour, the translations, the settings, the config, the script
 * sources, and a reload broadcast for a deleted document. It also calls Themer directly with small
 * JSON rules and checks how MustacheHelper handles a translation key. The change helper copies the
 * document's properties, and the named section if there is one, sets one key, and saves the result
 * as a new revision. The json helper lets rules be written with single quotes.
 */
package com.prirero.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appscripts.context.AsSettings;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.RenderValues;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChangesFeedTest extends AppTestCase {

    @Test
    public void changedThemeI18nConfigAndSettingsTakeEffect() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // The underlying database is used directly, so documents can be read and saved as plain
        // Couchbase Lite revisions.
        Database db = event.getDeviceDatabase().getDatabase();

        // Each call saves one revision. For example, the first call copies the theme document,
        // copies its "default" section, sets background_color to "#123456" in that copy, and saves
        // the whole document.
        change(db, "theme", "default", "background_color", "#123456");
        change(db, "theme", "default", "navigation_bar", Collections.singletonMap("background_color", "orange"));
        change(db, "i18n", "en", "agenda.title", "Sessions");
        change(db, "settings", null, "support_email", "desk@example.org");
        change(db, "config", null, "requery_ds_interval", 120);
        change(db, "appscripts", "ds", "sessions", "function(ctx, params, done) { done(null, []); }");
        // One idle() after all six writes lets the app handle them before any of the checks below.
        idle();

        // 0xFF123456 is #123456 with full alpha, so the theme's colour reached the window's status
        // bar.
        assertEquals(0xFF123456, mActivity.getWindow().getStatusBarColor());
        assertEquals("Sessions", TrHelper.getInstance().find("agenda.title"));
        assertEquals("desk@example.org", AsSettings.getProperty("support_email"));
        assertEquals(120, event.getConfigDoc().getRequeryDsInterval());
        assertEquals("function(ctx, params, done) { done(null, []); }", AppScripts.getInstance().getJsSourceCode("ds/sessions"));

        // a deleted session (no properties in its new revision) is still told by its id
        AtomicBoolean told = new AtomicBoolean();
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.set(true);
            }
        }, new AppReloadFilter("s_data"));
        // Deleting the document produces a revision with no properties, and the broadcast must
        // still fire for its id.
        db.getDocument("s_data").delete();
        idle();
        assertTrue(told.get());

        // theme rules: two selector blocks that both match add up; a colour or margin that
        // doesn't parse leaves the view as it was
        TextView label = new TextView(mActivity);
        // One rule is keyed _android and the other _phone. The check covers the colour from the
        // _android block.
        Themer.themeTextView("label", label, json("{'label': {'_android': {'font_color': '#00FF00'}, '_phone': {'font_size': '20'}}}"));
        assertEquals(0xFF00FF00, label.getCurrentTextColor());
        Button button = new Button(mActivity);
        Themer.themeButton("button", button, json("{'button': {'background_color': 'orange'}}"));
        // The button's background is a RippleDrawable whose first layer is a GradientDrawable. Its
        // colour staying transparent means the value "orange" was not applied.
        assertEquals(Color.TRANSPARENT, ((GradientDrawable) ((RippleDrawable) button.getBackground()).getDrawable(0)).getColor().getDefaultColor());
        TabLayout tabs = new TabLayout(mActivity);
        Themer.themeTabLayout("navigation_bar", tabs, json("{'navigation_bar': {'background_color': 'orange'}}"));
        // The tab bar keeps no background at all for the same value.
        assertNull(tabs.getBackground());
        View loading = new View(mActivity);
        loading.setLayoutParams(new ViewGroup.MarginLayoutParams(10, 10));
        // The margin params were created with a top margin of 0, and an empty margin_top leaves it
        // at 0. The 800 passed in does not change that here.
        Themer.themeViewTopMargin("loading_view", loading, json("{'loading_view': {'margin_top': ''}}"), 800);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) loading.getLayoutParams()).topMargin);

        // a translation key through a text that holds no translations falls back to the key
        RenderValues values = new RenderValues();
        values.put("session", Collections.singletonMap("title", "Keynote"));
        // The values hold a session title but no translations, so the block renders its own key
        // text unchanged.
        assertEquals("session.title.en", MustacheHelper.execute("{{#trdata}}session.title.en{{/trdata}}", values));
    }

    /**
     * Turns each single quote into a double quote, so a literal that contains an apostrophe would
     * break the JSON.
     */
    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    /** Saves a new revision of the doc with key set to value (in its section, if given). */
    private static void change(Database db, String id, String section, String key, Object value) throws Exception {
        Document doc = db.getDocument(id);
        // The properties are copied into a HashMap so they can be edited and saved as the next
        // revision.
        Map<String, Object> props = new HashMap<>(doc.getProperties());
        Map<String, Object> target = props;
        if (section != null) {
            // The section is copied and put back in place of the old one, so the nested map read
            // from the document is never edited. The section must exist, because copying a null
            // map throws.
            target = new HashMap<>((Map<String, Object>) props.get(section));
            props.put(section, target);
        }
        target.put(key, value);
        doc.putProperties(props);
    }
}
