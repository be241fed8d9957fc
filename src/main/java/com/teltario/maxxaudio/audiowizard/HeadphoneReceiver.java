/*
 * Handles the headphone-plug broadcast. It aborts the ordered broadcast so lower-priority
 * receivers never see it, then opens the option dialog with a countdown.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HeadphoneReceiver extends BroadcastReceiver {
    final BaseActivity owner;

    HeadphoneReceiver(BaseActivity owner) {
        this.owner = owner;
    }

    public final void onReceive(Context context, Intent intent) {
        abortBroadcast();
        this.owner.showOptionDialog(true);
    }
}
