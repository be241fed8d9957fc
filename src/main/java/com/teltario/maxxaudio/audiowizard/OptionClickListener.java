/*
 * Runs when OK is pressed. It looks up selectedIndex in the name map matching the dialog type (2
 * uses map one, otherwise map two) and sends that name to the service as the profile. Index 2
 * sends nothing; for example, type 1 with index 0 calls setProfile with map two's entry for key 0.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.DialogInterface;
import android.util.Log;

final class OptionClickListener implements DialogInterface.OnClickListener {
    final BaseActivity owner;
    final int type;

    OptionClickListener(BaseActivity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (this.owner.selectedIndex != 2) {
            Log.d("BaseActivity", "Optimized headphone audio is " + ((OptionItem) this.owner.adapter.getItem(this.owner.selectedIndex)).getTitle());
            AudioWizardUtil.dtsService.setProfile(this.type == 2 ? AudioWizardUtil.getDeviceNameMapOne().get(this.owner.selectedIndex) : AudioWizardUtil.getDeviceNameMapTwo().get(this.owner.selectedIndex));
        }
    }
}
