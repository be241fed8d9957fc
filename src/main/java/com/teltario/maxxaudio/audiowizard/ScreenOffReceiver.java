/*
 * A broadcast receiver bound to one AdvancedEffectSettingActivity. It finishes that activity only
 * when the received action is ACTION_SCREEN_OFF, so any other action it is registered for is
 * ignored.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the equalizer screen when the screen turns off.
 */
final class ScreenOffReceiver extends BroadcastReceiver {
    final AdvancedEffectSettingActivity activity;

    ScreenOffReceiver(AdvancedEffectSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            activity.finish();
        }
    }
}
