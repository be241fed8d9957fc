/*
 * Handles taps on the mode buttons. Preset buttons store a mode code in selectedMode; if the code
 * changed and modeLocked is off, it is sent to dtsService, as a surround code in advanced mode or
 * as a plain mode otherwise, and the views are refreshed. The custom and virtual surround buttons
 * open their own activities and leave selectedMode unchanged.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Intent;
import android.view.View;

/**
 * manages the event of selecting different modes
 */
final class ModeClickListener implements View.OnClickListener {
  final MainActivity activity;

  ModeClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    Intent intent = new Intent();
    // Saved so that the service is called only when the code actually changes; tapping the active
    // mode does nothing.
    int previousMode = activity.selectedMode;

    // get selected position and apply change
    switch (v.getId()) {
      case R.id.mode_classics:
        activity.selectedMode = 3;
        break;

      case R.id.mode_flat:
        activity.selectedMode = 2;
        break;

      case R.id.mode_movie:
        activity.selectedMode = 4;
        break;

      case R.id.mode_music:
        activity.selectedMode = 5;
        break;

      case R.id.mode_speech:
        activity.selectedMode = 7;
        break;

      case R.id.mode_clear_voice:
        activity.selectedMode = 9;
        break;

      case R.id.mode_super_treble:
        activity.selectedMode = 10;
        break;

      case R.id.mode_more_bass:
        activity.selectedMode = 11;
        break;

      case R.id.mode_custom:
        intent.setClassName(activity.mContext, AdvancedEffectSettingActivity.class.getName());
        // pass device mode to custom (manual) eq
        intent.putExtra("mode", activity.selectedMode);
        activity.startActivity(intent);
        break;

      case R.id.mode_virtual_surround:
        intent.setClassName(activity.mContext, VirtualSurroundActivity.class.getName());
        activity.startActivity(intent);
        break;

      // Unknown ids leave selectedMode as it was, so nothing is sent.
      default:
        break;
    }

    // update sound
    if (previousMode != activity.selectedMode && !activity.modeLocked) {
      if (activity.advancedMode) {
        AudioWizardUtil.dtsService.setSurround(MainActivity.toSurroundCode(activity.selectedMode));
      } else {
        AudioWizardUtil.dtsService.setMode(activity.selectedMode);
      }
      activity.refreshViews();

      // Labels are refreshed only on the non-advanced path.
      if (!activity.advancedMode) {
        activity.refreshLabels(true);
      }
    }
  }
}
