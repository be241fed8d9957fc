/*
 * Calls GradientSeekBar's static setupTrack for the held seek bar each time the view tree
 * completes a global layout pass.
 */
package com.teltario.maxxaudio.audiowizard;

import android.view.ViewTreeObserver;

final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final GradientSeekBar seekBar;

    LayoutListener(GradientSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    public final void onGlobalLayout() {
        GradientSeekBar.setupTrack(this.seekBar);
    }
}
