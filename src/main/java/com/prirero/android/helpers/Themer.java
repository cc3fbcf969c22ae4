/*
 * Applies a JSON theme to Android views through static calls. Each themer picks the sub-block
 * named by its key, or the whole tree when that key is absent. It then resolves environment
 * selector keys such as "_tablet" or "_landscape" by merging the blocks that match into their
 * parent. Next it renders each string value through MustacheHelper with a RenderValues and passes
 * the result to ThemeHelper or to the view. The bar and toolbar themers store their parsed
 * background colour in the shared colorPrimary, which the scroll and list themers later read for
 * the edge glow, so theming bars first changes how lists look.
 */
package com.prirero.android.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.enums.TextGravity;
import com.prirero.android.models.enums.VerticalGravity;
import com.prirero.android.ui.drawable.CheckMark;
import com.prirero.android.ui.drawable.CheckMarkRight;
import com.prirero.android.ui.drawable.Expander;
import com.prirero.android.ui.drawable.RightArrow;
import com.prirero.android.ui.elements.gif.ScaleMode;
import com.prirero.android.ui.views.MaterialProgressBarDeterminate;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility to style individual views directly
 */
public class Themer {
	protected final static ThemeHelper mHelper = ThemeHelper.getInstance();
	protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();
	protected final static String TAG = Themer.class.getSimpleName();
	/**
	 * Last background colour parsed by themeActionBar, themeTabLayout or themeToolbar. Each of
	 * those calls overwrites it, even with null when parsing fails. It stays null until one of
	 * them has run.
	 */
	protected static Integer colorPrimary;

	//---------------------------------------------------------------------------------------
	// Load & merge JSONs
	//---------------------------------------------------------------------------------------

	public static JsonNode merge(JsonNode node, JsonNode src) {
		// Deep-merges src over node and returns the merged tree. Containers are deep-copied before
		// they change, so neither input tree is modified. A null or missing node returns src
		// itself, not a copy.
		if (src == null || src.isMissingNode() || src.isNull()) { // check right args
			return node;
		}
		if (node == null || node.isMissingNode()) { // and left args
			return src;
		}
		// Two arrays are concatenated, node's elements first: [1,2] merged with [3] gives [1,2,3].
		if (node.isArray() && src.isArray()) {
			node = ((ArrayNode) node).deepCopy().addAll((ArrayNode)src);
		} else if (node.isObject() && src.isObject()) {
			// Two objects: start from a copy of node and lay each src field over it. Fields found
			// only in node are kept.
			ObjectNode copy = ((ObjectNode) node).deepCopy();

			Iterator<String> fNames = src.fieldNames();
			while (fNames.hasNext()) {
				String fName = fNames.next();
				JsonNode srcV = src.path(fName);
				JsonNode copyV = copy.path(fName);
				// Nested objects on both sides merge recursively, so {"a":{"x":1}} with
				// {"a":{"y":2}} gives {"a":{"x":1,"y":2}}.
				if (copyV.isObject() && srcV.isObject()) {
					try {
						JsonNode child = merge(((ObjectNode) copyV).deepCopy(), srcV);
						copy.put(fName, child);
					} catch (Exception e) {
						// When the recursive merge throws, the field keeps node's value and the
						// loop moves on to the next field.
						PrireRoLog.w(TAG, "Unable to merge json map");
					}
				} else if (copyV.isArray() && srcV.isArray()) {
					// This reuses the node variable as scratch space. That is harmless only
					// because node is overwritten with copy after the loop.
					node = ((ArrayNode) copyV).deepCopy().addAll((ArrayNode)srcV);
					copy.put(fName, node);
				} else if (!((copyV.isArray() && !srcV.isArray()) || (copyV.isObject() && !srcV.isObject()))) {
					// Any other pair takes the src value, including fields that exist only in src.
					// The exception is a field where node holds an array or object and src holds
					// something else; there node's container is kept. So {"a":{"x":1}} with
					// {"a":"red"} keeps the object, while {"a":"red"} with {"a":{"x":1}} takes the
					// object.
					copy.put(fName, srcV);
				}
			}
			node = copy;
		}

		// When node and src differ in kind, for example an object against an array or any scalar
		// node, neither branch runs and node comes back unchanged, ignoring src.
		return node;
	}

	public static JsonNode mergeItems(List<JsonNode> items) {
		// Starting from MissingNode makes the first item the base, because merge returns src when
		// the left side is missing. Each later item is layered over it. An empty list yields
		// MissingNode.
		JsonNode result = MissingNode.getInstance();
		for (JsonNode item : items) {
			result = merge(result, item);
		}

		return result;
	}

	//---------------------------------------------------------------------------------------
	// Selectors
	//---------------------------------------------------------------------------------------

	/**
	 * Selectors are top level keys which may intersect values in lower levels.
	 * They must be applied before anything else in theme for these items.
	 * And they are applied repeatedly until no more selector matches for each theme fragment
	 */
	protected static JsonNode applySelectors(JsonNode node) {
		Boolean wasSelectorApplied = true;
		JsonNode result = node;

		// Repeats the passes because a matched block can itself contain selector keys. For
		// example, {"_tablet":{"_landscape":{...}}} needs a second pass once the tablet block is
		// merged in. A pass that matches nothing returns false and ends the loop, but it still
		// drops the selector keys it removed.
		while (wasSelectorApplied) {
			Pair<JsonNode, Boolean> selected = applyTopSelectors(result);
			result = selected.first;
			wasSelectorApplied = selected.second;
		}

		return result;
	}

