/*
 * Pager adapter over a fixed list of prepared containers. Each page is the container itself, which
 * is added to the pager when requested and removed when the pager drops it.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.form.layout.LayoutContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PagerAdapter} that shows one {@link LayoutContainer}
 * view per page.
 */

public class GroupsPagerAdapter extends PagerAdapter {
	private static final String TAG = "frm:";

	private final List<LayoutContainer> pages = new ArrayList<>();

	public GroupsPagerAdapter(List<LayoutContainer> allContainers) {
		// Copies the list, so later changes to the caller's list do not change the pages.
		this.pages.addAll(allContainers);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d(TAG, "view requested: " + position);

		LayoutContainer lc = this.pages.get(position);
		container.addView(lc);
		return lc;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return this.pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works as the page key because instantiateItem returns the added view itself.
		return view == object;
	}

	/**
	 * Can be used to get rendered containers.
	 * @return a list of all rendered containers.
	 */
	public List<LayoutContainer> getAllPages() {
		// Returns the adapter's own list, not a copy.
		return this.pages;
	}

	public LayoutContainer getPage(int index) {
		return this.pages.get(index);
	}
}
