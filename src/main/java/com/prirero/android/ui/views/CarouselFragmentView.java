/*
 * Shows a nav document's slides in a ViewPager with a dot indicator. The constructor picks the
 * render type and its inflater once, wires the adapter and page listener, then themes the toolbar
 * and indicator. displaySlides later swaps the slide list and refreshes both pager and indicator
 * from it, and page selections are passed to the fragment as its position.
 */
package com.prirero.android.ui.views;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.fragments.CarouselNavFragment;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.RenderValues;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Slides of a nav document in a pager with page dots. Each slide is drawn by the document's row
 * inflater (a full image row by default) and a tap runs the document's events with its values.
 */
public class CarouselFragmentView extends NavFragmentView<CarouselNavFragment> {
    protected final CarouselViewHolder mHolder;
    protected final NavFragment.RowRenderType mRowRenderType;
    protected final BaseRowInflater mInflater;
    protected List<Map<String, Object>> mSlides = new ArrayList<>();

    public CarouselFragmentView(CarouselNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new CarouselViewHolder(view);
        // When the document names no render type, FullImageRow is used, so the inflater is never
        // looked up from a null type.
        mRowRenderType = navDoc.getRowRenderType() != null ? navDoc.getRowRenderType() : NavFragment.RowRenderType.FullImageRow;
        mInflater = mRowRenderType.getInflater(navDoc);
        mHolder.pager.setAdapter(new SlidesAdapter());
        mHolder.indicator.setViewPager(mHolder.pager);
        // The listener goes on the indicator rather than the pager because setViewPager attaches
        // the indicator to the pager, and the indicator forwards page events to this listener.
        mHolder.indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getNavFragment().setPosition(position);
            }
        });
        setupViews();
    }

    @Override
    public CarouselViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        setupToolBar();
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
        Themer.themeCirclePagerIndicator("page_indicator", mHolder.indicator, getNavThemeDirectives());
    }

    public void displaySlides(List<Map<String, Object>> slides, int startPosition) {
        // The list is copied so later changes to the caller's list do not alter what getCount
        // reports until the next call.
        mSlides = new ArrayList<>(slides);
        mHolder.pager.getAdapter().notifyDataSetChanged();
        mHolder.indicator.notifyDataSetChanged();
        // Clamps the start to the last slide and skips the jump for an empty list, where size
        // minus one would be -1; e.g. startPosition 7 with 3 slides opens slide 2, without scroll
        // animation.
        if (!mSlides.isEmpty()) mHolder.pager.setCurrentItem(Math.min(startPosition, mSlides.size() - 1), false);
    }

    protected class SlidesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mSlides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so a new slide list replaces pages already built.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets its own RenderValues, captured by its click listener, so a tap runs
            // the events of the slide it was built from.
            final RenderValues rv = new RenderValues(mSlides.get(position));
            // Builds the slide through the inflater's sequence: precalculated info, view fetched
            // with the theme directives, view holder, content setup, then theming.
            BaseRowInflater.BaseRowInfo info = mInflater.preCalculateRow(rv);
            mInflater.setThemeDirectives(getNavThemeDirectives());
            View slide = mInflater.fetchViewForAdapter(new Pair<>(info, rv), container, getNavThemeDirectives(), mRowRenderType);
            BaseRowInflater.BaseRowViewHolder holder = mInflater.createViewHolder(slide);
            mInflater.setupViews(holder, info, rv);
            mInflater.themeView(holder, rv);
            slide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNavFragment().executeEvents(rv);
                }
            });
            // The page view itself is the page key returned to the pager, which is what
            // isViewFromObject compares against.
            container.addView(slide);
            return slide;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public class CarouselViewHolder extends NavFragmentViewHolder {
        protected final ViewPager pager;
        protected final CirclePageIndicator indicator;

        public CarouselViewHolder(View view) {
            super(view);
            pager = (ViewPager) view.findViewById(R.id.pager);
            indicator = (CirclePageIndicator) view.findViewById(R.id.circles_indicator);
        }
    }
}
