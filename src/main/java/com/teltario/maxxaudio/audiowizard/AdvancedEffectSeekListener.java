package com.teltario.maxxaudio.audiowizard;

import android.widget.SeekBar;

/**
 * onProgressChanged acts only while activityStarted is true, which onStartTrackingTouch sets and
 * onStopTrackingTouch clears. Progress changes outside a drag are ignored here.
 */
final class AdvancedEffectSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final AdvancedEffectSettingActivity activity;

    AdvancedEffectSeekListener(AdvancedEffectSettingActivity advancedeffectsettingactivity) {
        activity = advancedeffectsettingactivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (activity.activityStarted) {
            switch (seekbar.getId()) {
                default:
                    break;

                // Volume, band volume and band enabled reach the service on every change during a
                // drag. Unknown ids still refresh the label.
                case 2131558456:
                    AudioWizardUtil.dtsService.setVolume(progress);
                    break;

                case 2131558460:
                    AudioWizardUtil.dtsService.setBandVolume(progress);
                    break;

                case 2131558464:
                    AudioWizardUtil.dtsService.setBandEnabled(progress);
                    break;
            }
            // Any seek bar that is not a VerticalSeekBar must be a GradientSeekBar, or the cast
            // throws ClassCastException.
            if(seekbar instanceof VerticalSeekBar){
            	((VerticalSeekBar)seekbar).refreshValueLabel();
            	activity.updateCurvePoint(seekbar.getId(), progress);
            }
         	else
            	((GradientSeekBar)seekbar).refreshLabel();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
        activity.activityStarted = true;
        if (activity.curveView != null) {
            activity.curveView.setSelectedIndex(seekbar.getId());
            activity.curveView.invalidate();
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
        activity.activityStarted = false;
        int progress = seekbar.getProgress();
        // The five band gains are sent only once, on release, with the final progress.
        switch (seekbar.getId()) {
            default:
                break;

            case 2131558441:
                AudioWizardUtil.dtsService.setBandGain(0, progress);
                break;

            case 2131558443:
                AudioWizardUtil.dtsService.setBandGain(1, progress);
                break;

            case 2131558445:
                AudioWizardUtil.dtsService.setBandGain(2, progress);
                break;

            case 2131558447:
                AudioWizardUtil.dtsService.setBandGain(3, progress);
                break;

            case 2131558449:
                AudioWizardUtil.dtsService.setBandGain(4, progress);
                break;
        }
        // The band highlighted on touch is cleared once the drag ends.
        if (activity.curveView != null) {
            activity.curveView.resetSelection();
            activity.curveView.invalidate();
        }
    }
}
