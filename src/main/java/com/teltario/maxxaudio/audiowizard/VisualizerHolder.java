/*
 * Lazily creates one Visualizer on audio session 0 and hands out that same instance. Release frees
 * it and empties the slot, so the next get creates a fresh one.
 */
package com.teltario.maxxaudio.audiowizard;

import android.media.audiofx.Visualizer;

final class VisualizerHolder {
    private static Visualizer sharedVisualizer;

    public static synchronized Visualizer getSharedVisualizer() {
        if (sharedVisualizer == null) {
            sharedVisualizer = new Visualizer(0);
        }
        return sharedVisualizer;
    }

    public static void releaseSharedVisualizer() {
        if (sharedVisualizer != null) {
            sharedVisualizer.release();
            sharedVisualizer = null;
        }
    }
}
