/*
 * Runs on the core's handler thread and dispatches by msg.what: 0 calls onViewUpdate, 1 shows a
 * long toast, and 2 calls onViewClose. When viewListener is null, messages 0 and 2 only log.
 */
package com.teltario.maxxaudio.audiowizard;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

final class CoreHandler extends Handler {
	final AudioWizardCore core;

	CoreHandler(AudioWizardCore core) {
		this.core = core;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:{
			if (this.core.viewListener != null) {
				this.core.viewListener.onViewUpdate();
				break;
			}
			Log.d("AudioWizardCore", "AudioWizardView controller had been unregistered.");
			break;
		}
		case 1:
			// Toast priority is Bluetooth, then USB, then wired; if both Bluetooth and USB are
			// flagged, only the Bluetooth toast appears. isEnabled picks the wired text.
			if (core.isBluetooth) {
				Toast.makeText(core.mContext, core.mContext.getResources().getString(R.string.toast_bluetooth),
						Toast.LENGTH_LONG).show();
			} else if (core.isUsbDevice) {
				Toast.makeText(core.mContext, core.mContext.getResources().getString(R.string.toast_usb_device),
						Toast.LENGTH_LONG).show();
			} else if (core.isEnabled) {
				Toast.makeText(core.mContext, core.mContext.getResources().getString(R.string.toast_wired_enabled),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(core.mContext, core.mContext.getResources().getString(R.string.toast_wired_disabled),
						Toast.LENGTH_LONG).show();
			}
			break;
		case 2: {
			if (this.core.viewListener != null) {
				AudioWizardUtil.logDebug("AudioWizardCore", "Close AudioWizard View");
				this.core.viewListener.onViewClose();
				break;
			}
				Log.d("AudioWizardCore", "AudioWizardView controller had been unregistered.");
				break;
		}
		}
		// The base Handler.handleMessage does nothing, so other codes have no effect.
		super.handleMessage(msg);
	}
}
