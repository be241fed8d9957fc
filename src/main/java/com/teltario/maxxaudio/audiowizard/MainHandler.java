/*
 * Runs the activity's two start-up steps on the handler's thread. Message 1 builds the views,
 * shows the effect or surround panel, makes the root visible and posts message 0. Message 0 reads
 * the current state from dtsService, then refreshes the views and the options menu, which message
 * 1 has set up.
 */
package com.teltario.maxxaudio.audiowizard;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * handler class for processing messages
 */
/*default package*/ final class MainHandler extends Handler {
  final MainActivity activity;

  MainHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 0:
        if (activity.optimized) {
          activity.selectSurroundValues();
        } else {
          activity.multiChannel = AudioWizardUtil.isMultiChannel();
          // advancedMode is true when the service is in tuning mode or reports itself supported.
          if (AudioWizardUtil.dtsService.isTuningMode() || AudioWizardUtil.dtsService.isSupported()) {
            activity.advancedMode = true;
          } else {
            activity.advancedMode = false;
          }

          if (activity.advancedMode) {
            // selectedMode is read from the balance only in advanced mode; otherwise it keeps its
            // earlier value.
            activity.selectedMode = AudioWizardUtil.getDeviceCode(AudioWizardUtil.dtsService.getBalance());
          }
          activity.applyAudioState(activity.advancedMode);
        }

        activity.refreshViews();
        activity.invalidateOptionsMenu();
        break;

      case 1:
        activity.initViews();

        if (!activity.optimized) {
          activity.showEffectPanel();
        } else {
          activity.showSurroundPanel();
        }
        activity.rootView.setVisibility(View.VISIBLE);
        // Posted rather than called directly, so message 0 runs only after this message finishes,
        // including layoutToggleSwitch.
        sendMessage(obtainMessage(0));
        activity.layoutToggleSwitch(false);
        break;
    }
    super.handleMessage(msg);
  }
}
