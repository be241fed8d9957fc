/*
 * Routes seek bar events from the advanced effect screen to the shared dtsService and to the curve
 * display. A drag is bracketed by onStartTrackingTouch and onStopTrackingTouch. The first sets the
 * activity's trackingTouch flag and highlights the bar in curveView. The second clears the flag,
 * clears the highlight and sends the band gain. Volume, bass and treble values go out live during
 * the drag from onProgressChanged, while band values are sent only once, on release.
 */
package com.teltario.maxxaudio.audiowizard;

import android.widget.SeekBar;

/**
 * onProgressChanged acts only while trackingTouch is true, which onStartTrackingTouch sets and
 * onStopTrackingTouch clears. Progress changes outside a drag are ignored here.
 */
final class AdvancedEffectSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final AdvancedEffectSettingActivity activity;

    AdvancedEffectSeekListener(AdvancedEffectSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (activity.trackingTouch) {
            // Only three ids are sent during a drag. Band bars fall through to the default case
            // and reach the service in onStopTrackingTouch instead.
            switch (seekbar.getId()) {
                default:
                    break;

                case R.id.vol_sb:
                    AudioWizardUtil.dtsService.setVolume(progress);
                    break;

                case R.id.bass_sb:
                    AudioWizardUtil.dtsService.setBandVolume(progress);
                    break;

                case R.id.treble_sb:
                    AudioWizardUtil.dtsService.setBandEnabled(progress);
                    break;
            }
            // Every bar handled here must be a VerticalSeekBar or a GradientSeekBar, since the
            // else branch casts to GradientSeekBar. Only vertical bars move their point on the
            // curve.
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
        activity.trackingTouch = true;
        if (activity.curveView != null) {
            activity.curveView.setSelectedId(seekbar.getId());
            activity.curveView.invalidate();
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
        activity.trackingTouch = false;
        int progress = seekbar.getProgress();
        // Band ids map to band indices 0 to 4. For example, band3_sb released at progress 12 calls
        // setBandGain(2, 12).
        switch (seekbar.getId()) {
            default:
                break;

            case R.id.band1_sb:
                AudioWizardUtil.dtsService.setBandGain(0, progress);
                break;

            case R.id.band2_sb:
                AudioWizardUtil.dtsService.setBandGain(1, progress);
                break;

            case R.id.band3_sb:
                AudioWizardUtil.dtsService.setBandGain(2, progress);
                break;

            case R.id.band4_sb:
                AudioWizardUtil.dtsService.setBandGain(3, progress);
                break;

            case R.id.band5_sb:
                AudioWizardUtil.dtsService.setBandGain(4, progress);
                break;
        }
        // curveView can be null, so the highlight is cleared only when it exists, as in
        // onStartTrackingTouch.
        if (activity.curveView != null) {
            activity.curveView.resetSelection();
            activity.curveView.invalidate();
        }
    }
}
