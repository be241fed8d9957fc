/*
 * Exposes a list of ready-made page views to a ViewPager, where each page view serves as its own
 * key object, so isViewFromObject compares by identity.
 */
package com.teltario.maxxaudio.audiowizard;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class ViewListPagerAdapter extends PagerAdapter {
    /**
     * Holds the caller's list itself, so later changes to that list change what the pager sees.
     */
    private List<ViewGroup> pages;

    public ViewListPagerAdapter(List<ViewGroup> pages) {
        this.pages = pages;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The range check skips removal when the list has shrunk below the position, as happens
        // after the list is cleared.
        if (position <= pages.size() - 1) {
            container.removeView(pages.get(position));
        }
    }

    @Override
    public final int getCount() {
        return pages.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position), 0);
        return pages.get(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
