package com.prirero.android.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.Themer;

import java.util.Arrays;

/**
 * A theme document (the event's "theme" doc, or the theme bundled with the app). Its top-level
 * keys are "default" (directives of every screen), "row" (directives of every row), and blocks
 * named after a navtype ("list_nav"), a nav id ("nav_home"), a row type ("txtrow_nav") or any
 * other screen/row key ("instantiation_nav"). Fonts are named in "default" under
 * font_&lt;weight&gt;_file. Every directive node returned is merged fresh and never null.
 */
public class EventTheme {

    protected final JsonNode mTheme;
    protected final boolean mBundled;

    public EventTheme(JsonNode theme, boolean bundled) {
        // A null theme becomes a missing node, so every path lookup below yields missing nodes
        // instead of throwing.
        mTheme = theme != null ? theme : MissingNode.getInstance();
        mBundled = bundled;
    }

    /**
     * Whether this theme came with the app (its files are assets) rather than from the event DB.
     */
    public boolean isBundled() {
        return mBundled;
    }

    public JsonNode getDefault() {
        return mTheme.path("default");
    }

    /**
     * Default directives, then the navtype's block, then the nav id's block.
     */
    public JsonNode getNav(NavDocument navDoc) {
        if (navDoc == null) {
            return getDefault();
        }
        // A nav without _id merges only the default and navtype blocks.
        JsonNode byId = navDoc.getId() != null ? mTheme.path(navDoc.getId()) : MissingNode.getInstance();
        return Themer.mergeItems(Arrays.asList(getDefault(), mTheme.path(navDoc.getNavType().getNavString()), byId));
    }

    public JsonNode getNav(String navOrRowKey) {
        return Themer.mergeItems(Arrays.asList(getDefault(), mTheme.path(navOrRowKey)));
    }

    /**
     * Common row directives, then the row type's block, then the nav's own "row" block, then the
     * override (a nav document's "row_theme").
     */
    public JsonNode getRow(NavFragment.RowRenderType type, JsonNode navDirectives, JsonNode override) {
        // A null row type contributes a missing node instead of a lookup.
        JsonNode byType = type != null ? mTheme.path(type.toString()) : MissingNode.getInstance();
        JsonNode navRow = navDirectives != null ? navDirectives.path("row") : MissingNode.getInstance();
        // The override goes in unchanged. NavDocument.getRowThemeOverride supplies a missing node
        // rather than null.
        return Themer.mergeItems(Arrays.asList(mTheme.path("row"), byType, navRow, override));
    }

    /**
     * The font file named in the default directives for the weight, or null for the system font.
     */
    public String getFontFilePath(Themer.ThemeFontSelector fontSelector) {
        JsonNode file = getDefault().path(fontSelector.getFile());
        // A number, an object or an absent key all give null, so the system font is used.
        return file.isTextual() ? file.asText() : null;
    }
}
