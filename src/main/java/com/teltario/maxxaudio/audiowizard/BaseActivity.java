/*
 * Base for screens that show the output-device picker dialog. onResume checks RECORD_AUDIO: when
 * it is granted, it registers HeadphoneReceiver for the headphone-plug broadcast and calls
 * onWizardReady; otherwise it opens PermissionActivity and finishes. showOptionDialog fills a
 * CountdownDialog with OptionItems, ItemClickListener records the tapped row in selectedIndex, and
 * OptionClickListener turns that index into a profile when OK is pressed. A "show_tuning"
 * preference carries a pending dialog request across the permission redirect, and onPause
 * unregisters the receiver.
 */
package com.teltario.maxxaudio.audiowizard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class BaseActivity extends Activity {
    /**
     * Built in showOptionDialog; ItemClickListener and OptionClickListener cast it to
     * OptionAdapter, so they need the dialog to have been shown first.
     */
    ListAdapter adapter = null;
    protected CountdownDialog dialog = null;
    private BroadcastReceiver headphoneReceiver = new HeadphoneReceiver(this);
    private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
    /**
     * Shared with the listeners and not reset between dialogs, so a previous choice stays selected
     * if the current profile name matches no map entry.
     */
    int selectedIndex = 0;

    protected abstract void onWizardReady();

    /**
     * Tuning mode picks dialog type 2 with the default icons and name map one, otherwise type 1
     * with the alternate icons and map two. A dialog of the same type already showing is left
     * alone; one of the other type is dismissed and replaced.
     */
    protected final void showOptionDialog(boolean hasCountdown) {
        int i = 0;
        boolean tuning = AudioWizardUtil.dtsService.isTuningMode();
        String[] deviceNames = AudioWizardUtil.getDeviceNames(tuning, getResources());
        int[] iconRes = tuning ? AudioWizardUtil.getDefaultIconIds() : AudioWizardUtil.getAltIconIds();
        int type = tuning ? 2 : 1;
        if (this.dialog != null && this.dialog.isShowing()) {
            if (this.dialog.getType() == type) {
                return;
            }
            this.dialog.dismiss();
            this.dialog = null;
        }
        OptionItem[] items = new OptionItem[deviceNames.length];
        int disabledRes = type == 2 ? R.drawable.desk_movie_disable : R.drawable.cell_music_disable;
        for (int row = 0; row < deviceNames.length; row++) {
            // Rows 0 to 2 take their icons from iconRes and later rows get the disabled drawable;
            // with five names, rows 3 and 4 show that drawable. The disabled flag is set only when
            // the chosen icon id is 0.
            items[row] = new OptionItem(row <= 2 ? iconRes[row] : disabledRes, deviceNames[row]);
            if (items[row].getIconRes() == 0) {
                items[row].disabled = true;
            }
        }
        ListView listView = new ListView(this);
        listView.setOnItemClickListener(this.itemClickListener);
        this.adapter = new OptionAdapter(this, R.layout.option_item, items);
        listView.setAdapter(this.adapter);
        // The current profile name is matched against the map values, and the matching key becomes
        // the preselected row.
        String name = AudioWizardUtil.dtsService.getProfileName();
        if (name != null) {
            SparseArray nameMap = type == 2 ? AudioWizardUtil.getDeviceNameMapOne() : AudioWizardUtil.getDeviceNameMapTwo();
            while (i < nameMap.size()) {
                if (name.equals((String) nameMap.valueAt(i))) {
                    this.selectedIndex = nameMap.keyAt(i);
                    break;
                }
                i++;
            }
            ((OptionAdapter) this.adapter).setSelectedIndex(this.selectedIndex);
        } else {
            // With no profile name, the adapter keeps its own default selection of row 0.
            listView.setSelection(0);
        }
        this.dialog = new CountdownDialog(this, hasCountdown, type, new OptionClickListener(this, type));
        this.dialog.setTitle(R.string.tuning_dialog_title);
        this.dialog.setView(listView);
        this.dialog.show();
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, as when onResume took the
     * permission branch; that exception is caught here.
     */
    protected void onPause() {
        if (this.headphoneReceiver != null) {
            try {
                unregisterReceiver(this.headphoneReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    protected void onResume() {
        // The flag is read and then removed so it acts once; it is written back only when
        // redirecting to the permission screen.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showTuning = sharedPrefs.getBoolean("show_tuning", false);
        sharedPrefs.edit().remove("show_tuning").commit();
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            IntentFilter filter = new IntentFilter("com.teltario.action.headphone_plug");
            // Priority 101 places this receiver early in the ordered broadcast, and
            // HeadphoneReceiver then aborts it.
            filter.setPriority(101);
            registerReceiver(this.headphoneReceiver, filter);
            if (showTuning) {
                showOptionDialog(true);
            }
            // Called only after the receiver is registered and any pending dialog is shown.
            onWizardReady();
        } else {
            Intent intent = new Intent(getApplicationContext(), PermissionActivity.class);
            if (showTuning) {
                sharedPrefs.edit().putBoolean("show_tuning", true).commit();
            }
            startActivity(intent);
            finish();
        }
        super.onResume();
    }
}
