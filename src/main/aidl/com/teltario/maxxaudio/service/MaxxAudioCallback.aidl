package com.teltario.maxxaudio.service;

/** Notifications from the system audio service to AudioWizardCore. */
interface MaxxAudioCallback {
    void onEffectStatusChanged(boolean status);
    void onStatusChanged();
    void onUpdateAudioWizardView();
}
