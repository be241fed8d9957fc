/*
 * Notified by CoreServiceConnection each time the audio service binds, if a listener was set.
 */
package com.teltario.maxxaudio.audiowizard;

public interface ConnectedListener {
    void onConnected();
}
