/*
 * Stops the countdown when a CountdownDialog is cancelled by cancelling its task and its Timer, so
 * no further ticks run for a closed dialog. purge drops the cancelled tasks from the timer queue.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.DialogInterface;
import android.util.Log;

final class CancelListener implements DialogInterface.OnCancelListener {
    final CountdownDialog owner;

    CancelListener(CountdownDialog owner) {
        this.owner = owner;
    }

    public final void onCancel(DialogInterface dialog) {
        Log.d("HPXTuningDialog", "onCancel");
        if (this.owner.countdownTask != null) {
            this.owner.countdownTask.cancel();
            this.owner.countdownTask = null;
        }
        if (this.owner.timer != null) {
            // A cancelled Timer cannot schedule again, which is why CountdownDialog.show creates a
            // new one each time.
            this.owner.timer.cancel();
            this.owner.timer.purge();
        }
    }
}
