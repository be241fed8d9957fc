/*
 * Handles the positive button of the device selection dialog. It opens MainActivity and then,
 * unless the receiver's selectedIndex is 2, sends the matching profile name to dtsService and
 * closes the dialog. The receiver's selectedIndex is shared state that is written while the user
 * picks list items.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;

/**
 * click listener for handling the positive button on the tuning dialog
 */
final class DeviceDialogClickListener implements DialogInterface.OnClickListener {
  final HeadPhoneReceiver receiver;
  final Context context;
  final int type;
  final SparseArray nameList;
  final SparseArray altNameList;

  DeviceDialogClickListener(HeadPhoneReceiver receiver, Context context, int type,
                            SparseArray nameList, SparseArray altNameList) {
    this.receiver = receiver;
    this.context = context;
    this.type = type;
    this.nameList = nameList;
    this.altNameList = altNameList;
  }

  /**
   * launches the Audio Wizard Main Activity and selects the device
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      Intent intent = new Intent(context, MainActivity.class);
      // Starting an activity from a context that is not an activity requires
      // FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);

      // With index 2 the activity still opens, but no profile is set and the dialog stays up. Type
      // 2 reads the name from nameList; any other type reads it from altNameList.
      if (receiver.selectedIndex != 2) {
        AudioWizardUtil.dtsService.setProfile(type == 2 ?
                (String) nameList.get(receiver.selectedIndex) :
                (String) altNameList.get(receiver.selectedIndex));
        dialog.dismiss();
      }
    }
  }
}
