package com.teltario.maxxaudio.audiowizard;

import android.view.ViewTreeObserver;

/**
 * Fires on every global layout pass, so both calls run again on each relayout, not only the first.
 */
final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final MainActivity activity;

  LayoutReadyListener(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * once the layout has been loaded, this updates the layout and applies
   * the current effect state.
   */
  @Override
  public final void onGlobalLayout() {
    activity.updateLayout();
    activity.applyEffectState(activity.effectStatus);
  }
}
