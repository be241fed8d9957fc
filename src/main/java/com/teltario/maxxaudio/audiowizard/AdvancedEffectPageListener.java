package com.teltario.maxxaudio.audiowizard;

import android.support.v4.view.ViewPager;

/**
 * Keeps currentPage in step with swipes, then calls updateTabSelection just as the tab clicks do.
 */
final class AdvancedEffectPageListener extends ViewPager.SimpleOnPageChangeListener {
    final AdvancedEffectSettingActivity activity;

    AdvancedEffectPageListener(AdvancedEffectSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(int position) {
        activity.currentPage = position;
        AdvancedEffectSettingActivity.updateTabSelection(activity);
    }
}
