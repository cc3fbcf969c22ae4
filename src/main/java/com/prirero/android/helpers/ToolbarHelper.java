/*
 * Builds one button per toolbar entry into the container, each taking an equal share of the width.
 * Each button's click runs that entry's nav events through the fragment, with the same render
 * values used to build it. Buttons are styled from the nav's theme directives.
 */
package com.prirero.android.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import java.util.List;
import java.util.Map;

/**
 * Fills a nav screen's bottom toolbar. The nav document's "toolbar" is a list of buttons (or an
 * object holding it under "buttons"), each {"title": template, "icon": theme image, "events":
 * [nav events run on click]}. Buttons are themed from the nav's "tool_bar" block, key "button".
 */
public class ToolbarHelper {

    public static void setupToolbar(NavDocument navDoc, final RenderValues values, ViewGroup buttonContainer,
                                    final CoreFragment fragment) {
        Object spec = navDoc.getToolbar();
        // The spec may be the button list itself or a map wrapping it; a map without "buttons"
        // leaves spec null.
        if (spec instanceof Map) {
            spec = ((Map<?, ?>) spec).get("buttons");
        }
        // Jackson's path returns a missing node rather than null, so a nav with no "tool_bar"
        // block still yields a usable directives value.
        JsonNode directives = ThemeHelper.getInstance().getEventTheme().getNav(navDoc).path("tool_bar");
        for (Object item : CouchTyper.toList(spec)) {
            Map<String, Object> button = CouchTyper.toMap(item);
            // Events are converted once per button and captured by the click listener.
            // convertValue throws IllegalArgumentException on a malformed list, which stops the
            // loop with the earlier buttons already added.
            final List<NavEvent> events = ObjectMapperFactory.getObjectMapper()
                    .convertValue(button.get("events"), new TypeReference<List<NavEvent>>() {});
            String icon = CouchTyper.toString(button.get("icon"));
            View view;
            // A non-empty icon wins: the entry gets an image button and its title is ignored.
            if (!icon.isEmpty()) {
                ImageButton imageButton = new ImageButton(buttonContainer.getContext());
                Themer.themeImageButton("button", imageButton, directives);
                ThemeHelper.getInstance().setBackgroundImage(icon, imageButton);
                view = imageButton;
            } else {
                Button textButton = new Button(buttonContainer.getContext());
                // The title template is rendered once, at setup, so later changes to values do not
                // update the label.
                textButton.setText(MustacheHelper.execute(CouchTyper.toString(button.get("title")), values));
                Themer.themeButton("button", textButton, directives);
                view = textButton;
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.executeEvents(events, NavEvent.NavEventType.Click, values);
                }
            });
            // Width 0 with weight 1 splits the row evenly; with three entries, each button gets a
            // third.
            buttonContainer.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }
}