	private static Pair<JsonNode, Boolean> applyTopSelectors(JsonNode node) {
		Pair<JsonNode, Boolean> result;
		// A non-object, such as a missing node or a scalar, has no keys to resolve and is returned
		// with false, which stops the caller's loop.
		if (!node.isObject()) {
			result = Pair.create(node, false);
		} else {
			// The deep copy keeps the caller's tree intact and lets the field iterator remove
			// entries while walking it.
			ObjectNode objNode = ((ObjectNode)node).deepCopy();
			Iterator<Map.Entry<String, JsonNode>> fields = objNode.fields();
			JsonNode current = objNode;
			List<JsonNode> matchedBlocks = new ArrayList<>();
			boolean wasSelectorApplied = false;
			whileLabel:
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				String key = field.getKey();
				List<ThemeSelector> applicableSelectors = ThemeSelector.fromString(key);
				if (!applicableSelectors.isEmpty()) {
					// Every recognised selector key is removed, whether it matches or not and
					// whether its value is an object or not. So no selector key reaches the view
					// code.
					fields.remove();
					JsonNode tmp = field.getValue();
					if (tmp != null && tmp.isObject()) {
						for (ThemeSelector selector : applicableSelectors) {
							// All selectors chained in one key must hold. "_tablet_landscape"
							// applies only on a tablet in landscape. The labelled continue skips
							// the whole field as soon as one selector fails.
							if (!selector.matchCurrentState()) {
								continue whileLabel;
							}
						}
						//Only when conditions are matched
						matchedBlocks.add(tmp);
						wasSelectorApplied = true;
					}
				}
			}
			// Once every selector key is gone, the matched blocks are merged in key order, so a
			// later block overrides only the values it names.
			for (JsonNode matchedBlock : matchedBlocks) {
				// Merging happens only after the loop, so the fields of the matched blocks are
				// never walked as top-level keys in this pass. They are picked up by the next pass
				// in applySelectors.
				current = merge(current, matchedBlock);
			}
			// The flag reports whether any block matched. This is what drives applySelectors to
			// run another pass.
			result = Pair.create(current, wasSelectorApplied);
		}
		return result;
	}

	/**
	 * Yields whether one selector condition holds for the device at the moment of the call.
	 */
	private static interface ThemeSelectorCallback {
		boolean resolve();
	}

	/**
	 * Selector keys that gate a block on the current device. The Android condition always holds
	 * and the iOS condition never does, so "_ios" blocks are always dropped. The orientation and
	 * size checks query the application every time matchCurrentState runs.
	 */
	public enum ThemeSelector {
		Android("_android", new ThemeSelectorCallback() {
			public boolean resolve() {
				return true;
			}}),
		iOS("_ios", new ThemeSelectorCallback() {
			public boolean resolve() {
				return false;
			}
		}),
		Landscape("_landscape", new ThemeSelectorCallback() {
			public boolean resolve() {
				// Orientation comes from the application's current resource configuration, so the
				// result reflects the state at theming time, not at theme load.
				return mApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			}
		}),
		Phone("_phone", new ThemeSelectorCallback() {
			public boolean resolve() {
				return !mApp.isTablet();
			}
		}),
		Portrait("_portrait", new ThemeSelectorCallback() {
			public boolean resolve() {
				return mApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			}
		}),
		Tablet("_tablet", new ThemeSelectorCallback() {
			public boolean resolve() {
				return mApp.isTablet();
			}
		}),
		DualPane("_2panels", new ThemeSelectorCallback() {
			public boolean resolve() {
				return mApp.isDualPanes();
			}
		});

		protected final String mSelectorText;
		protected final ThemeSelectorCallback mCallback;

		ThemeSelector(String text, ThemeSelectorCallback callback) {
			this.mSelectorText = text;
			this.mCallback = callback;
		}

		/**
		 * Splits a key on underscores and keeps the tokens that name a selector.
		 * "_Tablet_Landscape" splits into "", "Tablet" and "Landscape", which become "_",
		 * "_tablet" and "_landscape" after lowercasing. The leading "_" matches nothing. Unknown
		 * tokens are dropped, and a key with no known token, such as "_selected", yields an empty
		 * list and stays an ordinary field. Keys not starting with "_" and null keys also yield an
		 * empty list.
		 */
		public static List<ThemeSelector> fromString(String chainedKey) {
			List<ThemeSelector> usedSelectors = new ArrayList<>();
			if (chainedKey != null && chainedKey.startsWith("_")) {
				Iterable<String> trimedPossibleSelectors = Arrays.asList(chainedKey.split("_"));
				ArrayList<String> possibleSelectors = new ArrayList<>();
				for (String trimedSelector : trimedPossibleSelectors) {
					possibleSelectors.add("_" + trimedSelector.toLowerCase());
				}
				for (String possibleSelector : possibleSelectors) {
					ThemeSelector matchedSelector = matchSelector(possibleSelector);
					if (matchedSelector != null) {
						usedSelectors.add(matchedSelector);
					}
				}
			}
			return usedSelectors;
		}

		/**
		 * Linear, exact and case-sensitive comparison against each constant's text. fromString has
		 * already lowercased the token. Returns null when nothing matches.
		 */
		private static ThemeSelector matchSelector(String possibleSelector) {
			ThemeSelector[] values = values();
			for(ThemeSelector selector: values) {
				if (selector.mSelectorText.equals(possibleSelector)) {
					return selector;
				}
			}
			return null;
		}

		public String getText() {
			return mSelectorText;
		}

		public boolean matchCurrentState() {
			boolean result = false;
			try {
				// A callback that throws, for example while the application is not yet available,
				// counts as not matching, so its block is dropped.
				result = mCallback.resolve();
			} catch (Exception ignored) {
			}
			return result;
		}
	}

	/**
	 * State suffixes that stay inside a resolved block as nested objects. The themers read the
	 * "_selected" block for selected-state values and getSecondaryValue reads the "_secondary"
	 * block.
	 */
	public enum SpecificThemeSelector {
		Disabled("_disabled"),
		Highlighted("_highlighted"),
		Selected("_selected"),
		Secondary("_secondary"),
		Placeholder("_placeholder");

		protected final String mSelectorText;

		SpecificThemeSelector(String text) {
			this.mSelectorText = text;
		}

		public String getText() {
			return mSelectorText;
		}
	}

	//---------------------------------------------------------------------------------------
	// JSON field names
	//---------------------------------------------------------------------------------------

	public enum ThemeFontSelector {
		/**
		 * Links a font_type value to a Typeface style constant and two further strings, which
		 * getName and getFile expose.
		 */
		Bold("bold", Typeface.BOLD, "font_bold_name", "font_bold_file"),
		Italic("italic", Typeface.ITALIC, "font_italic_name", "font_italic_file"),
		Regular("regular", Typeface.NORMAL, "font_regular_name", "font_regular_file");

		protected final String mKey;
		protected final int mWeight;
		protected final String mName;
		protected final String mFile;

		ThemeFontSelector(String key, int typeface, String name, String file) {
			this.mKey = key;
			this.mWeight = typeface;
			this.mName = name;
			this.mFile = file;
		}

		/**
		 * Case-insensitive lookup: "BOLD" gives Bold. Null, empty or unknown text gives Regular.
		 */
		public static ThemeFontSelector fromKey(String weight) {
			if (!Strings.isNullOrEmpty(weight)) {
				ThemeFontSelector[] selectors = values();
				for(ThemeFontSelector selector: selectors) {
					if (weight.equalsIgnoreCase(selector.mKey)) {
						return selector;
					}
				}
				return Regular; // Matches nothing.default Regular
			}
			return Regular;
		}

		/**
		 * Exact match on the Typeface style. A style with no constant here, such as
		 * Typeface.BOLD_ITALIC, falls back to Regular.
		 */
		public static ThemeFontSelector fromWeight(int weight) {
			ThemeFontSelector selectors[] = values();
			for(ThemeFontSelector selector: selectors) {
				if (weight == selector.mWeight) {
					return selector;
				}
			}
			return Regular; // Matches nothing.default Regular
		}

		public int getWeight() {
			return mWeight;
		}

		public String getName() {
			return mName;
		}

		public String getFile() {
			return mFile;
		}
	}

	//---------------------------------------------------------------------------------------
	// Section for Activitys
	//---------------------------------------------------------------------------------------
	public static void themeActionBar(String fragmentKey, ActionBar view, JsonNode fragmentDirectives) {
		RenderValues rv = new RenderValues();

		// A fragmentKey present in the directives narrows the theme to that sub-block. Otherwise
		// the whole tree is treated as this view's block. The same lookup appears in most themers
		// below.
		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
                fragmentDirectives.path(fragmentKey) : fragmentDirectives;

		JsonNode directives = applySelectors(themeableDirectives);
		if (directives.has("background_color")) {
			String colorString = MustacheHelper.execute(directives.path("background_color").asText(), rv);
			// Stored in the shared colorPrimary, where the scroll and list themers read it for the
			// edge glow. A failed parse stores null and leaves the background unchanged.
			colorPrimary = mHelper.parseColor(colorString);
			if(colorPrimary != null) {
				view.setBackgroundDrawable(new ColorDrawable(colorPrimary));
			}
		}
	}

	/**
	 * Tab layout
	 */
	public static void themeTabLayout(String fragmentKey, TabLayout view, JsonNode fragmentDirectives) {
		RenderValues rv = new RenderValues();

		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
				fragmentDirectives.path(fragmentKey) : fragmentDirectives;

		JsonNode directives = applySelectors(themeableDirectives);
		if (directives.has("background_color")) {
			String colorString = MustacheHelper.execute(directives.path("background_color").asText(), rv);
			// Replaces the shared colorPrimary in the same way as themeActionBar, so whichever bar
			// is themed last supplies the edge glow colour.
			colorPrimary = mHelper.parseColor(colorString);
			if(colorPrimary != null) {
				view.setBackground(new ColorDrawable(colorPrimary));
			}
		}
	}

	/**
	 * Toolbar
	 */
	public static void themeToolbar(String fragmentKey, Toolbar view, JsonNode fragmentDirectives) {
		RenderValues rv = new RenderValues();

		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
				fragmentDirectives.path(fragmentKey) : fragmentDirectives;

		JsonNode directives = applySelectors(themeableDirectives);
		if (directives.has("background_color")) {
			String colorString = MustacheHelper.execute(directives.path("background_color").asText(), rv);
			// Also replaces the shared colorPrimary used for the edge glow.
			colorPrimary = mHelper.parseColor(colorString);
			// The colour parse can return null, and unboxing null in a ColorDrawable would throw.
			if(colorPrimary != null) {
				view.setBackgroundDrawable(new ColorDrawable(colorPrimary));
			}
		}
	}

	/**
	 * Status Bar
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void themeStatusBar(String fragmentKey, Activity view, JsonNode fragmentDirectives) {
		// Window.setStatusBarColor exists only from API 21, and @TargetApi only silences lint, so
		// callers must check the version first.
		RenderValues rv = new RenderValues();

		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
				fragmentDirectives.path(fragmentKey) : fragmentDirectives;

		JsonNode directives = applySelectors(themeableDirectives);
		if (directives.has("background_color")) {
			String colorString = MustacheHelper.execute(directives.path("background_color").asText(), rv);
			// An unparsable colour falls back to black, and a missing key takes the else branch to
			// black too. Every call therefore sets the status bar colour.
			view.getWindow().setStatusBarColor(mHelper.parseColor(colorString, Color.BLACK));
		}else{
			view.getWindow().setStatusBarColor(Color.BLACK);
		}

	}

	//---------------------------------------------------------------------------------------
	// Section for Views
	//---------------------------------------------------------------------------------------
	public static void themeBackgroundView(String fragmentKey, View view, JsonNode fragmentDirectives) {
		// The cast picks the Map overload, since a bare null would also fit the RenderValues
		// overload.
		themeBackgroundView(fragmentKey, view, fragmentDirectives, (Map<String, Object>) null);
	}

	public static void themeScrollView(String fragmentKey, ScrollView view, JsonNode fragmentDirectives) {
		// The edge glow uses colorPrimary from the last bar themer, not this view's directives. It
		// is applied only if a bar was themed earlier and a colour was parsed.
		themeBackgroundView(fragmentKey, view, fragmentDirectives, (Map<String, Object>) null);

		// Theming Edge Glow when scrolling the whole page (Lollipop Only)
		if(DeviceHelper.isLollipop() && colorPrimary != null) {
			EdgeGlowColorHelper.setEdgeGlowColor(view, colorPrimary);
		}
	}

    public static void themeBackgroundView(String fragmentKey, View view, JsonNode fragmentDirectives,
                                           Map<String, Object> dsRow) {
        themeBackgroundView(fragmentKey, view, fragmentDirectives, new RenderValues(dsRow));
    }

    public static void themeBackgroundView(View view, JsonNode blockDirectives, Map<String, Object> dsRow) {
        // An empty key selects a sub-block only if the directives contain a field named "".
        // Otherwise the whole blockDirectives is used.
        themeBackgroundView("", view, blockDirectives, new RenderValues(dsRow));
    }

    public static void themeBackgroundView(String fragmentKey, View view, JsonNode fragmentDirectives,
                                           RenderValues rv) {
		JsonNode themeableDirectives = fragmentDirectives.has(fragmentKey) ?
				fragmentDirectives.path(fragmentKey) : fragmentDirectives;

		JsonNode directives = applySelectors(themeableDirectives);
		// A missing "_selected" block yields a MissingNode, so the selected-state lookups below
		// never throw and just render empty text.
		JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());

		// The background image is applied before the colour. Both run when both keys exist.
		if (directives.has("background_image")) {
			mHelper.setBackgroundImage(
                    MustacheHelper.execute(directives.path("background_image").asText(), rv),
                    MustacheHelper.execute(selectedDirectives.path("background_image").asText(), rv), view);
		}
		if (directives.has("background_color")) {
			// Without a border, the helper sets a plain two-state colour. With one, a
			// GradientDrawable is built so the border and colour can share one background.
			if(!directives.has("border_color")) {
				mHelper.setBackgroundColor(
                        MustacheHelper.execute(directives.path("background_color").asText(), rv),
                        MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv), view);
			} else {
				// A fresh GradientDrawable per call. mutate() keeps its state from being shared
				// with other drawables.
				GradientDrawable background = (GradientDrawable)new GradientDrawable().mutate();

                String borderWidth = MustacheHelper.execute(directives.path("border_width").asText(), rv);
                if (!Strings.isNullOrEmpty(borderWidth)) {
					// Here the border_width value sets the corner radius, in raw pixels with no
					// density conversion. Negatives clamp to 0, so "-4" gives a square corner.
					// Text that is not an integer makes Integer.valueOf throw
					// NumberFormatException.
					int radius = Integer.valueOf(borderWidth);
                    if (radius <= 0) {
                        radius = 0;
                    }
					background.setCornerRadius(radius);
				}

                if (directives.has("background_color")) {
                    // The GradientDrawable path passes the selected-state colour to setColor as
                    // well, so the border background keeps both states.
                    mHelper.setColor(background,
                            MustacheHelper.execute(directives.path("background_color").asText(), rv),
                            MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv));
                }

                String borderColor = MustacheHelper.execute(directives.path("border_color").asText(), rv);
                mHelper.setBorderColor(background, borderColor);

                mHelper.setBackground(background, view);
			}
		}
		// Runs last, whatever branch was taken, so "hidden" overrides visibility even when no
		// background key exists.
		hideIfRequired(view, rv, directives);
	}

	public static void themeBackgroundRoundedCorners(String blockKey, View view, JsonNode directives, int cornerRadius) {
        JsonNode themeableDirectives = directives.has(blockKey) ? directives.path(blockKey) : directives;
        JsonNode cornerDirectives = applySelectors(themeableDirectives);
        if (cornerDirectives.has("background_color")) {
            GradientDrawable background = (GradientDrawable) new GradientDrawable().mutate();
            // cornerRadius comes from the caller and goes through DeviceHelper.toDensity. Nothing
            // else in the block changes it.
            background.setCornerRadius(DeviceHelper.toDensity(cornerRadius));
            // Rendered with an empty RenderValues, so no row data is available to the template.
            String colorString = MustacheHelper.execute(cornerDirectives.path("background_color").asText(), new RenderValues());
            mHelper.setColor(background, colorString);
            view.setBackground(background);
        }
    }

	private static void hideIfRequired(View view, RenderValues rv, JsonNode directives) {
		// Visibility changes only when "hidden" exists. Boolean.parseBoolean is true only for
		// "true" in any case, so "TRUE" gives GONE, while "yes" or "1" give VISIBLE.
		if (directives.has("hidden")) {
			String isHidden = MustacheHelper.execute(directives.path("hidden").asText(), rv);
			boolean hidden = Boolean.parseBoolean(isHidden);
			if(hidden) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	// bottom_border_color can be used separately
	public static void themeBottomBorder(View view, JsonNode directives, RenderValues rv) {
		// No fragment key lookup here: the caller passes the block itself.
		directives = applySelectors(directives);
		JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());
		// bottom_border_color takes precedence. Otherwise a list.separator_color, if present,
		// colours the view for both the normal and the selected state.
		if (directives.has("bottom_border_color")) {
			String colorString = MustacheHelper.execute(directives.path("bottom_border_color").asText(), rv);
			String selectedColorString = MustacheHelper.execute(selectedDirectives.path("bottom_border_color").asText(), rv);
			mHelper.setBackgroundColor(colorString, selectedColorString, view);
		}else if (directives.has("list") && directives.path("list").has("separator_color")){
			String colorString = MustacheHelper.execute(directives.path("list").path("separator_color").asText(), rv);
			mHelper.setBackgroundColor(colorString, colorString, view);
		}
		hideIfRequired(view, rv, directives);
	}

	public static void themeButton(String fragmentKey, Button view, JsonNode fragmentDirectives) {
		RenderValues rv = new RenderValues();

		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
                fragmentDirectives.path(fragmentKey) : fragmentDirectives;

		// Selector-resolved directives drive the background below. The title check that follows
		// reads the unresolved block.
		JsonNode directives = applySelectors(themeableDirectives);

		JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());

		// The title block is passed unresolved because themeTextView resolves selectors itself. A
		// "title" that exists only inside a selector block is therefore not found by this check.
		if (themeableDirectives.has("title")) {
            themeTextView(fragmentKey, view, themeableDirectives.path("title"));
		}

		// A border takes priority over the plain background branch, and corner_radius is read only
		// in that background branch. A non-integer border_width throws NumberFormatException.
		if (directives.has("border_color")) {
			String borderWidthString = MustacheHelper.execute(directives.path("border_width").asText(), rv);
			int borderWidth = ((!Strings.isNullOrEmpty(borderWidthString)) ? Integer.valueOf(borderWidthString) : 0);

			Drawable shape;

			if(directives.has("background_color")) {
				shape = mHelper.createColoredDrawable(
						MustacheHelper.execute(directives.path("background_color").asText(), rv),
						MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv),
						MustacheHelper.execute(directives.path("border_color").asText(), rv),
						(int) DeviceHelper.fromDensity(borderWidth));
			} else {
				// With no background_color, the button gets a border-only shape coloured from
				// border_color, with the width passed as parsed.
				String bgColor = MustacheHelper.execute(directives.path("border_color").asText(), rv);
				shape = new GradientDrawable().mutate();
				mHelper.setBorderColor((GradientDrawable) shape, bgColor, borderWidth);
			}

			mHelper.setBackground(shape, view);
		} else if (directives.has("background_color")) {
			String cornerRadiusString = MustacheHelper.execute(directives.path("corner_radius").asText(), rv);
			// Parsed as an integer and converted through DeviceHelper.fromDensity further down.
			// Missing or empty text gives square corners.
			int cornerRadius = ((!Strings.isNullOrEmpty(cornerRadiusString)) ? Integer.valueOf(cornerRadiusString) : 0);
			if(DeviceHelper.isLollipop()){
				// Checks the OS's version before applying Lollipop's RippleEffect
				// An unparsable colour leaves the button transparent, as the shape below Lollipop does.
				int colorDefault = mHelper.parseColor(MustacheHelper.execute(directives.path("background_color").asText(), rv), Color.TRANSPARENT);
				// Starts as the default colour so the ripple has a valid colour even without a
				// "_selected" block.
				int colorPressed = colorDefault;
				// The pressed colour is used only when a "_selected" block exists, and stays the
				// default colour when that block has no background_color that parses.
				if(selectedDirectives != null && selectedDirectives.isObject()
						&& selectedDirectives.size() > 0) {
					colorPressed = mHelper.parseColor(
							MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv), colorDefault);
				}
				// A single empty state set matches every state, so the ripple always uses
				// colorPressed.
				ColorStateList colorStateList =  new ColorStateList(
						new int[][]{new int[]{}},
						new int[]{ colorPressed }
				);
				GradientDrawable maskShape = (GradientDrawable)new GradientDrawable().mutate();
				maskShape.setColor(colorDefault);
				maskShape.setCornerRadius((int) DeviceHelper.fromDensity(cornerRadius));

				// The rounded shape is the content layer, so the button shows colorDefault, and with no
				// mask given the ripple is clipped to that shape.
				RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, maskShape, null);
				view.setBackground(rippleDrawable);
			}else {
				Drawable shape = mHelper.createColoredDrawable(
						MustacheHelper.execute(directives.path("background_color").asText(), rv),
						MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv),
						(int) DeviceHelper.fromDensity(cornerRadius));

				// Below Lollipop the helper builds a two-state shape from the same default and
				// selected colours and the same corner radius.
				mHelper.setBackground(shape, view);
			}
		}

		// Applied after the background shape, so an image can take over whatever background the
		// branches above set.
		if (directives.has("background_image")) {
			mHelper.setBackgroundImage(
					MustacheHelper.execute(directives.path("background_image").asText(), rv),
					MustacheHelper.execute(selectedDirectives.path("background_image").asText(), rv), view);
		}
	}

	public static void themeImageButton(String fragmentKey, ImageButton view, JsonNode fragmentDirectives) {
		RenderValues rv = new RenderValues();

		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
                fragmentDirectives.path(fragmentKey) : fragmentDirectives;

		JsonNode directives = applySelectors(themeableDirectives);
		JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());
		// Backgrounds are applied in sequence: colour, then border shape. When border_color
		// exists, its shape is set after the colour.
		if (directives.has("background_color")) {
			mHelper.setBackgroundColor(
					MustacheHelper.execute(directives.path("background_color").asText(), rv),
					MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv), view);
		}

		if (directives.has("tint_color")) {
			// Tint goes through a colour filter on the button, separate from its background.
			mHelper.setColorFilter(view, MustacheHelper.execute(directives.path("tint_color").asText(), rv));
		}

		if (directives.has("border_color")) {
			GradientDrawable shape = (GradientDrawable)new GradientDrawable().mutate();
			String borderColor = MustacheHelper.execute(directives.path("border_color").asText(), rv);
			String borderWidthString = MustacheHelper.execute(directives.path("border_width").asText(), rv);
			// A missing border_width gives 0. Non-integer text makes Integer.valueOf throw
			// NumberFormatException.
			int borderWidth = !Strings.isNullOrEmpty(borderWidthString) ? Integer.valueOf(borderWidthString) : 0;

			mHelper.setBorderColor(shape, borderColor, borderWidth);
			mHelper.setBackground(shape, view);
		}

		if (directives.has("image_view")) {
			// The image_view value is passed as raw text, without Mustache rendering.
			mHelper.setBackgroundImage(directives.path("image_view").asText(), view);
		}
	}

    public static void themeList(String fragmentKey, ListView view, JsonNode fragmentDirectives, boolean separatorsAllowed) {
		RenderValues rv = new RenderValues();

		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
                fragmentDirectives.path(fragmentKey) :
                fragmentDirectives;

		JsonNode directives = applySelectors(themeableDirectives);
		JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());

		if (directives.has("background_color")) {
			mHelper.setBackgroundColor(
					MustacheHelper.execute(directives.path("background_color").asText(), rv),
					MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv),
					view);
		}
		// When separators are not allowed, the list's existing divider is left as it is.
		if(separatorsAllowed) {
			if(directives.has("separator_color")) {
				// The divider is 1 dp high. The shape also reports a 1 dp intrinsic size so the
				// list has a size to draw.
				view.setDividerHeight((int) DeviceHelper.toDensity(1));

				GradientDrawable dividerShape = (GradientDrawable)new GradientDrawable().mutate();
				dividerShape.setSize((int) DeviceHelper.toDensity(1), (int) DeviceHelper.toDensity(1));
				mHelper.setColor(dividerShape,
                        MustacheHelper.execute(directives.path("separator_color").asText(), rv));
				view.setDivider(dividerShape);
			}
		}
		// Theming Edge Glow when scrolling ListViews/ListView subclasses(Lollipop only)
		if(DeviceHelper.isLollipop()&& colorPrimary != null) {
			EdgeGlowColorHelper.setEdgeGlowColor(view, colorPrimary);
		}
	}

    public static void themeRecyclerView(String fragmentKey, RecyclerView view, JsonNode fragmentDirectives, boolean showSeparator) {
        RenderValues rv = new RenderValues();

        JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
                fragmentDirectives.path(fragmentKey) :
                fragmentDirectives;

        JsonNode directives = applySelectors(themeableDirectives);
                JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());

                // Only background_color is applied to the RecyclerView.
                if (directives.has("background_color")) {
                    mHelper.setBackgroundColor(
                            MustacheHelper.execute(directives.path("background_color").asText(), rv),
                            MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv),
                            view);
                }
    }

	public static void themeHomeButton(ActionBar view, JsonNode fragmentDirectives) {
		// A null bar is ignored. The icon name is read from the top-level "icons" block after its
		// selectors are resolved, not from a fragment key.
		if (view != null) {
			JsonNode directives = fragmentDirectives.path("icons");
			directives = applySelectors(directives);
			final String iconFileName = directives.path("spotman_image").asText();
			if (!Strings.isNullOrEmpty(iconFileName)){
				mHelper.setActionBarIconImage(iconFileName, view);
			} else{
				// With no configured icon, the bundled spotman drawable is used as the logo.
				view.setLogo(R.drawable.spotman);
			}
		}
	}

	public static void themeImageView(String blockKey, ImageView imageView, JsonNode blockDirectives) {
		// Delegates with an empty RenderValues, so templates see no row data.
		themeImageView(blockKey, imageView, blockDirectives, new RenderValues());
	}

	public static void themeImageView(String blockKey, ImageView imageView, JsonNode blockDirectives,
                                      Map<String, Object> blockThemeMappings) {
        themeImageView(blockKey, imageView, blockDirectives, new RenderValues(blockThemeMappings));
	}

	public static void themeImageView(String blockKey, final ImageView imageView, JsonNode blockDirectives, RenderValues rvWithDsData) {
        JsonNode themeableBlockDirectives = blockDirectives.has(blockKey) ? blockDirectives.path(blockKey) : blockDirectives;
		JsonNode directives = applySelectors(themeableBlockDirectives);

		if (directives.has("scale_mode")) {
			String scaleModeString = MustacheHelper.execute(directives.path("scale_mode").asText(), rvWithDsData);
			// ScaleMode converts the rendered text into an ImageView scale type.
			ScaleMode scaleMode = ScaleMode.fromString(scaleModeString);
			imageView.setScaleType(scaleMode.getImageViewScaleType());
		}
		if (directives.has("padding")) {
			final String paddingString = MustacheHelper.execute(directives.path("padding").asText(), rvWithDsData);
			// The padding is a fraction of the view's height. It can only be applied once layout
			// has given the view a height.
			final Float paddingPercentage = CouchTyper.toFloat(paddingString);
			if (paddingPercentage != null) {
				// A height of 200 with padding 0.1 gives 20 px on every side. Text that does not
				// parse as a float skips padding entirely.
				AppHelper.waitViewHeight(imageView, new AppHelper.OnHeightCalculatedCallBack() {
					@Override
					public void onHeightCalculated(int height) {
						//the padding percentage is applied to the total height of the image
						int padding = (int) (height * paddingPercentage);
						imageView.setPadding(padding, padding, padding, padding);
					}
				});
			}
		}

		if(imageView instanceof RoundedImageView) {
			if (directives.has("corner_radius")) {
				((RoundedImageView)imageView).setCornerRadius(DeviceHelper.toDensity(directives.get("corner_radius").asInt()));
			}
			if (directives.has("is_rounded") && directives.get("is_rounded").asBoolean()) {
				// INVISIBLE keeps the view in layout so it gets a width, while hiding the square
				// image until the radius is set.
				imageView.setVisibility(View.INVISIBLE);
				imageView.post(new Runnable() {
					@Override
					public void run() {
						// Half the measured width makes a circle: a 120 px wide view gets radius
						// 60. The post defers this until after layout, when getWidth is non-zero.
						int radius = imageView.getWidth() / 2;
						((RoundedImageView) imageView).setCornerRadius(radius);
						imageView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		// Hiding runs last and can override the VISIBLE set later by the posted rounding task only
		// if "hidden" is true. The posted task runs after this call returns.
		hideIfRequired(imageView, rvWithDsData, directives);
	}

	public static void themeCustomMenuIcon(String iconKey, ImageView imageView, JsonNode theme, Integer defaultResId) {
		if (imageView != null) {
			// The icon file is looked up under iconKey in the top-level "icons" block.
			JsonNode iconDirectives = theme.path("icons");
			iconDirectives = applySelectors(iconDirectives);
			final String iconFileName = iconDirectives.path(iconKey).asText();
			if (!Strings.isNullOrEmpty(iconFileName)){
				mHelper.setBackgroundImage(iconFileName, imageView);
			} else if (defaultResId != null) {
				// defaultResId is used only when no icon name is configured. A null default leaves
				// the view as it is.
				imageView.setImageResource(defaultResId);
			}
		}
	}

	/**
	 *
	 * @param fragmentKey			: The key of the fragment being passed
	 * @param view					: The Menu Item to be themed
	 * @param fragmentDirectives	: The theme that will be applied
	 */
	public static void themeMenuItem(String fragmentKey, MenuItem view, JsonNode fragmentDirectives) {
		RenderValues rv = new RenderValues();

		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
                fragmentDirectives.path(fragmentKey) : fragmentDirectives;

		// Only background_image is applied, and it goes to the item's action view.
		JsonNode directives = applySelectors(themeableDirectives);
		JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());
		if (directives.has("background_image")) {
			mHelper.setBackgroundImage(
					MustacheHelper.execute(directives.path("background_image").asText(), rv),
					MustacheHelper.execute(selectedDirectives.path("background_image").asText(), rv),
					view.getActionView());
		}
	}

	/**
	 * Theming for container of segments
	 */
	public static void themeSegmentedControl(String fragmentKey, View view, JsonNode fragmentDirectives) {
		RenderValues rv = new RenderValues();
		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
				fragmentDirectives.path(fragmentKey) : fragmentDirectives;
		JsonNode directives = applySelectors(themeableDirectives);

		if(directives.has("tint_color")){
			// The container shape is white with 4 dp corners. The tint colour is applied as a
			// colour filter on the shape and as its border colour.
			GradientDrawable shape = (GradientDrawable) new GradientDrawable().mutate();

			shape.setCornerRadius(DeviceHelper.toDensity(4f));
			shape.setColor(Color.WHITE);
			mHelper.setColorFilter(shape,MustacheHelper.execute(directives.path("tint_color").asText(), rv));
			mHelper.setBorderColor(shape, MustacheHelper.execute(directives.path("tint_color").asText(), rv));
			mHelper.setBackground(shape, view);
		}else{
			// Without tint_color, any previous background is cleared to transparent.
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		// Theme the segment title
		if(themeableDirectives.has("title") && view instanceof TextView){
			themeTextView(fragmentKey, (TextView) view, themeableDirectives.get("title"));
		}
	}

	/**
	 * Theming for button style for Tagging.
	 */
	public static void themeTagTextView(String fragmentKey, TextView view, JsonNode fragmentDirectives,
                                        String backgroundColorString, String borderColorString, String textColorString) {
        RenderValues rv = new RenderValues();

        // Text styling runs first. The background below comes from the caller's colour strings,
        // not from the theme, and only corner_radius is read from the theme here.
        themeTextView(fragmentKey, view, fragmentDirectives);
        JsonNode themeableDirectives = fragmentDirectives.has(fragmentKey) ?
                fragmentDirectives.path(fragmentKey) :
                fragmentDirectives;
        JsonNode directives = applySelectors(themeableDirectives);

		if (directives.has("corner_radius")) {
			GradientDrawable shape = (GradientDrawable) new GradientDrawable().mutate();
			String cornerRadiusString = MustacheHelper.execute(directives.path("corner_radius").asText(), rv);
			// A non-integer corner_radius throws NumberFormatException.
			int cornerRadius = ((!Strings.isNullOrEmpty(cornerRadiusString)) ?
                    Integer.valueOf(cornerRadiusString) : 0);

			shape.setCornerRadius((int)DeviceHelper.fromDensity(cornerRadius));
			if (!Strings.isNullOrEmpty(backgroundColorString)){
				mHelper.setColor(shape,backgroundColorString);
			}
			if (!Strings.isNullOrEmpty(borderColorString)){
				mHelper.setBorderColor(shape,borderColorString);
			}
			if(!Strings.isNullOrEmpty(textColorString)){
				// Null is passed as the selected-state colour, so the tag uses one text colour.
				mHelper.setTextColor(textColorString, null ,view);
			}else{
				// Without a text colour, the rounded tag gets white text. The other branches leave
				// the text colour unchanged.
				view.setTextColor(Color.WHITE);
			}
			mHelper.setBackground(shape, view);

		}else if(!Strings.isNullOrEmpty(backgroundColorString)){
			mHelper.setBackgroundColor(backgroundColorString, view);
		}else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public static void themeArrow(String fragmentKey, ImageView arrowView, JsonNode fragmentDirectives, RenderValues rv) {
		JsonNode themeableDirectives;
		if (fragmentDirectives.has(fragmentKey)) {
			themeableDirectives = fragmentDirectives.path(fragmentKey);
		} else {
			themeableDirectives = fragmentDirectives;
		}
		JsonNode directives = applySelectors(themeableDirectives);

		final String arrowColorString = MustacheHelper.execute(directives.path("disclosure_color").asText(), rv);
		// A missing or unparsable disclosure_color gives null, which hides the arrow.
		Integer arrowColor = mHelper.parseColor(arrowColorString);

		if (arrowView != null && arrowColor != null) {
			arrowView.setVisibility(View.VISIBLE);
			// The arrow is drawn from code in the parsed colour instead of a bitmap. A null
			// arrowView is ignored in both branches.
			arrowView.setImageDrawable(new RightArrow(arrowColor));
		} else if (arrowView != null) {
			arrowView.setVisibility(View.GONE);
		}
	}

	public static void themeTextField(String fragmentKey, EditText view, JsonNode fragmentDirectives) {
		RenderValues rv = new RenderValues();
		JsonNode themeableDirectives =  fragmentDirectives.has(fragmentKey) ?
				fragmentDirectives.path(fragmentKey) : fragmentDirectives;
		JsonNode directives = applySelectors(themeableDirectives);

		JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());
		// Unlike themeButton, the title is looked up after selectors are resolved, so a title
		// inside a matched selector block is found.
		if(directives.has("title")){
			themeTextView(fragmentKey, view, directives.get("title"));
		}
		if (directives.has("background_color")) {
			mHelper.setBackgroundColor(
					MustacheHelper.execute(directives.path("background_color").asText(), rv),
					MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv),
					view);
		}
	}

	public static void themeTextView(String fragmentKey, final TextView view, JsonNode fragmentDirectives) {
		// Delegates with an empty RenderValues, so templates see no row data.
		themeTextView(fragmentKey, view, fragmentDirectives, new RenderValues());
	}

	public static void themeTextView(String fragmentKey, TextView view, JsonNode fragmentDirectives, RenderValues rv) {
		JsonNode themeableDirectives = fragmentDirectives.has(fragmentKey) ?
                fragmentDirectives.path(fragmentKey) :
                fragmentDirectives;
		JsonNode directives = applySelectors(themeableDirectives);
		JsonNode selectedDirectives = directives.path(SpecificThemeSelector.Selected.getText());

		if (directives.has("font_size")) {
            String fontSizeString = MustacheHelper.execute(directives.path("font_size").asText(), rv);
            Float fontSize = CouchTyper.toFloat(fontSizeString);
			mHelper.setTextSize(fontSize, view);
		}

		// A font is always set. Without font_type the Regular file and weight are applied, so
		// theming a view resets any earlier font.
		ThemeFontSelector fontType;
		if (directives.has("font_type")) {
			String weightName = MustacheHelper.execute(directives.path("font_type").asText(), rv);
			fontType = ThemeFontSelector.fromKey(weightName);
		} else {
			fontType = ThemeFontSelector.Regular;
		}

		// The font file path comes from the event theme held by ThemeHelper, chosen by weight.
		String fontFile = mHelper.getEventTheme().getFontFilePath(fontType);
		mHelper.setFont(fontFile, fontType.getWeight(), view);

		if (directives.has("font_color")) {
			mHelper.setTextColor(
					MustacheHelper.execute(directives.path("font_color").asText(), rv),
					MustacheHelper.execute(selectedDirectives.path("font_color").asText(), rv),
					view);
		}
		if (directives.has("font_shadow_color")) {
			mHelper.setTextShadow(MustacheHelper.execute(directives.path("font_shadow_color").asText(), rv),
					MustacheHelper.execute(directives.path("font_shadow_offset").asText(),rv), view);
		}
		if (directives.has("alignment")) {
			String alignment = MustacheHelper.execute(directives.path("alignment").asText(), rv);
			TextGravity gravity = TextGravity.fromDbStrig(alignment);
			// Text that maps to no gravity leaves the current gravity unchanged.
			if (gravity != TextGravity.UNDEFINED) {
				view.setGravity(gravity.getGravity());
				/*Alignment applied to views, inside parent views is defined in VerticalGravity below*/
			}
		}
		if (directives.has("alignment_vertical")) {
			ViewGroup.LayoutParams layoutTemp = view.getLayoutParams();
			// Vertical alignment works only in a RelativeLayout. It is silently ignored for other
			// layout params.
			if (layoutTemp instanceof RelativeLayout.LayoutParams) {
				final RelativeLayout.LayoutParams rlp =(RelativeLayout.LayoutParams) layoutTemp;
				// Every VerticalGravity rule is cleared first so only the new one stays.
				// removeRule needs API 17, and on older versions addRule(rule, 0) clears the rule
				// instead.
				for (VerticalGravity g: VerticalGravity.values()) {
					if(DeviceHelper.isJellyBeanMR1()) {
						rlp.removeRule(g.getAlignmentRule());
					}else{
						rlp.addRule(g.getAlignmentRule(), 0);
					}
				}
				String alignment = MustacheHelper.execute(directives.path("alignment_vertical").asText(), rv);
				VerticalGravity vALignment = VerticalGravity.fromDbStrig(alignment);
				rlp.addRule(vALignment.getAlignmentRule());
				view.setLayoutParams(rlp);
			}
		}
		// Background priority is corner_radius, then background_color, then inset_color. A rounded
		// shape takes only the normal background colour, not the selected one.
		if (directives.has("corner_radius")) {
			GradientDrawable shape = (GradientDrawable)new GradientDrawable().mutate();
			String cornerRadiusString = MustacheHelper.execute(directives.path("corner_radius").asText(), rv);
			// A non-integer corner_radius throws NumberFormatException.
			int cornerRadius = ((!Strings.isNullOrEmpty(cornerRadiusString)) ? Integer.valueOf(cornerRadiusString) : 0);
			shape.setCornerRadius((int)DeviceHelper.fromDensity(cornerRadius));
			if (directives.has("background_color")) {
				mHelper.setColor(shape,
						MustacheHelper.execute(directives.path("background_color").asText(), rv));
			}
			mHelper.setBackground(shape, view);
		} else if (directives.has("background_color")) {
			mHelper.setBackgroundColor(
					MustacheHelper.execute(directives.path("background_color").asText(), rv),
					MustacheHelper.execute(selectedDirectives.path("background_color").asText(), rv),
					view);
		} else if (directives.has("inset_color")) {
			// The inset background is a rounded shape with a radius of 10, converted through
			// DeviceHelper.fromDensity.
			GradientDrawable shape = (GradientDrawable)new GradientDrawable().mutate();
			shape.setCornerRadius((int)DeviceHelper.fromDensity(10));
			if (directives.has("inset_color")) {
				mHelper.setColor(shape,
						MustacheHelper.execute(directives.path("inset_color").asText(), rv));
			}
			mHelper.setBackground(shape, view);
		}

		hideIfRequired(view, rv, directives);
	}

	public static void themeViewTopMargin(String fragmentKey, View view, JsonNode fragmentDirectives, int extendStartViewHeight) {
		// The view's layout params must be MarginLayoutParams, even when no margin_top is themed,
		// or this cast throws ClassCastException.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		JsonNode themeableDirectives;
		if (fragmentDirectives.has(fragmentKey)) {
			themeableDirectives = fragmentDirectives.path(fragmentKey);
		} else {
			themeableDirectives = fragmentDirectives;
		}
		JsonNode directives = applySelectors(themeableDirectives);
		if (directives.has("margin_top")) {
            RenderValues rv = new RenderValues();
            String marginString = MustacheHelper.execute(directives.path("margin_top").asText(), rv);
            // The value is a fraction of extendStartViewHeight from 0 to 0.99. For example, 0.25
            // of 800 gives a top margin of 200 px. Unparsable values and values outside that range
            // are logged and ignored.
            Float marginPosition = CouchTyper.toFloat(marginString);
            if (marginPosition == null || marginPosition < 0 || marginPosition > 0.99f) {
                PrireRoLog.e(TAG, "Unexpected vertical position: " + marginPosition + " : It takes target view "
                        + view + " away from visible screen area");
                return;
            }
			// Truncates toward zero: 0.333 of 100 gives 33 px.
			layoutParams.topMargin = (int)(extendStartViewHeight * marginPosition);
			view.setLayoutParams(layoutParams);
		}
	}

	public static void themeEndlessProgressWheel(String blockKey, ProgressBar spinView, JsonNode themeDirectives) {
		JsonNode fragmentDirectives = themeDirectives.has(blockKey) ? themeDirectives.path(blockKey) : themeDirectives;
		JsonNode directives = applySelectors(fragmentDirectives);
		// tint_color takes priority over background_color. Both are applied the same way.
		if (directives.has("tint_color")) {
            RenderValues rv = new RenderValues();
            final String spinColorString = MustacheHelper.execute(directives.path("tint_color").asText(), rv);
			Integer spinColor = mHelper.parseColor(spinColorString);
			if (spinColor != null) {
                // LightingColorFilter multiplies RGB by black, which gives zero, then adds the
                // colour. Every pixel of the spinner therefore takes that colour while keeping its
                // alpha.
                LightingColorFilter spinFilter = new LightingColorFilter(Color.BLACK, spinColor);
                spinView.getIndeterminateDrawable().setColorFilter(spinFilter);
			}
		} else if (directives.has("background_color")) {
            RenderValues rv = new RenderValues();
            final String spinColorString = MustacheHelper.execute(directives.path("background_color").asText(), rv);
			Integer spinColor = mHelper.parseColor(spinColorString);
			if (spinColor != null) {
				LightingColorFilter spinFilter = new LightingColorFilter(Color.BLACK, spinColor);
				spinView.getIndeterminateDrawable().setColorFilter(spinFilter);
			}
		}
    }

	/**
	 * Suppresses the lint version check for setShowDividers and setDividerDrawable on
	 * LinearLayout.
	 */
	@SuppressLint("NewApi")
	public static void themeEnumViewDivider(String enumFilterKey, LinearLayout enumView, JsonNode themeDirectives) {
			JsonNode fragmentDirectives = themeDirectives.has(enumFilterKey) ? themeDirectives.path(enumFilterKey) : themeDirectives;
			JsonNode directives = applySelectors(fragmentDirectives);
		if (directives.has("separator_color") ) {
            RenderValues rv = new RenderValues();
			String separatorColor = MustacheHelper.execute(directives.path("separator_color").asText(), rv);
			GradientDrawable dividerShape = (GradientDrawable)new GradientDrawable().mutate();
			dividerShape.setSize((int) DeviceHelper.toDensity(1), (int) DeviceHelper.toDensity(1));
			// The colour has already been rendered with rv. It is rendered a second time here with
			// an empty RenderValues.
			mHelper.setColor(dividerShape, MustacheHelper.execute(separatorColor, new RenderValues()));
			// Dividers go only between children, not before the first or after the last. Each
			// divider is a 1 dp square.
			enumView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			enumView.setDividerDrawable(dividerShape);
		}
	}

	public static void themeCheckmark(ImageView checkmarkView, JsonNode fragmentDirectives,
                                      Map<String, Object> dsMap) {
        // The first key fills the first colour parameter: the "checkmark_color" value becomes
        // CheckMark's first colour argument and "background_color" its second.
        themeCheckmark("checkmark_color", "background_color", checkmarkView, fragmentDirectives, dsMap);
	}

	/**
	 * Same key order as themeCheckmark, but it builds a CheckMarkRight.
	 */
	public static void themeCheckmarkRight(ImageView checkmarkView, JsonNode fragmentDirectives,
                                           Map<String, Object> dsMap) {
        themeCheckmarkRight("checkmark_color", "background_color", checkmarkView, fragmentDirectives, new RenderValues(dsMap));
	}
    public static void themeCheckmarkRight(ImageView checkmarkView, JsonNode fragmentDirectives, RenderValues rv) {
        themeCheckmarkRight("checkmark_color", "background_color", checkmarkView, fragmentDirectives, rv);
    }

	public static void themeCheckmark(String backgroundColorKey, String checkmarkColorKey, ImageView checkmarkView,
                                      JsonNode fragmentDirectives, Map<String, Object> dsMap) {
		RenderValues rv = new RenderValues(dsMap);
		// No fragment key lookup here: the caller passes the block itself. Either colour may be
		// null when its value does not parse.
		JsonNode directives = applySelectors(fragmentDirectives);
		final String backgroundColorString = MustacheHelper.execute(directives.path(backgroundColorKey).asText(), rv);
		Integer backgroundColor = mHelper.parseColor(backgroundColorString);
		final String checkmarkColorString = MustacheHelper.execute(directives.path(checkmarkColorKey).asText(), rv);
		Integer checkmarkColor = mHelper.parseColor(checkmarkColorString);
		checkmarkView.setImageDrawable(new CheckMark(backgroundColor, checkmarkColor));
	}
    public static void themeCheckmarkRight(String backgroundColorKey, String checkmarkColorKey, ImageView checkmarkView,
                                      JsonNode fragmentDirectives, RenderValues rv) {
        // Same flow as themeCheckmark, but it takes a prepared RenderValues and draws a
        // CheckMarkRight.
        JsonNode directives = applySelectors(fragmentDirectives);
        final String backgroundColorString = MustacheHelper.execute(directives.path(backgroundColorKey).asText(), rv);
        Integer backgroundColor = mHelper.parseColor(backgroundColorString);
        final String checkmarkColorString = MustacheHelper.execute(directives.path(checkmarkColorKey).asText(), rv);
        Integer checkmarkColor = mHelper.parseColor(checkmarkColorString);
        checkmarkView.setImageDrawable(new CheckMarkRight(backgroundColor, checkmarkColor));
    }

    public static void themeExpander(String expanderColorKey, ImageView expanderView, JsonNode fragmentDirectives, RenderValues rv) {
        try {
            JsonNode directives = applySelectors(fragmentDirectives);
            // Reads font_color inside the sub-block named by expanderColorKey. If that block or
            // field is absent, get returns null and asText throws. The catch below logs this and
            // leaves the view's drawable unchanged.
            final String expanderColorString = MustacheHelper.execute(directives.path(expanderColorKey).get("font_color").asText(), rv);
            Integer expanderColor = mHelper.parseColor(expanderColorString);
            expanderView.setImageDrawable(new Expander(expanderColor));
        } catch (Exception e) {
           PrireRoLog.e(TAG,"Unable to set the expander color: " + e);
        }
    }

	public static void themeMaterialProgressBar(String progressionKey, MaterialProgressBarDeterminate view,
                                                JsonNode fragmentDirectives) {
		if (view != null) {
            RenderValues rv = new RenderValues();
			JsonNode themeableDirectives = fragmentDirectives.has(progressionKey) ?
                    fragmentDirectives.path(progressionKey) :
                    fragmentDirectives;
			JsonNode directives = applySelectors(themeableDirectives);
			// new color keys take precedence, falling back to the old tint keys when empty
			String newProgressColorCode = MustacheHelper.execute(directives.path("progression_color").asText(), rv);
			String oldProgressColorCode = MustacheHelper.execute(directives.path("progression_tint_color").asText(), rv);
			// The newer key wins when it renders to non-empty text. For example, progression_color
			// "#FF0000" beats progression_tint_color, and an empty progression_color falls back to
			// the tint key.
			String progressColorCode = !newProgressColorCode.isEmpty() ? newProgressColorCode : oldProgressColorCode;

			String newBackgroundColorCode = MustacheHelper.execute(directives.path("background_color").asText(), rv);
			String oldBackgroundColorCode = MustacheHelper.execute(directives.path("track_tint_color").asText(), rv);
			String backgroundColorCode = !newBackgroundColorCode.isEmpty() ? newBackgroundColorCode : oldBackgroundColorCode;

			Integer backgroundColor = mHelper.parseColor(backgroundColorCode);
			// Each colour is applied only if it parses, so a bad value leaves that part of the bar
			// as it was.
			if (backgroundColor != null) {
				view.setBackgroundColor(backgroundColor);
			}
			Integer progressColor = mHelper.parseColor(progressColorCode);
			if (progressColor != null) {
				view.setProgressColor(progressColor);
			}

        }

	}

	public static void themeImagePagerSize(String blockKey, View view, JsonNode fragmentDirectives, int width) {
		JsonNode themeableDirectives = fragmentDirectives.has(blockKey) ?
                fragmentDirectives.path(blockKey) :
                fragmentDirectives;
		JsonNode directives = applySelectors(themeableDirectives);
		if (directives.has("image_width")) {
            RenderValues rv = new RenderValues();
            // A fraction of the given width, defaulting to 1 when the text does not parse. For
            // example, 0.8 of 1000 gives 800 px.
            Float imageWidthRelative = CouchTyper.toFloat(MustacheHelper.execute(directives.path("image_width").asText(), rv), 1f);
			// The view must already have layout params, which are updated in place and then
			// reassigned.
			LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = LayoutParams.MATCH_PARENT; // Height is matched to the parent
			layoutParams.width = (int)(width * imageWidthRelative);
			view.setLayoutParams(layoutParams);
		}
	}

	public static void themeCirclePagerIndicator(String blockKey, CirclePageIndicator view, JsonNode fragmentDirectives) {
		JsonNode themeableDirectives = fragmentDirectives.has(blockKey) ? fragmentDirectives.path(blockKey) : fragmentDirectives;
		JsonNode directives = applySelectors(themeableDirectives);
		if (directives.has("tint_color")) {
			// tint_color fills the indicator circles and circle_color sets their stroke. Both
			// values are parsed as raw text, without Mustache rendering.
			Integer fillColor = mHelper.parseColor(directives.path("tint_color").asText());
			if (fillColor != null)
				view.setFillColor(fillColor);
		}
		if (directives.has("circle_color")) {
			Integer bgColor = mHelper.parseColor(directives.path("circle_color").asText());
			if (bgColor != null)
				view.setStrokeColor(bgColor);
		}
		// Rendered with an empty RenderValues, so the "hidden" template sees no row data.
		hideIfRequired(view, new RenderValues(), directives);
	}

    public static String getSecondaryValue(String blockKey, String fieldName, JsonNode fragmentDirectives) {
        RenderValues rv = new RenderValues();
        JsonNode themeableDirectives = fragmentDirectives.has(blockKey) ?
                fragmentDirectives.path(blockKey) :
                fragmentDirectives;
        JsonNode rulesDirectives = applySelectors(themeableDirectives);
        // Reads the "_secondary" sub-block of the selector-resolved directives.
        JsonNode secondaryDirectives = rulesDirectives.path(SpecificThemeSelector.Secondary.getText());
        // get returns null when the field is absent, so the method returns null. Otherwise it
        // returns the rendered value of that field.
        if (secondaryDirectives != null && secondaryDirectives.get(fieldName) != null) {
            return MustacheHelper.execute(secondaryDirectives.path(fieldName).asText(), rv);
        } else {
            return null;
        }
    }
}
