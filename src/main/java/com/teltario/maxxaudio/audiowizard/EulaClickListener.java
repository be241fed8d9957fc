/*
 * Records the answer to the EULA dialog in the cta_eula_pref preferences. The positive button
 * calls n.c and stores use_internet as true; any other button stores false. CTA_SHOW_AGAIN copies
 * the state of the activity's checkbox.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

final class EulaClickListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  EulaClickListener(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * manages which button was pressed and takes the corresponding action
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    SharedPreferences.Editor editor = activity.getSharedPreferences("cta_eula_pref", Context.MODE_PRIVATE).edit();
    if (which == DialogInterface.BUTTON_POSITIVE) {
      Log.d("AudioWizardMainPage", "launchUserVoice");
      com.uservoice.uservoicesdk.n.c(activity.mContext);
      editor.putBoolean("use_internet", true);
    } else {
      editor.putBoolean("use_internet", false);
    }

    if (activity.showAgainCheckBox.isChecked()) {
      editor.putBoolean("CTA_SHOW_AGAIN", true);
    } else {
      editor.putBoolean("CTA_SHOW_AGAIN", false);
    }

    // commit writes to storage on the calling thread, so the values are saved before the click
    // handler returns.
    editor.commit();
  }
}
