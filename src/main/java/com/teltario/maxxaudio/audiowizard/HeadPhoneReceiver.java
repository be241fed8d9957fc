package com.teltario.maxxaudio.audiowizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

public class HeadPhoneReceiver extends BroadcastReceiver {
  /**
   * new Handler() binds to the looper of the thread that first initializes this class.
   */
  private static Handler uiHandler = new Handler();
  private AWApplication app;
  /**
   * Read by the dialog listeners as a key into the name maps. It is never reset, so it keeps its
   * old value when no name matches.
   */
  int selectedIndex = 0;

  /**
   * sets up the device selection dialog according to the current device mode
   */
  final void showDeviceDialog(final Context context) {
    // Get states and list
    final boolean tuningMode = AudioWizardUtil.dtsService.isTuningMode();
    final String deviceName = AudioWizardUtil.dtsService.getProfileName();
    final String[] deviceNames = AudioWizardUtil.getDeviceNames(tuningMode, context.getResources());
    final int[] deviceIcons = tuningMode ? AudioWizardUtil.getDefaultIconIds(): AudioWizardUtil.getAltIconIds();

    // Type 2 means tuning mode and 1 otherwise. The type picks the name map, the icons, and
    // whether a showing dialog is kept.
    final int type = tuningMode ? 2 : 1;

    // Dismiss dialog if it's no longer relevant
    if (app.tuningDialog != null && app.tuningDialog.isShowing()) {
      if (app.tuningDialog.getType() == type) {
        return; // We're done (dialog is already up with same type)
      } else {
        // Else, it's out of date, get rid of it
        app.tuningDialog.dismiss();
        app.tuningDialog = null;
      }
    }

    // Show dialog
    if (Settings.canDrawOverlays(context)) {
      // user must allow Audio Wizard to draw overlays to show popup

      final DialogInterface.OnClickListener clickListener;
      final ListView list;
      final ListAdapter adapter;
      final SparseArray<String> nameList = AudioWizardUtil.getDeviceNameMapOne();
      final SparseArray<String> altNameList = AudioWizardUtil.getDeviceNameMapTwo();

      list = new ListView(context);
      OptionItem[] options = new OptionItem[deviceNames.length];
      final int icon = (type == 2) ? R.drawable.audiowizard_icon_default_type_2 : R.drawable.audiowizard_icon_default_type_1;
      // The first three rows use deviceIcons, so it must cover every existing index among 0..2.
      // Later rows all use the type's default icon.
      for (int i = 0; i < deviceNames.length; i++) {
        // set icons of speaker and headphone for different types
        options[i] = new OptionItem((i > 2) ? icon : deviceIcons[i], deviceNames[i]);
        // An icon id of 0 disables that row.
        if (options[i].getIconRes() == 0) options[i].disabled = true;
      }
      adapter = new OptionAdapter(context, R.layout.aw_option_item, options);
      list.setOnItemClickListener(new DeviceItemClickListener(this, adapter));
      list.setAdapter(adapter);

      // Find the selected index from the current device name
      if (deviceName != null) {
        // The matched map key becomes selectedIndex, so map keys must equal list positions.
        final SparseArray nameMap = type == 2 ? nameList : altNameList;
        for (int i = 0; i < nameMap.size(); i++) {
          if (deviceName.equals(nameMap.valueAt(i))) {
            selectedIndex = nameMap.keyAt(i);
            break;
          }
        }

        ((OptionAdapter) adapter).setSelectedIndex(selectedIndex);
      } else {
        // With no profile name, the list only scrolls to the top and selectedIndex keeps its
        // previous value.
        list.setSelection(0);
      }
      clickListener = new DeviceDialogClickListener(this, context, type, nameList, altNameList);
      app.tuningDialog = new CountdownDialog(context, uiHandler, type, clickListener);
      app.tuningDialog.setTitle(R.string.changedeviceheading);
      app.tuningDialog.setView(list);
      // This window type shows the dialog from a receiver with no activity. It depends on the
      // overlay permission checked above.
      app.tuningDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      app.tuningDialog.show();
    }
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    app = (AWApplication) context.getApplicationContext();
    // Stops lower-priority receivers from getting this broadcast when it is an ordered one.
    abortBroadcast();

    // Without overlay permission nothing happens, not even creating the service.
    if (Settings.canDrawOverlays(context)) {
      if (AudioWizardUtil.dtsService == null) {
        AudioWizardUtil.dtsService = new AudioWizardCore(context.getApplicationContext());
      }

      // While the service is unbound, the dialog is shown later from the connected callback
      // instead of now.
      if (!AudioWizardUtil.dtsService.isServiceBound()) {
        // After service is connected, use callback to show device dialog
        AudioWizardUtil.dtsService.setConnectedListener(new HeadPhoneServiceListener(this, intent, context));
      } else {
        showDeviceDialog(context);
      }
    }
  }
}
