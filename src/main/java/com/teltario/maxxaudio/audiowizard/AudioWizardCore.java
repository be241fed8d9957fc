/*
 * Wraps a bound remote audio-effect service so UI code can read and change effect settings with
 * plain method calls. The constructor starts an asynchronous bind, and CoreServiceConnection later
 * fills maxxAudioService and registers CoreCallback. Events from the service go to mHandler (a
 * CoreHandler), which shows toasts or forwards them to the ViewListener. Nearly every method
 * checks maxxAudioService for null and catches RemoteException, returning a default of 0, false or
 * null when the service is unbound or the call fails. Music stream volume goes through the
 * platform AudioManager instead, and onDestroy unregisters the callback and unbinds.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import com.teltario.maxxaudio.service.MaxxAudioCallback;
import com.teltario.maxxaudio.service.MaxxAudioService;

public final class AudioWizardCore {
    /**
     * Mode codes 0, 1 and 2 are assigned in the constructor; currentMode starts at 2, the same
     * value as modeSetting.
     */
    private final int modeOff;
    private final int modeOn;
    private final int modeSetting;
    /**
     * The three connection flags are refreshed by CoreCallback.onStatusChanged before it posts
     * message 1, so CoreHandler reads current values when it picks a toast.
     */
    boolean isBluetooth;
    boolean isConnectedWired;
    /**
     * Set true in the constructor; when no Bluetooth or USB device is flagged, CoreHandler uses it
     * to choose between the wired enabled and wired disabled toasts.
     */
    boolean isEnabled;
    boolean isUsbDevice;
    /**
     * Null until CoreServiceConnection.onServiceConnected runs, and null again after
     * onServiceDisconnected; every remote call below checks it first.
     */
    MaxxAudioService maxxAudioService;
    MaxxAudioCallback serviceCallback;
    private final String TAG = "AudioWizardCore";
    /**
     * Cached mode: setMode compares against it to skip repeat calls, and getCurrentMode overwrites
     * it from the service when bound.
     */
    private int currentMode = 2;
    /**
     * Only consulted at the moment the service connects, so it must be set before then to be
     * notified.
     */
    ConnectedListener connectedListener = null;
    Context mContext = null;
    /**
     * Created with no Looper argument, so it runs on the thread that constructs the core;
     * binder-thread callbacks reach the UI through it.
     */
    Handler mHandler = new CoreHandler(this);
    /**
     * Last status read from the service, true until the first successful refresh; returned
     * unchanged when the service is unavailable.
     */
    private boolean effectStatus = true;
    /**
     * Set to null in onDestroy so a second onDestroy skips unbindService, which throws
     * IllegalArgumentException for a connection that is not registered.
     */
    private ServiceConnection serviceConnection = new CoreServiceConnection(this);
    ViewListener viewListener;

    /**
     * The bind is asynchronous, so maxxAudioService is still null when the constructor returns and
     * all getters give their defaults until onServiceConnected runs.
     */
    public AudioWizardCore(Context context) {
        this.modeOff = 0;
        this.modeOn = 1;
        this.modeSetting = 2;
        this.isEnabled = true;
        this.isConnectedWired = false;
        this.isBluetooth = false;
        this.isUsbDevice = false;
        this.maxxAudioService = null;
        this.serviceCallback = new CoreCallback(this);
        Log.d("AudioWizardCore", "Intitiate AudioWizard View Controller");
        this.mContext = context;
        Intent intent = new Intent();
        intent.setClassName("com.teltario.maxxaudio", "com.teltario.maxxaudio.AudioWizardService");
        // BIND_AUTO_CREATE starts the service if it is not running; the logged boolean is false
        // when the bind could not be made.
        AudioWizardUtil.logDebug("AudioWizardCore", "Bind AudioWizardService :" + this.mContext.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE));
    }

    /**
     * Returns null when unbound or on RemoteException; getRangeSpan relies on that null to report
     * a span of 0.
     */
    private int[] getRange(int number) {
        int[] range = null;
        try {
            if (this.maxxAudioService != null) {
                range = this.maxxAudioService.getRange(number);
            } else {
                Log.d("AudioWizardCore", "mIMaxxAudioService is not ready");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return range;
    }

    /**
     * Adds 12 to move the service gain onto the UI scale, and setBandGain subtracts the same 12.
     * For example, service gain -12 gives 0 and service gain 0 gives 12; the fallback 0 returned
     * when unbound is therefore the same as a real service gain of -12.
     */
    public final int getBandGain(int number) {
        int gain = 0;
        try {
            if (this.maxxAudioService != null) {
                gain = this.maxxAudioService.getBandGain(number) + 12;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return gain;
    }

    /**
     * currentMode is updated before the remote call, so if the call throws, the cache already
     * holds the new mode and a retry with the same value is skipped. Example: with currentMode 2,
     * setMode(2) returns false without contacting the service.
     */
    public final boolean setMode(int mode) {
        boolean result = false;
        try {
            if (this.maxxAudioService != null) {
                if (this.currentMode != mode) {
                    this.currentMode = mode;
                    result = this.maxxAudioService.setMode(mode);
                }
            } else {
                AudioWizardUtil.logDebug("AudioWizardCore", "IMaxxAudioService is not ready.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Always sends volume 1.0f and returns false whatever the service does.
     */
    public final boolean setBandVolume(int number) {
        try {
            if (this.maxxAudioService != null) {
                this.maxxAudioService.setBandVolume(number, 1.0f);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passes 1.0f as the second argument and returns the service result, or false when unbound or
     * on RemoteException.
     */
    public final boolean setBandEnabled(int number) {
        boolean result = false;
        try {
            if (this.maxxAudioService != null) {
                result = this.maxxAudioService.setBandEnabled(number, 1.0f);
            }
            return result;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Flags 0 means no volume UI or sound is shown; returns true without checking the requested
     * index against the stream maximum.
     */
    public final boolean setVolume(int volume) {
        AudioManager am = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        return true;
    }

    /**
     * Always returns 0, whether or not the preset was applied.
     */
    public final int applyPreset(int number) {
        try {
            if (this.maxxAudioService != null) {
                this.maxxAudioService.applyPreset(number);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Absolute difference of the first two range elements; for example {-12, 12} gives 24. Gives 0
     * when the service is unavailable.
     */
    public final int getRangeSpan(int number) {
        int span = 0;
        int[] range = getRange(number);
        if (range != null) {
            span = Math.abs(range[1] - range[0]);
        }
        return span;
    }

    public final void setTone(int level) {
        try {
            if (this.maxxAudioService != null) {
                this.maxxAudioService.setTone(level);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void setSpeaker(int type) {
        try {
            if (this.maxxAudioService != null) {
                this.maxxAudioService.setSpeaker(type);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void setSurround(int level) {
        try {
            if (this.maxxAudioService != null) {
                this.maxxAudioService.setSurround(level);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when unbound or on failure, so callers must handle a null array.
     */
    public final String[] getPresetNames(int type) {
        String[] names = null;
        try {
            if (this.maxxAudioService != null) {
                names = this.maxxAudioService.getPresetNames(type);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Receives messages 0 and 2 from CoreHandler; while it is null, those messages are only
     * logged.
     */
    public final void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public final void setConnectedListener(ConnectedListener connectedListener) {
        this.connectedListener = connectedListener;
    }

    /**
     * Like the getters below, false here means either a real false or an unavailable service; the
     * two cannot be told apart.
     */
    public final boolean isTuningMode() {
        boolean tuningMode = false;
        try {
            if (this.maxxAudioService != null) {
                tuningMode = this.maxxAudioService.isTuningMode();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tuningMode;
    }

    public final boolean isServiceBound() {
        return this.maxxAudioService != null;
    }

    /**
     * On failure or while unbound, returns the cached status rather than a default.
     */
    public final boolean refreshEffectStatus() {
        try {
            if (this.maxxAudioService != null) {
                // Runs before the assignment, so the log shows the previous status, not the newly
                // fetched one.
                Log.d("AudioWizardCore", "mIMaxxAudioService :  get effect status " + this.effectStatus);
                this.effectStatus = this.maxxAudioService.getEffectStatus();
            }
        } catch (RemoteException e) {
            Log.d("AudioWizardCore", "Cannnot bind AudioWizard service");
            e.printStackTrace();
        }
        return this.effectStatus;
    }

    public final boolean isOptimized() {
        boolean optimized = false;
        try {
            if (this.maxxAudioService != null) {
                optimized = this.maxxAudioService.isOptimized();
            } else {
                Log.d("AudioWizardCore", "mIMaxxAudioService is not ready");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return optimized;
    }

    public final int getPresetIndex() {
        int index = 0;
        try {
            if (this.maxxAudioService != null) {
                index = this.maxxAudioService.getPresetIndex();
            } else {
                Log.d("AudioWizardCore", "mIMaxxAudioService is not ready");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return index;
    }

    /**
     * The int getters give 0 when unbound or on failure, which is indistinguishable from a real
     * level of 0.
     */
    public final int getLevel() {
        int level = 0;
        try {
            if (this.maxxAudioService != null) {
                level = this.maxxAudioService.getLevel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return level;
    }

    public final boolean isMuted() {
        boolean muted = false;
        try {
            if (this.maxxAudioService != null) {
                muted = this.maxxAudioService.isMuted();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return muted;
    }

    public final boolean isSupported() {
        boolean supported = false;
        try {
            if (this.maxxAudioService != null) {
                supported = this.maxxAudioService.isSupported();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return supported;
    }

    public final int getBalance() {
        int balance = 0;
        try {
            if (this.maxxAudioService != null) {
                balance = this.maxxAudioService.getBalance();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return balance;
    }

    /**
     * Null when unbound or on failure.
     */
    public final String getProfileName() {
        String name = null;
        try {
            if (this.maxxAudioService != null) {
                name = this.maxxAudioService.getProfileName();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return name;
    }

    public final boolean isLocked() {
        boolean locked = false;
        try {
            if (this.maxxAudioService != null) {
                locked = this.maxxAudioService.isLocked();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return locked;
    }

    public final int getMaxLevel() {
        int level = 0;
        try {
            if (this.maxxAudioService != null) {
                level = this.maxxAudioService.getMaxLevel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return level;
    }

    public final int getMinLevel() {
        int level = 0;
        try {
            if (this.maxxAudioService != null) {
                level = this.maxxAudioService.getMinLevel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return level;
    }

    public final int getBass() {
        int level = 0;
        try {
            if (this.maxxAudioService != null) {
                level = this.maxxAudioService.getBass();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return level;
    }

    public final int getTreble() {
        int level = 0;
        try {
            if (this.maxxAudioService != null) {
                level = this.maxxAudioService.getTreble();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return level;
    }

    public final boolean isSpeakerOutput() {
        boolean speakerOutput = false;
        try {
            if (this.maxxAudioService != null) {
                speakerOutput = this.maxxAudioService.isSpeakerOutput();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return speakerOutput;
    }

    public final void setProfile(String profile) {
        try {
            if (this.maxxAudioService != null) {
                this.maxxAudioService.setProfile(profile);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of getBandGain: UI gain 12 is sent as 0, and UI gain 0 as -12.
     */
    public final boolean setBandGain(int number, int gain) {
        try {
            if (this.maxxAudioService != null) {
                return this.maxxAudioService.setBandGain(number, gain - 12, 1.0f);
            }
            return false;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Refreshes the cache when bound; otherwise returns the last value passed to setMode, or the
     * initial 2.
     */
    public final int getCurrentMode() {
        try {
            if (this.maxxAudioService != null) {
                this.currentMode = this.maxxAudioService.getMode();
            }
        } catch (RemoteException e) {
            Log.d("AudioWizardCore", "Cannnot bind AudioWizard service");
            e.printStackTrace();
        }
        return this.currentMode;
    }

    /**
     * Reads the music stream directly from AudioManager, so it works even without the service.
     */
    public final int getVolume() {
        AudioManager am = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the service result; false when unbound or on RemoteException.
     */
    public final boolean setEffectEnabled(boolean enable) {
        try {
            if (this.maxxAudioService != null) {
                return this.maxxAudioService.setEffectEnabled(enable);
            }
            return false;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean setAutoEq(boolean isAutoEq) {
        boolean result = false;
        if (this.maxxAudioService != null) {
            try {
                result = this.maxxAudioService.setAutoEq(isAutoEq);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public final void setBypass(boolean bypass) {
        try {
            if (this.maxxAudioService != null) {
                this.maxxAudioService.setBypass(bypass);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shared AudioWizardUtil.enabled flag and drops viewListener so pending messages 0
     * and 2 only log. The callback is unregistered while the binding is still in place, then the
     * connection is released; maxxAudioService itself is not cleared.
     */
    public final void onDestroy() {
        AudioWizardUtil.enabled = false;
        this.viewListener = null;
        if (this.maxxAudioService != null) {
            try {
                if (this.maxxAudioService != null) {
                    this.maxxAudioService.unregisterCallback(this.serviceCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (this.serviceConnection != null) {
            this.mContext.unbindService(this.serviceConnection);
        }
        this.serviceConnection = null;
        // Only a request; the runtime is free to ignore it.
        System.gc();
        AudioWizardUtil.logDebug("AudioWizardCore", "AudioWizardView is going to close");
    }
}
