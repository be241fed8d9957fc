package com.teltario.maxxaudio.audiowizard;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

/**
 * Message 0 rebuilds the tab pages, or finishes the activity when optimized is true. Other
 * messages are ignored.
 */
final class AdvancedEffectHandler extends Handler {
    final AdvancedEffectSettingActivity activity;

    AdvancedEffectHandler(AdvancedEffectSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (!activity.optimized) {
                    // The adapter holds this same list, so it is cleared and refilled before a new
                    // adapter wraps it.
                    activity.pages.clear();
                    ViewGroup layout = (ViewGroup) activity.findViewById(R.id.TabLayout);
                    // With checkSpecialDevice true, only the equalizer page remains and currentPage is 1.
                    // Otherwise the volume tab goes back at index 0, and the pages are volume then
                    // equalizer. The child count checks keep the tab from being removed or added
                    // twice.
                    if (AdvancedEffectSettingActivity.checkSpecialDevice(activity)) {
                        if (layout.getChildCount() == 2) {
                            layout.removeView(activity.volumeTabButton);
                        }
                        activity.currentPage = 1;
                        activity.pages.add(activity.equalizerPage);
                    } else {
                        if (layout.getChildCount() == 1 && activity.volumeTabButton != null) {
                            layout.addView(activity.volumeTabButton, 0);
                        }
                        activity.pages.add(activity.volumePage);
                        activity.pages.add(activity.equalizerPage);
                    }
                    activity.viewPager.setAdapter(new ViewListPagerAdapter(activity.pages));
                    AdvancedEffectSettingActivity.initCurveView(activity);
                    AdvancedEffectSettingActivity.updateTabSelection(activity);
                    AdvancedEffectSettingActivity.refreshSettings(activity, false);
                    break;
                } else {
                    activity.finish();
                    break;
                }
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
