package com.teltario.maxxaudio.audiowizard;

import android.graphics.Typeface;
import android.view.ViewTreeObserver;

/**
 * Sets the seek bar's typefaces on every global layout of the root view. Until the first layout
 * they are null.
 */
final class TypefaceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final VerticalSeekBar seekBar;

    TypefaceLayoutListener(VerticalSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public final void onGlobalLayout() {
        this.seekBar.regularTypeface = Typeface.create("sans-serif-regular", Typeface.NORMAL);
        this.seekBar.lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
