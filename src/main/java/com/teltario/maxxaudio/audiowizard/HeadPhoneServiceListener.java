/*
 * Waits for the connection that the audio service reports, then reacts once. onConnected first
 * clears itself as the service's connected listener so it cannot fire again. It then asks the
 * stored HeadPhoneReceiver to show its device dialog in the saved context.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class HeadPhoneServiceListener implements ConnectedListener {
	final HeadPhoneReceiver receiver;
	final Intent intent;
	final Context context;

	HeadPhoneServiceListener(HeadPhoneReceiver receiver, Intent intent,
			Context context) {
		this.receiver = receiver;
		this.intent = intent;
		this.context = context;
	}

	@Override
	public final void onConnected() {
		Log.e("HeadPhoneReceiver", "service connected");
		AudioWizardUtil.dtsService.setConnectedListener(null);
		receiver.showDeviceDialog(context);
	}
}
