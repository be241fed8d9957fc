/*
 * Receives events from the remote service on a binder thread and turns them into CoreHandler
 * messages: 0 updates the view, 1 shows a device toast, and 2 closes the view. onStatusChanged
 * refreshes the core's three device flags before posting, so the handler reads fresh values.
 */
package com.teltario.maxxaudio.audiowizard;

import android.os.Message;
import android.os.RemoteException;
import com.teltario.maxxaudio.service.MaxxAudioCallback;

final class CoreCallback extends MaxxAudioCallback.Stub {
	final AudioWizardCore core;

	CoreCallback(AudioWizardCore core) {
		this.core = core;
	}

	@Override
	public final void onEffectStatusChanged(boolean status) {
	}

	@Override
	public final void onStatusChanged() {
		// Message 1 is sent only when one of the three flags is true, while message 2 is sent
		// after every status change, even after a RemoteException.
		Message toastMessage = this.core.mHandler.obtainMessage(1);
		try {
			this.core.isConnectedWired = this.core.maxxAudioService.isConnectedWired();
			this.core.isBluetooth = this.core.maxxAudioService.isBluetooth();
			this.core.isUsbDevice = this.core.maxxAudioService.isUsbDevice();
			if (this.core.isConnectedWired) {
				this.core.mHandler.sendMessage(toastMessage);
			} else if (this.core.isBluetooth) {
				this.core.mHandler.sendMessage(toastMessage);
			} else if (this.core.isUsbDevice) {
				this.core.mHandler.sendMessage(toastMessage);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		this.core.mHandler.sendMessage(this.core.mHandler.obtainMessage(2));
	}

	@Override
	public final void onUpdateAudioWizardView() {
		AudioWizardUtil.logDebug("AudioWizardCore", "updateAudioWizardView");
		this.core.mHandler.sendMessage(this.core.mHandler.obtainMessage(0));
	}
}
