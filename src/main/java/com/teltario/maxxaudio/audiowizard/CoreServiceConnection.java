/*
 * Tracks the binding made by AudioWizardCore's constructor. On connect, it stores the service
 * proxy, notifies the ConnectedListener and registers the core's callback. On disconnect, it
 * clears the proxy and posts message 2 so the view closes.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import com.teltario.maxxaudio.service.MaxxAudioService;

final class CoreServiceConnection implements ServiceConnection {
	final AudioWizardCore core;

	CoreServiceConnection(AudioWizardCore core) {
		this.core = core;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		AudioWizardUtil.logDebug("AudioWizardCore", "mIMaxxAudioService is conneted");
		// asInterface wraps the raw binder in the service interface.
		this.core.maxxAudioService = MaxxAudioService.Stub.asInterface(service);
		if (this.core.connectedListener != null) {
			// The two name-map calls run only when a listener is set and hasDtsService is true;
			// their results are not kept here.
			if (AudioWizardUtil.hasDtsService()) {
				AudioWizardUtil.getDeviceNameMapOne();
				AudioWizardUtil.getDeviceNameMapTwo();
			}
			this.core.connectedListener.onConnected();
		}
		try {
			// Registration happens after the listener is notified, so status events are only
			// delivered from this point on; the second argument is the fully qualified name of
			// Context.
			this.core.maxxAudioService.registerCallback(this.core.serviceCallback, Context.class.getName());
			return;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		AudioWizardUtil.logDebug("AudioWizardCore", "mIMaxxAudioService is disconneted");
		// From here on, every core getter returns its default until the service reconnects.
		this.core.maxxAudioService = null;
		this.core.mHandler.sendMessage(this.core.mHandler.obtainMessage(2));
	}
}
