/*
 * Updates the countdown text on the UI thread of the dialog's activity, where CountdownDismissTask
 * posts it. It sets the positive button to OK with the remaining ticks, 5 minus count, so count 1
 * reads "OK (4)".
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.DialogInterface;
import android.util.Log;

final class ActivityCountdownUpdater implements Runnable {
	final CountdownDismissTask task;

	ActivityCountdownUpdater(CountdownDismissTask task) {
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
