package com.teltario.maxxaudio.audiowizard;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Acts only when the view height differs from the one stored in lastLayoutHeight and viewsReady is
 * false.
 */
final class AdvancedEffectLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AdvancedEffectSettingActivity activity;
    final View view;

    AdvancedEffectLayoutListener(AdvancedEffectSettingActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        boolean toggled;
        if (activity.lastLayoutHeight != view.getHeight() && !activity.viewsReady) {
            activity.mHandler.sendMessage(activity.mHandler.obtainMessage(0));
            AdvancedEffectSettingActivity.updateTabSelection(activity);
            // The flag is consumed here, so refreshSettings(false) runs once per configuration change.
            if (activity.configurationChanged) {
                AdvancedEffectSettingActivity.refreshSettings(activity, false);
                activity.configurationChanged = false;
            }
            AdvancedEffectSettingActivity target;
            // viewsReady is inverted and the height stored, so the same height does not trigger
            // this block again.
            if (!activity.viewsReady) {
                target = activity;
                toggled = true;
            } else {
                target = activity;
                toggled = false;
            }
            target.viewsReady = toggled;
            activity.lastLayoutHeight = view.getHeight();
        }
    }
}
