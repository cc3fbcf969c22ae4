/*
 * Shows a carousel of slides loaded from the nav doc's source loader and remembers the current
 * page. Loaded slide data is cached in mData, so a rebuilt view reuses it without loading again,
 * while a reload always fetches fresh data. The pager position is saved and restored across
 * instance-state recreation and passed to the view each time slides are displayed.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.ui.views.CarouselFragmentView;

import java.util.List;
import java.util.Map;

public class CarouselNavFragment extends NavFragment<CarouselFragmentView> {
	protected CarouselFragmentView mView;
	/**
	 * Set through setPosition and saved with the state under "pager_position"; displaySlides
	 * passes it on as the starting page.
	 */
	protected int mPagerPosition;
	protected List<Map<String, Object>> mData;

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("pager_position", mPagerPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mPagerPosition = savedInstanceState.getInt("pager_position");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getView().setTag("with_pager");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateFragmentView(inflater, container, R.layout.fragment_carousel_nav);
		mView = new CarouselFragmentView(this, getNavDoc(), view);

		// Load resources
		if (mData == null) {
			mView.showProgressBar();

			getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
				@Override
				public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
					displaySlides(sourceItems);
					mView.hideProgressBar();
				}
			});

		} else {
			displaySlides(mData);
		}

		return mView.getView();
	}

	@Override
	protected void onReloadTriggered() {
		// Reloads the source and replaces the cached slides, without a progress bar.
		getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
			@Override
			public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
				displaySlides(sourceItems);
			}
		});
	}

	@Override
	public void setNavMenu() {
	}

	protected void displaySlides(List<Map<String, Object>> slidesData) {
		// Caches the list so onCreateView can redisplay it without loading again.
		mData = slidesData;
		mView.displaySlides(slidesData, mPagerPosition);
	}

	public void setPosition(int position) {
		mPagerPosition = position;
	}
}
