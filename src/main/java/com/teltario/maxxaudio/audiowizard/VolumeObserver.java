package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Notifies the listener only when the music stream volume differs from the last value seen.
 * Changes that leave it the same are dropped.
 */
public final class VolumeObserver extends ContentObserver {
    private AudioManager mAudioManager;
    /**
     * Starts at 0, so the first change to a non-zero volume fires, but a first check at volume 0
     * does not.
     */
    private int lastVolume = 0;
    private int currentVolume = 0;
    private VolumeChangeListener volumeListener;

    public VolumeObserver(Handler handler, Context context, VolumeChangeListener listener) {
        super(handler);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volumeListener = listener;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);

        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(lastVolume != currentVolume) {
            lastVolume = currentVolume;
            volumeListener.onChanged();
        }
    }
}
