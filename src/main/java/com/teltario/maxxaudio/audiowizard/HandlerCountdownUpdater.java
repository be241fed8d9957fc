/*
 * Does the same job as ActivityCountdownUpdater, posted through the dialog's handler when it has
 * no activity. It sets the positive button text to OK with 5 minus count, so count 2 shows "OK
 * (3)".
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.DialogInterface;
import android.util.Log;

final class HandlerCountdownUpdater implements Runnable {
	final CountdownDismissTask task;

	HandlerCountdownUpdater(CountdownDismissTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		Log.w("HPXTuningDialog", "UpdateTask running");
		task.dialog
				.getButton(DialogInterface.BUTTON_POSITIVE)
				.setText(
						task.dialog.getContext().getResources()
								.getString(android.R.string.ok)
								+ " ("
								+ String.valueOf(5 - task.count) + ")");
	}
}
