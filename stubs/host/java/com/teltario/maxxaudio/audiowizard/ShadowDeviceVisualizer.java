package com.teltario.maxxaudio.audiowizard;

import android.media.audiofx.Visualizer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The device's audio framework reports the Visualizer's capture size range; Robolectric's
 * Visualizer leaves that native call unanswered (null), so the host gives the range here. Listed
 * in robolectric.properties, so every test and the start use it.
 */
@Implements(Visualizer.class)
public class ShadowDeviceVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }
}
