package com.teltario.maxxaudio.aidl;

import com.teltario.maxxaudio.aidl.ICallback;

/** The system audio service as the floating and overlay wizards call it. */
interface IMaxxAudioService {
    void registerCallback(ICallback callback, String name);
    void unregisterCallback(ICallback callback);
    boolean isSupportWiredHeadset();
    boolean isHeadsetOn();
    boolean isExternalDeviceConntectd();
    int getEffectMediaType();
    boolean setEffectMediaType(int mode);
}
