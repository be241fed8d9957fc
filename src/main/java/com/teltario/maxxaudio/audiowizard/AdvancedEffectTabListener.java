package com.teltario.maxxaudio.audiowizard;

import android.view.View;

/**
 * Two tab ids set currentPage to 0 or 1, and a third calls refreshSettings(true). updateTabSelection runs
 * after every click, even for unknown ids.
 */
final class AdvancedEffectTabListener implements android.view.View.OnClickListener {
    final AdvancedEffectSettingActivity activity;

    AdvancedEffectTabListener(AdvancedEffectSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            default:
                break;

            case R.id.btnEffectTab:
                AdvancedEffectSettingActivity.refreshSettings(activity, true);
                break;

            case R.id.btnVolumeTab:
                activity.currentPage = 0;
                break;

            case R.id.btnEqualizerTab:
                activity.currentPage = 1;
                break;
        }
        AdvancedEffectSettingActivity.updateTabSelection(activity);
    }
}
