package com.teltario.maxxaudio;

import android.os.RemoteException;
import com.teltario.maxxaudio.aidl.ICallback;
import com.teltario.maxxaudio.aidl.IMaxxAudioService;
import com.teltario.maxxaudio.service.MaxxAudioCallback;
import com.teltario.maxxaudio.service.MaxxAudioService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's system audio service of package com.teltario.maxxaudio, which is
 * part of the device firmware and not available here. The host binds it in that service's place.
 * It serves both interfaces the app binds, MaxxAudioService (service) and IMaxxAudioService
 * (aidlService), over one state: setters change it, getters read it back. As the device's
 * service does, it tells its MaxxAudioService clients what changed elsewhere, not their own
 * writes: the app's calls there change the state and call no callback, while the plain public
 * setters below (the device's own facts, which the host sets as a device would) tell them. A
 * MaxxAudioService client is also told once when it registers.
 */
public class MaxxAudioStandIn {
    // Effect state, changed through the services
    private int mode = 2;
    private int effectMediaType = 1;
    private final Map<Integer, int[]> ranges = new HashMap<>();
    private final Map<Integer, Integer> bandGains = new HashMap<>();
    private int bass;
    private int treble;
    private int speakerAngle;
    private int tone;
    private int surround;
    private int appliedPreset = -1;
    private boolean speakerOutput = true;
    private boolean autoEq = true;
    private boolean bypass;
    private String profile;

    // Device facts, set by the host
    private final Map<Integer, String[]> presetNames = new HashMap<>();
    private int minLevel = 0;
    private int maxLevel = 2;
    private boolean tuningMode, supported, optimized, locked;
    private boolean headsetOn, supportWiredHeadset, externalDevice;
    private boolean connectedWired, bluetooth, usbDevice;

    private final List<MaxxAudioCallback> callbacks = new ArrayList<>();
    private final List<ICallback> aidlCallbacks = new ArrayList<>();

    public MaxxAudioStandIn() {
        // Range ids: 1 bass, 2 treble, 4..8 the five bands (band n has range id n + 4)
        ranges.put(1, new int[] {0, 10});
        ranges.put(2, new int[] {0, 10});
        for (int id = 4; id <= 8; id++) {
            ranges.put(id, new int[] {-12, 12});
        }
    }

    /** The binder that AudioWizardCore binds as com.teltario.maxxaudio.AudioWizardService. */
    public final MaxxAudioService.Stub service = new MaxxAudioService.Stub() {
        // A new client is told to read the current state, as the screens wait for that first update
        @Override public void registerCallback(MaxxAudioCallback callback, String name) throws RemoteException {
            callbacks.add(callback);
            callback.onUpdateAudioWizardView();
        }
        @Override public void unregisterCallback(MaxxAudioCallback callback) {
            callbacks.removeIf(c -> c.asBinder() == callback.asBinder());
        }

        @Override public int[] getRange(int number) {
            int[] range = ranges.get(number);
            return range == null ? null : range.clone();
        }
        @Override public int getBandGain(int number) { return bandGains.getOrDefault(number, 0); }
        // Refused (false) when the gain is outside the band's range
        @Override public boolean setBandGain(int number, int gain, float scale) {
            int value = Math.round(gain * scale);
            int[] range = ranges.get(number + 4);
            if (range == null || value < range[0] || value > range[1]) {
                return false;
            }
            bandGains.put(number, value);
            return true;
        }

        @Override public boolean setMode(int m) {
            mode = m;
            return true;
        }
        @Override public int getMode() { return mode; }

        @Override public void setBandVolume(int number, float scale) {
            bass = Math.round(number * scale);
        }
        @Override public boolean setBandEnabled(int number, float scale) {
            treble = Math.round(number * scale);
            return true;
        }
        @Override public int getBass() { return bass; }
        @Override public int getTreble() { return treble; }

        @Override public void applyPreset(int number) { appliedPreset = number; }
        @Override public void setTone(int level) { tone = level; }
        @Override public int getPresetIndex() { return tone; }
        @Override public void setSpeaker(int type) { speakerAngle = type; }
        @Override public int getLevel() { return speakerAngle; }
        @Override public void setSurround(int level) { surround = level; }
        @Override public int getBalance() { return surround; }

        @Override public String[] getPresetNames(int type) { return presetNames.get(type); }
        @Override public String getProfileName() { return profile; }
        @Override public void setProfile(String name) { profile = name; }

        @Override public boolean setEffectEnabled(boolean enable) {
            speakerOutput = enable;
            return true;
        }
        @Override public boolean isSpeakerOutput() { return speakerOutput; }
        @Override public boolean setAutoEq(boolean isAutoEq) {
            autoEq = isAutoEq;
            return true;
        }
        @Override public boolean getEffectStatus() { return autoEq; }
        @Override public void setBypass(boolean b) { bypass = b; }
        @Override public boolean isMuted() { return bypass; }

        @Override public boolean isTuningMode() { return tuningMode; }
        @Override public boolean isSupported() { return supported; }
        @Override public boolean isOptimized() { return optimized; }
        @Override public boolean isLocked() { return locked; }
        @Override public int getMaxLevel() { return maxLevel; }
        @Override public int getMinLevel() { return minLevel; }
        @Override public boolean isConnectedWired() { return connectedWired; }
        @Override public boolean isBluetooth() { return bluetooth; }
        @Override public boolean isUsbDevice() { return usbDevice; }
    };

    /** The binder the floating and overlay wizards bind as com.teltario.maxxaudio.MaxxAudioService. */
    public final IMaxxAudioService.Stub aidlService = new IMaxxAudioService.Stub() {
        @Override public void registerCallback(ICallback callback, String name) { aidlCallbacks.add(callback); }
        @Override public void unregisterCallback(ICallback callback) {
            aidlCallbacks.removeIf(c -> c.asBinder() == callback.asBinder());
        }
        @Override public boolean isSupportWiredHeadset() { return supportWiredHeadset; }
        @Override public boolean isHeadsetOn() { return headsetOn; }
        @Override public boolean isExternalDeviceConntectd() { return externalDevice; }
        @Override public int getEffectMediaType() { return effectMediaType; }
        // Media types 0..5: powersaving, music, movie, gaming, speech, recording
        @Override public boolean setEffectMediaType(int type) {
            if (type < 0 || type > 5) {
                return false;
            }
            if (effectMediaType != type) {
                effectMediaType = type;
                tell(aidlCallbacks, ICallback::updateAudioWizardView);
            }
            return true;
        }
    };

    // Host side: device facts, each told to the callbacks as the device would

    /** A plugged headset asks both wizards to close ("both"); unplugging asks them to refresh. */
    public void setHeadsetOn(boolean on) {
        headsetOn = on;
        if (on) {
            tell(aidlCallbacks, c -> c.closeAudioWizardView("both"));
        } else {
            tell(aidlCallbacks, ICallback::updateAudioWizardView);
        }
    }

    public void setSupportWiredHeadset(boolean on) { supportWiredHeadset = on; tell(aidlCallbacks, ICallback::updateAudioWizardView); }
    public void setExternalDevice(boolean on) { externalDevice = on; tell(aidlCallbacks, ICallback::updateAudioWizardView); }

    public void setConnectedWired(boolean on) { connectedWired = on; tell(callbacks, MaxxAudioCallback::onStatusChanged); }
    public void setBluetooth(boolean on) { bluetooth = on; tell(callbacks, MaxxAudioCallback::onStatusChanged); }
    public void setUsbDevice(boolean on) { usbDevice = on; tell(callbacks, MaxxAudioCallback::onStatusChanged); }

    public void setTuningMode(boolean on) { tuningMode = on; updateViews(); }
    public void setSupported(boolean on) { supported = on; updateViews(); }
    public void setOptimized(boolean on) { optimized = on; updateViews(); }
    public void setLocked(boolean on) { locked = on; updateViews(); }
    public void setPresetNames(int type, String[] names) { presetNames.put(type, names); updateViews(); }
    public void setLevelRange(int min, int max) { minLevel = min; maxLevel = max; updateViews(); }

    /** The last preset the app applied, -1 before any. */
    public int getAppliedPreset() { return appliedPreset; }

    private void updateViews() {
        tell(callbacks, MaxxAudioCallback::onUpdateAudioWizardView);
    }

    private interface Call<T> {
        void to(T callback) throws RemoteException;
    }

    // Tells each registered callback; a copy, since a callback may unregister while told
    private static <T> void tell(List<T> list, Call<T> call) {
        for (T callback : new ArrayList<>(list)) {
            try {
                call.to(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
