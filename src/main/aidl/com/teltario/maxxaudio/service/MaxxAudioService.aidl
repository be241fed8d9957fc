package com.teltario.maxxaudio.service;

import com.teltario.maxxaudio.service.MaxxAudioCallback;

/** The system audio service as AudioWizardCore calls it. */
interface MaxxAudioService {
    void registerCallback(MaxxAudioCallback callback, String name);
    void unregisterCallback(MaxxAudioCallback callback);
    int[] getRange(int number);
    int getBandGain(int number);
    boolean setBandGain(int number, int gain, float scale);
    boolean setMode(int mode);
    int getMode();
    void setBandVolume(int number, float scale);
    boolean setBandEnabled(int number, float scale);
    int getBass();
    int getTreble();
    void applyPreset(int number);
    void setTone(int level);
    void setSpeaker(int type);
    void setSurround(int level);
    String[] getPresetNames(int type);
    boolean isTuningMode();
    boolean getEffectStatus();
    boolean isOptimized();
    int getPresetIndex();
    int getLevel();
    boolean isMuted();
    boolean isSupported();
    int getBalance();
    String getProfileName();
    void setProfile(String profile);
    boolean isLocked();
    int getMaxLevel();
    int getMinLevel();
    boolean setEffectEnabled(boolean enable);
    boolean isSpeakerOutput();
    boolean setAutoEq(boolean isAutoEq);
    void setBypass(boolean bypass);
    boolean isConnectedWired();
    boolean isBluetooth();
    boolean isUsbDevice();
}
