/*
 * Maps the surround switch onto dtsService.setBypass and the activity's surroundEnabled flag, and
 * updates the enabled state of the surround controls. A callback that matches the current flag
 * does nothing.
 */
package com.teltario.maxxaudio.audiowizard;

import android.widget.CompoundButton;

/**
 * check listener for the surround switch
 */
final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
  final MainActivity activity;

  SwitchCheckListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (!isChecked) {
      if (activity.surroundEnabled) {
        // The switch state goes straight through: off sends false and on sends true.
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
