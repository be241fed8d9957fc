package com.teltario.maxxaudio.aidl;

/** Requests from the system audio service to the floating and overlay wizards. */
interface ICallback {
    boolean closeAudioWizardView(String name);
    void updateAudioWizardView();
}
