/*
 * Turns the effect on when the speaker button is clicked and off for any other view this listener
 * is attached to, updating the output buttons before telling dtsService.
 */
package com.teltario.maxxaudio.audiowizard;

import android.view.View;

final class AdvancedEffectToggleListener implements android.view.View.OnClickListener {
    final AdvancedEffectSettingActivity activity;

    AdvancedEffectToggleListener(AdvancedEffectSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == activity.speakerButton.getId()) {
            activity.updateOutputButtons(true);
            AudioWizardUtil.dtsService.setEffectEnabled(true);
        } else {
            activity.updateOutputButtons(false);
            AudioWizardUtil.dtsService.setEffectEnabled(false);
        }
    }
}
