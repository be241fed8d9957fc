/*
 * Reacts to the main on/off switch. It turns auto EQ on or off in the shared dtsService, mirrors
 * the new state in the activity's effectStatus and panels, and shows a short toast. Both branches
 * check effectStatus first, so a callback that matches the stored state only refreshes the views.
 */
package com.teltario.maxxaudio.audiowizard;

import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

/**
 * handles flipping the on/off button
 */
final class AudioToggleListener implements CompoundButton.OnCheckedChangeListener {
  final MainActivity activity;

  AudioToggleListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    Log.d("AudioWizardMainPage", "onCheckedChanged");
    if (!isChecked) {
      // When the switch reports off but effectStatus is already false, this check skips the
      // service call, the panel changes and the toast.
      if (activity.effectStatus) {
        AudioWizardUtil.dtsService.setAutoEq(false);
        activity.effectStatus = false;
        activity.applyEffectState(false);

        // The mode label and surround controls follow the toggle only when optimized is set.
        if (activity.optimized) {
          activity.modeLabel.setTextColor(activity.getResources().getColor(R.color.aw_textaccentColorInverted));
          activity.modeLabel.setEnabled(false);
          activity.applyEnabledState(false);
        }

        activity.showSurroundPanel();

        Toast.makeText(activity.mContext, R.string.audio_off, Toast.LENGTH_SHORT).show();
      }
    } else if (!activity.effectStatus) {
      AudioWizardUtil.dtsService.setAutoEq(true);
      activity.effectStatus = true;
      activity.applyEffectState(true);

      if (activity.optimized) {
        activity.modeLabel.setEnabled(true);
        activity.modeLabel.setTextColor(activity.getResources().getColor(R.color.aw_textaccentColor));
        // Restores the surround controls to the saved surroundEnabled value rather than forcing
        // them on, so a surround switch left off stays off.
        activity.applyEnabledState(activity.surroundEnabled);
      }

      if (!activity.optimized) {
        activity.showSurroundPanel();
        activity.showEffectPanel();
      }

      Toast.makeText(activity.mContext, R.string.audio_on, Toast.LENGTH_SHORT).show();
    }

    // Runs on every callback, including ones where nothing changed.
    activity.refreshViews();
  }
}
