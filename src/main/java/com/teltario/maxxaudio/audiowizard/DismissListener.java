/*
 * Routes a dialog dismissal into a fresh CancelListener for the same CountdownDialog, so dismiss
 * and cancel share one shutdown path.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener {
    final CountdownDialog owner;

    DismissListener(CountdownDialog owner) {
        this.owner = owner;
    }

    /**
     * Stops the task and the timer just as a cancel does, so a dismissed dialog stops ticking too.
     */
    public final void onDismiss(DialogInterface dialog) {
        new CancelListener(this.owner).onCancel(dialog);
    }
}
