package com.teltario.maxxaudio.audiowizard;

import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Acts only when the view height differs from the one stored in pageScrollState and viewsReady is
 * false.
 */
final class AdvancedEffectLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AdvancedEffectSettingActivity activity;
    final View view;

    AdvancedEffectLayoutListener(AdvancedEffectSettingActivity advancedeffectsettingactivity, View view1) {
        activity = advancedeffectsettingactivity;
        view = view1;
    }

    @Override
    public final void onGlobalLayout() {
        boolean toggled;
        if (activity.pageScrollState != view.getHeight() && !activity.viewsReady) {
            Message message = activity.mHandler.obtainMessage(0);
            activity.mHandler.sendMessage(message);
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
            activity.pageScrollState = view.getHeight();
        }
    }
}
