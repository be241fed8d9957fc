/*
 * Counts dialog ticks as a TimerTask. Each run adds one; the fifth run resets count to 0 and
 * dismisses the dialog. Earlier runs post a label update through the dialog's activity, or else
 * its handler.
 */
package com.teltario.maxxaudio.audiowizard;

import java.util.TimerTask;

final class CountdownDismissTask extends TimerTask {

	final CountdownDialog dialog;
	int count;

	CountdownDismissTask(CountdownDialog dialog) {
		this.count = 0;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		count = count + 1;
		if (count >= 5) {
			count = 0;
			dialog.dismiss();
			return;
		}
		if (dialog.mActivity != null) {
			dialog.mActivity.runOnUiThread(new ActivityCountdownUpdater(this));
			return;
		}
		if (dialog.handler != null) {
			dialog.handler.post(new HandlerCountdownUpdater(this));
			return;
		}
	}
}
