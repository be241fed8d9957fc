/*
 * Applies each angle or size bar change at once, updating the label, the service and the picture.
 * fromUser is not checked, so setProgress calls from updateViews also send values to the service.
 */
package com.teltario.maxxaudio.audiowizard;

import android.widget.SeekBar;

final class VirtualSurroundSeekListener implements SeekBar.OnSeekBarChangeListener {
    final VirtualSurroundActivity activity;

    VirtualSurroundSeekListener(VirtualSurroundActivity virtualSurroundActivity) {
        activity = virtualSurroundActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == activity.angleSeekBar) {
            activity.angleIndex = progress;
            activity.angleText.setText(String.valueOf(activity.angleValues[activity.angleIndex]) + "°");
            // Angle steps go to the service reversed: progress 0 (90°) sends 2, and progress 2
            // (180°) sends 0.
            AudioWizardUtil.dtsService.setSpeaker(2 - progress);
        } else {
            activity.sizeIndex = progress;
            activity.sizeText.setText(String.valueOf(activity.sizeValues[activity.sizeIndex]));
            AudioWizardUtil.dtsService.setTone(activity.sizeValues[progress]);
        }
        // The picture uses both current indices. Size moved to 3 while angle is 2 shows image 3 *
        // 3 + 2 = 11.
        activity.surroundImage.setImageResource(activity.surroundImages[activity.sizeIndex * 3 + activity.angleIndex]);
        activity.surroundImage.invalidate();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
