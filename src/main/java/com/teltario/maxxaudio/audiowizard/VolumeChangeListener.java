package com.teltario.maxxaudio.audiowizard;

/**
 * Called by VolumeObserver after the music stream volume has changed.
 */
public interface VolumeChangeListener {
        void onChanged();
}
