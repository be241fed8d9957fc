/*
 * Subclass of b_2 whose bd and be return the two colour ids given at construction, and whose
 * primary colour is the activity's aw_colorPrimaryDark.
 */
package com.teltario.maxxaudio.audiowizard;

import com.uservoice.uservoicesdk.b_2;

final class ThemeColors extends b_2 {
  final MainActivity activity;
  final int lightColorId, darkColorId;

  ThemeColors(MainActivity activity, int lightColorId, int darkColorId) {
    super();
    this.activity = activity;
    this.lightColorId = lightColorId;
    this.darkColorId = darkColorId;
  }

  @Override
  public final int bd() {
    return lightColorId;
  }

  @Override
  public final int be() {
    return darkColorId;
  }

  @Override
  public final int getPrimaryColor() {
    // Resolved on each call from the activity's current resources.
    return activity.getResources().getColor(R.color.aw_colorPrimaryDark);
  }
}
