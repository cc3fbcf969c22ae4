/*
 * Turns a navigation document's source data into themed, clickable row views, and serves as the
 * base for row inflaters whose type is picked by `getInflater` from the document's render type.
 * `fetchView` and `fetchCachedView` load the source items asynchronously and turn them into pairs
 * of row info and render values with `PreCalculateFields`. `setupDataViews` then reuses or
 * inflates one child per pair inside a vertical container. For each row, `setupViews` fills the
 * text, badge, image and click listener, and `themeView` applies the row theme. `setNavDoc` must
 * be called before any fetch or setup method, because they all read `getNavDoc()`. The theme
 * directives and the click-listener flag are instance state that later asynchronous callbacks
 * read.
 */
package com.prirero.android.ui.inflaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.ui.elements.gif.Imager;
import com.prirero.android.ui.elements.gif.ScaleMode;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class BaseRowInflater<H extends BaseRowInflater.BaseRowViewHolder, I extends BaseRowInflater.BaseRowInfo> {

    /**
     * Per-row values produced by `preCalculateRow`; each string field is null when its mapping
     * renders to nothing or rendering throws.
     */
    public static class BaseRowInfo implements Serializable {
        public String title;
        public String subtitle;
        public String badge;
        public String img;
        public String placeHolder;
        public ScaleMode imageScaleMode;
    }

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    protected static final String TAG = BaseRowInflater.class.getSimpleName();

    /**
     * Returns null when the document has no row render type; otherwise the render type chooses and
     * builds the inflater.
     */
    public static BaseRowInflater getInflater(final NavDocument navDoc) {
        NavFragment.RowRenderType renderType = navDoc.getRowRenderType();

        if (renderType == null)
            return null;

        return renderType.getInflater(navDoc);
    }

    /**
     * Only the fetch methods set this to true, and `setupViews` attaches a row click listener only
     * when it is true, so the adapter paths leave it false unless a fetch ran on this instance.
     */
    protected boolean mClickListenersActive = false;
    protected Context mContext;
    /**
     * Null until `setThemeDirectives` runs; `getNavThemeDirectives` substitutes a MissingNode for
     * null.
     */
    protected JsonNode mNavThemeDirectives;

    protected NavDocument mNavDoc;
    protected RenderValues mMappingValues;
    protected LayoutInflater mLayoutInflater;

    /**
     * Keys passed to `renderString`, which looks them up in the document's render and data-source
     * mappings.
     */
    public static String TITLE = "title";
    /**
     * A per-line cap; `setupTextView` multiplies it by the view's max lines, so a two-line view
     * allows 300 characters.
     */
    protected final static int MAX_CHARS_SINGLELINE = 150;
    public static String SUBTITLE = "subtitle";
    public static String BADGE= "badge";
    public static String IMG = "img";
    public static String PLACEHOLDER = "placeholder_img";
    public static String IMG_SCALE_MODE = "img_scale_mode";

    public BaseRowInflater() {
        // Uses the application instance as context, so this inflater is not tied to any activity.
        mContext = PrireRoApplication.getInstance();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Inflate and prepare a detached, re-usable view for this row. It will be set up and filled with
     * data from the {@link #getNavDoc()}
     *
     * Example: For lists, the container view is made once and the {@link #setupViews(BaseRowViewHolder, BaseRowInfo, RenderValues)}
     * method will be called whenever a new cell is needed, or the data changes
     *
     * The data is pre-calculated using {@link PreCalculateFields}.
     *
     * @return a re-useable detached view
     */
    public ViewGroup fetchView(JsonNode directives) {
        // inflate a new container view
        final ViewGroup dataViewContainer = inflateContainerView(getContext());
        // Stored before loading because `themeView`, reached from the async callback, reads the
        // directives through `getRowDirectives`.
        setThemeDirectives(directives);
        setClickListenersActive(true); // for static views, since they do not use adapters
        // Loading is asynchronous: the container is returned empty, and rows are added only when
        // `onSuccess` later calls `setupDataViews`.
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                new PreCalculateFields(getNavDoc(), sourceItems) {
                    @Override
                    protected void onSuccess(List<Pair<? extends BaseRowInfo, Map<String, Object>>> maps) {
                        setupDataViews(dataViewContainer, maps);
                    }
                }.execute();
            }
        });
        return dataViewContainer;
    }

    /**
     * Same as the {@link #fetchView(JsonNode)}, but fills the given container instead of inflating a new one.
     */
    public View fetchCachedView(final ViewGroup dataViewContainer, JsonNode directives) {
        // `setupDataViews` reuses the container's existing children by index and removes any
        // surplus, so a cached container is refilled instead of growing.
        setThemeDirectives(directives);
        setClickListenersActive(true); // for static views, since they do not use adapters
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                new PreCalculateFields(getNavDoc(), sourceItems) {
                    @Override
                    protected void onSuccess(List<Pair<? extends BaseRowInfo, Map<String, Object>>> sourceItems) {
                        setupDataViews(dataViewContainer, sourceItems);
                    }
                }.execute();
            }
        });
        return dataViewContainer;
    }

    /**
     * Hook for initializing a converted row view when used in adapters. Does nothing by default.
     */
    public void initConvertedViewForAdapter(I data, View convertView) {}

    /**
     * Inflates a row view for an adapter, applying the given theme directives.
     */
    public View fetchViewForAdapter(Pair<I, RenderValues> data, ViewGroup parent, JsonNode directives) {
        // Only inflates the layout of the document's render type; the caller fills it through
        // `createViewHolder` and `setupViews`.
        setThemeDirectives(directives);
        return inflateView(parent, data);
    }
    /**
     * Inflates a row view for an adapter using the layout of the given render type.
     */
    public View fetchViewForAdapter(Pair<I, RenderValues> rowInfo, ViewGroup parent, JsonNode directives, NavFragment.RowRenderType renderType) {
        // The layout comes from the given render type rather than from the document.
        return inflateView(parent, renderType.getResourceId(), rowInfo);
    }

    public Context getContext() {
        return mContext;
    }

    public NavDocument getNavDoc() {
        return mNavDoc;
    }

    public ThemeHelper getThemeHelper() {
        return mThemeHelper;
    }

    /**
     * Height wraps the children, so the container grows with each row `setupDataViews` adds.
     */
    public ViewGroup inflateContainerView(Context c) {
        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll.setLayoutParams(llp);
        return ll;
    }

    public View inflateView(ViewGroup parent, Pair<I, RenderValues> rowInfo) {
        return inflateView(parent, getRowRenderType().getResourceId(), rowInfo);
    }

    public View inflateView(ViewGroup parent, int layout, Pair<I, RenderValues> rowInfo) {
        // Reorders the arguments into the protected overload, which subclasses can override to
        // change how every row is inflated.
        return inflateView(layout, parent, rowInfo);
    }

    public void setNavDoc(NavDocument doc) {
        mNavDoc = doc;
    }

    public H createViewHolder(View rowView) {
        // The unchecked cast holds only when H is BaseRowViewHolder itself.
        return (H) new BaseRowViewHolder(rowView);
    }

    public void setupViews(H viewHolder, I data, RenderValues mappingValues) {
        setupTextView(data.title, viewHolder.titleView);
        setupTextView(data.subtitle, viewHolder.subtitleView);
        setupBadgeTextView(data.badge, viewHolder.badgeView);
        // `nullToEmpty` lets the `endsWith` check below run on rows without an image mapping.
        final String icon_url = Strings.nullToEmpty(data.img);
        final String placeholderIcon_url = Strings.nullToEmpty(data.placeHolder);

        String iconUrl = icon_url;
        // An icon URL ending in the active event's local database name plus a slash is treated as
        // having no attachment, so only the placeholder is loaded.
        if ( mApp.getActiveEvent() != null &&
                icon_url.endsWith(PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent()) + "/") ) {
            // we get back the local host without an attachment
            iconUrl = null;
        }
        loadAndScaleImage(iconUrl, viewHolder.imageView, viewHolder.imageView, data, placeholderIcon_url);

        // The listener captures this row's mapping values, so a click runs the events with the
        // data of the row that was clicked.
        if(getClickListenersActive()) {
            setViewClickListeners(mappingValues, viewHolder.itemView);
        }

        viewHolder.itemView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the view when there is no text or the view allows no lines; INVISIBLE keeps the row's
     * layout space.
     */
    private void setupTextView(String data, TextView textView) {
        if(textView != null) {
            if (Strings.isNullOrEmpty(data) || textView.getMaxLines() <= 0) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                // With three max lines the cap is 450, so a 500-character string is cut to 450 and
                // ellipsized. The `maxChars > 0` test skips truncation when the product is not
                // positive, as when it overflows int.
                int maxChars = MAX_CHARS_SINGLELINE * textView.getMaxLines();
                if (maxChars > 0 && data.length() > maxChars) {
                    data = data.substring(0, maxChars);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                }
                textView.setText(data);
                textView.setVisibility(View.VISIBLE);
            }
            // Expose the text to accessibility services
            textView.setContentDescription(data);
        }
    }

    private void setupBadgeTextView(String data, TextView badgeTextView) {
        if(badgeTextView != null) {
            // A badge that does not parse or equals zero is hidden; otherwise only the integer
            // part is shown, so 3.7 displays as 3.
            Float badgeNumber = CouchTyper.toFloat(data);
            if (badgeNumber == null || badgeNumber == 0) {
                badgeTextView.setVisibility(View.INVISIBLE);
            } else {
                String badgeNumberWithoutFloatingPoint = String.valueOf(badgeNumber.intValue());
                badgeTextView.setText(badgeNumberWithoutFloatingPoint);
                badgeTextView.setVisibility(View.VISIBLE);
            }
        }
    }



    /**
     * Loads the placeholder first and starts the real image only from the placeholder's completion
     * or failure callback. The real image therefore replaces the placeholder once it arrives.
     */
    protected void loadAndScaleImage(final String imageUrl, final ImageView iconView, final View viewToAdjust, final I data, final String placeholderUrl) {
        // ImageLoader can't handle blank urls. Don't wait for the view to adjust on blank urls.
        if(Strings.isNullOrEmpty(imageUrl) && Strings.isNullOrEmpty(placeholderUrl)) {
            if (iconView != null) {
                iconView.setImageBitmap(null);
            }
            return;
        }

        if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
            // Cancels any load still pending on a recycled view, so an earlier row's image cannot
            // arrive after this one's.
            Imager.cancelDisplayTask(iconView);

            Imager.displayImage(placeholderUrl, iconView, new Imager.PrireRoLoadingListener() {
                @Override
                public void onLoadingFailed(String s, ImageView imageView) {
                    if(!Strings.isNullOrEmpty(imageUrl)){
                        // Passing false means a failed real image hides the view, because there is
                        // no placeholder to fall back on.
                        loadImage(imageUrl, iconView, viewToAdjust, data, false);
                    }
                }

                @Override
                public void onLoadingComplete(String s, ImageView imageView, Bitmap bitmap, GifAnimationDrawable gifAnimationDrawable) {
                    if(!Strings.isNullOrEmpty(imageUrl)){
                        // Passing true keeps the placeholder visible if the real image then fails.
                        loadImage(imageUrl, iconView, viewToAdjust, data, true);
                    }
                }
            });
        }
    }

    private void loadImage(final String imageUrl, final ImageView iconView, final View viewToAdjust, final I data,
                           final Boolean placeHolderPresent) {
        final ScaleMode scaleMode;
        // No need to scale the image again if it's already laid out at the proper width. Would
        // cause visual issues because the image would alter its layout after getting its data.
        // But recalculate if the view isn't laid out properly
        if (!Imager.isUrlLoaded(iconView, imageUrl)) {
            // Scale settings are recomputed only when this URL is not already shown in the view.
            scaleMode = data.imageScaleMode;

            // Keep the current scale type for wrap-content images in aspect-fill mode
            if (iconView.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT ||
                    scaleMode != ScaleMode.ASPECT_FILL) {

                iconView.setScaleType(scaleMode.getImageViewScaleType());
            }

            NavFragment.RowRenderType rowRenderType = getNavDoc().getRowRenderType();

            // View bounds follow the image's aspect ratio only for full-image and banner rows in
            // ASPECT_FIT or UNDEFINED mode, letting the view's height track the image.
            boolean useAdjustBoundsAspectRatio =
                    (rowRenderType == NavFragment.RowRenderType.FullImageRow || rowRenderType == NavFragment.RowRenderType.BannerRow) &&
                    (scaleMode == ScaleMode.ASPECT_FIT || scaleMode == ScaleMode.UNDEFINED);

            iconView.setAdjustViewBounds(useAdjustBoundsAspectRatio);

            Imager.displayImage(imageUrl, iconView, new Imager.PrireRoLoadingListener() {
                @Override
                public void onLoadingFailed(String s, ImageView imageView) {
                    // With no placeholder, a failed load clears and hides the view; otherwise the
                    // placeholder stays.
                    if(!placeHolderPresent) {
                        iconView.setImageDrawable(null);
                        iconView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onLoadingComplete(String s, ImageView imageView, Bitmap bitmap, GifAnimationDrawable gifAnimationDrawable) {
                    viewToAdjust.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The image is already loaded, so only a global layout pass is dispatched, letting
            // layout listeners recompute without reloading.
            iconView.getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    protected boolean getClickListenersActive() {
        return mClickListenersActive;
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    protected JsonNode getNavThemeDirectives() {
        // MissingNode lets callers navigate the directives without null checks.
        return mNavThemeDirectives != null ? mNavThemeDirectives : MissingNode.getInstance();
    }

    protected JsonNode getRowDirectives() {
        EventTheme currentTheme = getThemeHelper().getEventTheme();
        // Combines the current event theme's row style for this render type with the navigation
        // directives and the document's row override.
        return currentTheme.getRow(getRowRenderType(), getNavThemeDirectives(), getNavDoc().getRowThemeOverride());
    }

    protected View inflateView(int layout, ViewGroup parent, Pair<I, RenderValues> rowInfo) {
        // `attachToRoot` is false, so the view comes back detached; `setupDataViews` adds it to
        // the container itself.
        return mLayoutInflater.inflate(layout, parent, false);
    }

    private void setupDataViews(ViewGroup dataViewContainer, List<Pair<? extends BaseRowInfo, Map<String, Object>>> data) {
        // An empty list hides the container, and a refill with rows shows it again. With an empty
        // list the loop below does nothing and the cleanup removes every child.
        if (data.isEmpty()) {
            dataViewContainer.setVisibility(View.GONE);
        } else {
            dataViewContainer.setVisibility(View.VISIBLE);
        }

        // Child i is reused when it exists; a new row is inflated and appended only past the
        // current child count.
        int i;
        for (i = 0; i < data.size(); i++) {
            // Each row gets its own RenderValues, so theming and the click listener of one row
            // never see another row's mappings.
            RenderValues renderValues = new RenderValues();
            Pair<? extends BaseRowInfo, Map<String, Object>> maps = data.get(i);
            renderValues.putAll(maps.second);

            H viewHolderItem;
            View rowView = dataViewContainer.getChildAt(i);
            if (rowView == null) {
                rowView = inflateView(dataViewContainer, new Pair(maps.first, renderValues));
                dataViewContainer.addView(rowView);

                viewHolderItem = createViewHolder(rowView);
            } else {
                viewHolderItem = createViewHolder(rowView);
                themeView(viewHolderItem, renderValues);
            }

            setupViews(viewHolderItem, (I) maps.first, renderValues);
            themeView(viewHolderItem, renderValues);
        }

        // remove any residual previously up-inflated views
        for (i = dataViewContainer.getChildCount() - 1; i > data.size() - 1; i--) {
            // Counting down keeps the indexes of children not yet removed stable; five children
            // and three rows remove index 4, then index 3.
            dataViewContainer.removeViewAt(i);
        }
    }

    /**
     * Renders the key's template with Mustache when one exists, otherwise uses the raw data-source
     * mapping. An empty result or any exception yields null, so a key with neither mapping
     * produces null.
     */
    protected String renderString(RenderValues mappings, String key) {
        String value = null;
        try {
            String template = getNavDoc().getRenderMapping(key);
            value = Strings.emptyToNull(! Strings.isNullOrEmpty(template) ?
                    MustacheHelper.execute(template, mappings) :
                    getNavDoc().getDataSourceMapping(key));
        }
        catch (Exception e) {

        }
        return value;
    }

    protected void setClickListenersActive(boolean value) {
        mClickListenersActive = value;
    }

    public void setThemeDirectives(JsonNode directives) {
        mNavThemeDirectives = directives;
    }

    protected void setViewClickListeners(final RenderValues mappingValues, View view) {
        // Uses the clicked view's context rather than the application context when running the
        // events.
        final Context ctx = view.getContext();
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The event specs are read at click time, so the document's current events run,
                // not those present when the listener was attached.
                List<NavEvent> navEventSpecs = getNavDoc().getNavEventSpecs();
                NavEventsUtils.runEvents(navEventSpecs, mappingValues, ctx);
            }

        });
    }

    /**
     * Row directives are fetched again on each call, then applied to the background and to each
     * sub-view the holder found; absent sub-views are skipped.
     */
    public void themeView(H viewHolder, RenderValues rowThemeMappings) {
        JsonNode rowDirectives = getRowDirectives();
        Themer.themeBackgroundView(viewHolder.itemView, rowDirectives, rowThemeMappings);
        if (viewHolder.titleView != null) {
            Themer.themeTextView("title", viewHolder.titleView, rowDirectives, rowThemeMappings);
        }
        if (viewHolder.subtitleView != null) {
            Themer.themeTextView("subtitle", viewHolder.subtitleView, rowDirectives, rowThemeMappings);
        }
        if(viewHolder.badgeView != null) {
            Themer.themeTextView("badge", viewHolder.badgeView, rowDirectives, rowThemeMappings);
        }
        if (viewHolder.arrow != null) {
            Themer.themeArrow("list_row", viewHolder.arrow, rowDirectives, rowThemeMappings);
        }
        if (viewHolder.imageView != null) {
            Themer.themeImageView("image_view", viewHolder.imageView, rowDirectives, rowThemeMappings);
        }
    }

    protected NavFragment.RowRenderType getRowRenderType() {
        return getNavDoc().getRowRenderType();
    }

    /**
     * Finds its sub-views by fixed ids; any id missing from the layout leaves that field null, and
     * the setup and theme code skip null fields.
     */
    public static class BaseRowViewHolder {
        public View itemView;
        public TextView titleView, subtitleView;
        public ImageView imageView;
        public TextView badgeView;
        public ImageView arrow;

        public BaseRowViewHolder(View rowView) {
            itemView = rowView;
            titleView = (TextView) rowView.findViewById(R.id.title);
            subtitleView = (TextView) rowView.findViewById(R.id.subtitle);
            imageView = (ImageView) rowView.findViewById(R.id.image);
            badgeView = (TextView) rowView.findViewById(R.id.badge);
            imageView = (ImageView) rowView.findViewById(R.id.image);
            arrow = (ImageView) rowView.findViewById(R.id.image_arrow);
        }
    }

    /**
     * The row info object comes from the `createInfoObject` hook, and the scale mode is parsed
     * from the rendered `img_scale_mode` text.
     */
    public I preCalculateRow(RenderValues rv) {
        I bri = createInfoObject();
        bri.title = renderString(rv, TITLE);
        bri.subtitle = renderString(rv, SUBTITLE);
        bri.badge = renderString(rv, BADGE);
        bri.img = renderString(rv, IMG);
        bri.placeHolder = renderString(rv, PLACEHOLDER);
        bri.imageScaleMode = ScaleMode.fromString(renderString(rv, IMG_SCALE_MODE));

        return bri;
    }

    protected I createInfoObject() {
        return (I) new BaseRowInfo();
    }
}
