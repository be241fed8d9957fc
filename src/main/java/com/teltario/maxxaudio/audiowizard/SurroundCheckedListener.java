package com.teltario.maxxaudio.audiowizard;

import android.widget.CompoundButton;

final class SurroundCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final VirtualSurroundActivity activity;

    SurroundCheckedListener(VirtualSurroundActivity virtualSurroundActivity) {
        this.activity = virtualSurroundActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only when the checked state differs from surroundEnabled, so a repeated callback
        // with the same state makes no second service call. The service is called before the flag
        // and views change.
        if (!isChecked) {
            if (activity.surroundEnabled) {
                AudioWizardUtil.dtsService.setBypass(false);
                activity.surroundEnabled = false;
                activity.applyEnabledState(false);
            }
        } else if (!activity.surroundEnabled) {
            AudioWizardUtil.dtsService.setBypass(true);
            activity.surroundEnabled = true;
            activity.applyEnabledState(true);
        }
    }
}
