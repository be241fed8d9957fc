package com.teltario.maxxaudio.audiowizard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Relays its start intent's route and tuning as an ordered broadcast, then stops itself at once.
 */
public class ShowPopService extends Service {
    public ShowPopService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent pop = new Intent("com.teltario.action.headphone_plug");
        // Route defaults to 1 when the extra is absent, and tuning may be null.
        int route = intent.getIntExtra("route", 1);
        String tuning = intent.getStringExtra("tuning");
        pop.putExtra("route", route);
        pop.putExtra("tuning", tuning);
        sendOrderedBroadcast(pop, null);
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
