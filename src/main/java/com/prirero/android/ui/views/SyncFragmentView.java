/*
 * Drives a loading screen made of a themed splash background, a loading box with text, a
 * determinate progress bar, a spinner and a rotating sponsor image. The constructor calls
 * setupViews, which creates the holder once, sets the translated loading text and starts theming.
 * Theming finishes in the callback given to setBackgroundImage, which styles the widgets,
 * positions the loading box and only then makes it visible. startSponsors runs a task every two
 * seconds on one background thread. It cycles through the sponsor images listed in the event
 * database's "theme" document, caches decoded bitmaps and posts each display change to the main
 * thread. destroyView shuts that executor down.
 */
package com.prirero.android.ui.views;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncFragmentView extends CoreFragmentView {

    protected SyncViewHolder mViewHolder;

    public SyncFragmentView(CoreFragment frg, View root) {
        // The superclass gets null as its second argument. setupViews runs right away so the
        // holder exists before any other method uses mViewHolder.
        super(frg, null, root);
        setupViews();
    }

    @Override
    public SyncViewHolder getViewHolder() {
        return mViewHolder;
    }

    @Override
    public void showProgressBar() {
        mViewHolder.progressBar.setVisibility(View.VISIBLE);
    }

    public void setProgress(int progress) {
        mViewHolder.progressBar.setProgress(progress);
    }

    public void setLoadingText(String loadingText) {
        mViewHolder.progressText.setText(loadingText);
    }

    @Override
    public void setupViews() {
        // Because of the null check, a repeated setupViews reuses the existing holder instead of
        // looking the views up again.
        if (mViewHolder == null)
            mViewHolder = new SyncViewHolder(mFragmentView);

        mViewHolder.progressText.setText(getTrHelper().findBundled("general.loading_data"));
        themeViews();
    }

    @Override
    protected void themeViews() {
        final JsonNode navDirectives = getNavThemeDirectives();

        String backgroundImage = mApp.isTablet() ? "background_tablet.png" : "background_phone.png";
        // All widget styling waits for this callback, so the loading box becomes visible only
        // after the background image has been applied.
        getThemeHelper().setBackgroundImage(backgroundImage, mViewHolder.splash, new Runnable() {
            @Override
            public void run() {
                mViewHolder.splash.setAlreadyRendered(false);
                Themer.themeTextView("title", mViewHolder.progressText, navDirectives);
                Themer.themeMaterialProgressBar("progress_view", mViewHolder.progressBar, navDirectives);
                Themer.themeBackgroundRoundedCorners("loading_view", mViewHolder.loadingLayout, navDirectives, 10);
                // The endless spinner is themed only when DeviceHelper.isLollipop() returns true;
                // otherwise it keeps its default look.
                if (DeviceHelper.isLollipop()) {
                    Themer.themeEndlessProgressWheel("activity_indicator", mViewHolder.spinner, navDirectives);
                }
                // The box is positioned before it is made visible, so it first appears at its
                // themed top margin.
                reOrderViews();
                mViewHolder.loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    @Override
    public JsonNode getNavThemeDirectives() {
        return getThemeHelper().getEventTheme().getNav("instantiation_nav");
    }

    public void reOrderViews() {
        // Reads the same "instantiation_nav" section as getNavThemeDirectives and passes the
        // display height in pixels as the base for the loading box's top margin.
        JsonNode navDirectives = getThemeHelper().getEventTheme().getNav("instantiation_nav");
        Display display = getFragment().getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Themer.themeViewTopMargin("loading_view", mViewHolder.loadingLayout, navDirectives, size.y);
    }

    public void destroyView() {
        // Shutting the executor down cancels further runs of the periodic sponsor task. After
        // this, the executor rejects any new startSponsors call.
        if (sponsorsExecutor != null) sponsorsExecutor.shutdown();
    }

    /**
     * A single thread runs each sponsor tick in turn, so the ticks never overlap and the task's
     * own fields are touched by one thread only.
     */
    private ScheduledExecutorService sponsorsExecutor = Executors.newSingleThreadScheduledExecutor();

    public void startSponsors() {
        // Runs at once and then every 2 seconds. The runnable's fields last across runs: doc is
        // read once, cpt counts ticks and decoded images stay cached by slot index.
        sponsorsExecutor.scheduleAtFixedRate(new Runnable() {
            private JsonNode doc;
            // Starts at -1 so that the first counted tick selects slot 0.
            private int cpt = -1;
            private Map<Integer, BitmapDrawable> sponsorImages = new HashMap<Integer, BitmapDrawable>();

            @Override
            public void run() {
                PrireRoDatabase eventDb = mApp.getActiveEvent().getDeviceDatabase();
                // With no event database the tick does nothing, and cpt does not advance.
                if (eventDb == null) {
                    // No event database available, nothing to show
                } else {
                    cpt++;

                    Display display = getFragment().getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int screenWidth = size.x;
                    int screenHeight = size.y;

                    // The theme document is read only while doc is still null. If the read fails,
                    // the tick returns and the next tick tries again, though cpt has already
                    // advanced.
                    if (doc == null) {
                        try {
                            doc = eventDb.get(JsonNode.class, "theme");
                        } catch (IOException e) {
                            return;
                        }
                    }

                    // Get sponsors theme
                    String marginTopValue = doc.path("sponsors")
                            .path("margin_top").asText();
                    // The margin factor defaults to 1 when "margin_top" is missing, empty or
                    // unparseable. A missing path yields an empty string, and CouchTyper falls
                    // back to 1f.
                    Float margin = 1f;

                    if (marginTopValue != null && !marginTopValue.isEmpty()) {
                        margin = CouchTyper.toFloat(marginTopValue, 1f);
                    }

                    // Swapping makes screenWidth the shorter side, so the image gets the same size
                    // in portrait and landscape.
                    if (screenWidth > screenHeight) {
                        int tmp = screenWidth;
                        screenWidth = screenHeight;
                        screenHeight = tmp;
                    }

                    final int imageWidth;
                    if (CoreFragmentView.mApp.isTablet()) {
                        // Example: on a phone with a 1080x1920 screen, width = round(1080*0.8) =
                        // 864. Height = 864*10/16 = 540. With margin 1, the top margin is
                        // round((1920-540)*1) = 1380, which puts the image's bottom edge at the
                        // long-side length. A margin of 0.5 gives 690, which centres it.
                        imageWidth = (int) Math.round(screenWidth * 0.6);
                    } else {
                        imageWidth = (int) Math.round(screenWidth * 0.8);
                    }

                    // Sponsor images are sized to a fixed 16:10 aspect ratio.
                    final int imageHeight = Math.round(imageWidth * 10f / 16f);
                    final int marginTop = Math.round((screenHeight - imageHeight) * margin);

                    final JsonNode images = doc.path("sponsors")
                            .path("images");

                    // path() never returns null. A missing "images" node has size 0, so with no
                    // images listed nothing is shown.
                    if (images != null && images.size() != 0) {
                        // The slot cycles with the tick count. With 3 images, ticks 0,1,2,3 select
                        // slots 0,1,2,0.
                        final JsonNode tip = images.path(cpt % images.size());
                        InputStream bitmapFis;
                        final BitmapDrawable result;

                        try {
                            // A cached bitmap is reused for its slot. The attachment is read and
                            // decoded only on the first visit to each slot.
                            if (sponsorImages.get(cpt % images.size()) != null) {
                                result = sponsorImages.get(cpt % images.size());
                            } else {
                                // The attachment on the "theme" document is named by the entry's
                                // "name" field.
                                bitmapFis = eventDb.getAttachment("theme", tip.path("name").asText());
                                result = new BitmapDrawable(mApp.getResources(), BitmapFactory.decodeStream(bitmapFis));
                                sponsorImages.put(cpt % images.size(), result);
                                try {
                                    bitmapFis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            // When the attachment can't be read, this tick shows nothing. The next
                            // tick moves on to the next slot.
                            e.printStackTrace();
                            return;
                        }
                        result.setDither(true);


                        // This task runs on the executor thread, so the view changes are posted to
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Builds RelativeLayout params with the computed fixed size and
                                // top margin, centred horizontally, then swaps in the image and
                                // shows it.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.width = imageWidth;
                                params.height = imageHeight;
                                params.setMargins(0, marginTop, 0, 0);
                                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                mViewHolder.sponsors.setLayoutParams(params);
                                mViewHolder.sponsors.setImageDrawable(result);
                                mViewHolder.sponsors.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    public class SyncViewHolder extends FragmentViewHolder {
        protected final LinearLayout loadingLayout;
        public final FullScreenSplashImage splash;
        public final ImageView sponsors;
        protected final ProgressBar spinner;
        protected final TextView progressText;
        protected final MaterialProgressBarDeterminate progressBar;

        public SyncViewHolder(View view) {
            super(view);
            loadingLayout = (LinearLayout) view.findViewById(R.id.loading_view);
            splash = (FullScreenSplashImage) view.findViewById(R.id.splash);
            sponsors = (ImageView) view.findViewById(R.id.sponsors);
            spinner = (ProgressBar) view.findViewById(R.id.progress_loading);
            progressText = (TextView) view.findViewById(R.id.text_loading);
            progressBar = (MaterialProgressBarDeterminate) view.findViewById(R.id.activation_horizontal_progress);
        }
    }

}
