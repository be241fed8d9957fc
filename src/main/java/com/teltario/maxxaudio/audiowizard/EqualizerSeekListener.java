/*
 * Applies moves of the two surround sliders. The angle bar updates angleIndex and calls
 * setSpeaker; any other bar is treated as the size bar and updates sizeIndex and calls setTone.
 * Both paths then pick the matching preview image.
 */
package com.teltario.maxxaudio.audiowizard;

import android.widget.SeekBar;

final class EqualizerSeekListener implements SeekBar.OnSeekBarChangeListener {
  final MainActivity activity;

  EqualizerSeekListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (seekBar == activity.angleSeekBar) {
      activity.angleIndex = progress;
      // the speaker angle is passed to the service in reverse order
      activity.angleText.setText(activity.angleValues[activity.angleIndex] + "\u00b0");
      // Progress 0 sends 2, 1 sends 1, and 2 sends 0.
      AudioWizardUtil.dtsService.setSpeaker(2 - progress);
    } else {
      activity.sizeIndex = progress;
      // speaker size is one of the values given by sizeValues
      activity.sizeText.setText(String.valueOf(activity.sizeValues[activity.sizeIndex]));
      AudioWizardUtil.dtsService.setTone(activity.sizeValues[progress]);
    }

    // The images form a grid of three angles per size, so sizeIndex 1 with angleIndex 2 picks
    // entry 1*3+2 = 5.
    activity.surroundImage.setImageResource(activity.surroundImages[activity.sizeIndex * 3 + activity.angleIndex]);
    activity.surroundImage.invalidate();
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {

  }
}
