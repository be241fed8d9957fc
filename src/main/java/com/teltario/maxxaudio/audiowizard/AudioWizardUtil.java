package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public final class AudioWizardUtil {
    public static final int[] channelCounts = { 2, 3, 4, 5 };

    public static boolean enabled = false;

    public static AudioWizardCore dtsService;
    private static SparseArray<String> deviceNamesTypeOne;
    private static SparseArray<String> deviceNamesTypeTwo;
    private static String[] cachedTuningNames = null;
    private static String[] cachedNonTuningNames = null;

    public static float dpToPx(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()); }

    /**
     * Maps list positions 0 to 2 to device codes, so getDeviceCode(1) is 9. Any other position
     * gives -1, which getDeviceLabel turns into an empty string.
     */
    public static int getDeviceCode(int position) {
        int deviceCode = -1;
        switch (position) {
            case 0:
                deviceCode = 11;
                break;
            case 1:
                deviceCode = 9;
                break;
            case 2:
                deviceCode = 10;
                break;
        }
        return deviceCode;
    }

    /**
     * Codes without a mapped label give an empty string, never null.
     */
    public static String getDeviceLabel(int deviceCode, Context context) {
        int labelId = -1;
        String label = "";

        if(deviceCode == 7) labelId = R.string.label_speech;
        else if(deviceCode == 3) labelId = R.string.label_classics;
        else if(deviceCode == 2) labelId = R.string.label_flat;
        else if(deviceCode == 4) labelId = R.string.label_movie;
        else if(deviceCode == 5) labelId = R.string.label_music;
        else if(deviceCode == 9) labelId = R.string.label_clear_voice;
        else if(deviceCode == 10) labelId = R.string.label_super_treble;
        else if(deviceCode == 11) labelId = R.string.label_more_bass;
        if(labelId != -1) label = context.getResources().getString(labelId);

        return label;
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Each list is built once per tuningMode value and then cached for the process. Later calls ignore
     * the resources passed in. The first three entries are fixed, and the rest depend on the
     * config property.
     */
    public static String[] getDeviceNames(boolean tuningMode, Resources resources) {
        String[] deviceNames;

        if(tuningMode && cachedTuningNames != null) deviceNames = cachedTuningNames;
        else if(!tuningMode && cachedNonTuningNames != null) deviceNames = cachedNonTuningNames;
        else {
            String[] tuningDeviceNames = new String[] { resources.getString(R.string.device_in_ear_tuning),
                    resources.getString(R.string.device_over_ear_tuning), resources.getString(R.string.device_other) };
            String[] nonTuningDeviceNames = new String[] { resources.getString(R.string.device_in_ear),
                    resources.getString(R.string.device_over_ear), resources.getString(R.string.device_other) };

            // When the config is on, dtsService must already be set. Type 1 is asked for in tuning
            // mode and type 2 otherwise.
            if (hasAudioWizardConfig()) {
                String[] presetNames;
                if (tuningMode) {
                    presetNames = dtsService.getPresetNames(1);
                    deviceNames = concatNames(tuningDeviceNames, presetNames);
                    cachedTuningNames = deviceNames;
                } else {
                    presetNames = dtsService.getPresetNames(2);
                    deviceNames = concatNames(nonTuningDeviceNames, presetNames);
                    cachedNonTuningNames = deviceNames;
                }
            } else {
                if(tuningMode) {
                    if(isArFeature()) {
                        deviceNames = new String[5];
                        deviceNames[0] = resources.getString(R.string.device_in_ear_tuning);
                        deviceNames[1] = resources.getString(R.string.device_over_ear_tuning);
                        deviceNames[2] = resources.getString(R.string.device_other);
                        deviceNames[3] = "ZenEar (ZenFone 3 Ultra)";
                        deviceNames[4] = "Acme EL33";
                        cachedTuningNames = deviceNames;
                    } else {
                        deviceNames = new String[4];
                        deviceNames[0] = resources.getString(R.string.device_in_ear_tuning);
                        deviceNames[1] = resources.getString(R.string.device_over_ear_tuning);
                        deviceNames[2] = resources.getString(R.string.device_other);
                        deviceNames[3] = "Acme EL33";
                        cachedTuningNames = deviceNames;
                    }
                } else {
                    deviceNames = new String[4];
                    deviceNames[0] = resources.getString(R.string.device_in_ear);
                    deviceNames[1] = resources.getString(R.string.device_over_ear);
                    deviceNames[2] = resources.getString(R.string.device_other);
                    deviceNames[3] = "Acme EB50N";
                    cachedNonTuningNames = deviceNames;
                }
            }
        }

        return deviceNames;
    }

    /**
     * Returns fixedNames itself when presetNames is null. Otherwise it returns a new array with
     * the fixed names first, so 3 fixed names plus 2 presets give 5 entries.
     */
    private static String[] concatNames(String[] fixedNames, String[] presetNames) {
        if (presetNames != null) {
            String[] names = new String[(fixedNames.length + presetNames.length)];
            System.arraycopy(fixedNames, 0, names, 0, fixedNames.length);
            System.arraycopy(presetNames, 0, names, fixedNames.length, presetNames.length);
            return names;
        }
        return fixedNames;
    }

    public static int getDeviceIcon(int deviceCode, boolean inEar, boolean selected) {
        // Kept for in-ear codes 5, 9, 10 and 11 when selected, since those branches only change
        // the unselected case.
        int iconId = 2130837568;

        if (deviceCode == 3) iconId = inEar
                ? (selected ? 2130837549 : 2130837548)
                : (selected ? 2130837547 : 2130837546);
        else if (deviceCode == 2) iconId = inEar
                ? (selected ? 2130837553 : 2130837552)
                : (selected ? 2130837551 : 2130837550);
        else if (deviceCode == 4) iconId = inEar
                ? (selected ? 2130837543 : 2130837542)
                : (selected ? 2130837541 : 2130837540);
        else if (deviceCode == 5) {
            if(inEar) {
                if(!selected) iconId = 2130837567;
            } else {
                iconId = selected ? 2130837566 : 2130837565;
            }
        }
        else if (deviceCode == 7) iconId = inEar
                ? (selected ? 2130837564 : 2130837562)
                : (selected ? 2130837561 : 2130837560);
        else if (deviceCode == 10) {
            if(inEar) {
                if(!selected) iconId = 2130837567;
            } else {
                iconId = selected ? 2130837571 : 2130837572;
            }
        } else if (deviceCode == 9) {
            if(inEar) {
                if(!selected) iconId = 2130837567;
            } else {
                iconId = selected ? 2130837544 : 2130837545;
            }
        } else if (deviceCode == 11) {
            if(inEar) {
                if(!selected) iconId = 2130837567;
            } else {
                iconId = selected ? 2130837573 : 2130837574;
            }
        } else {
            // Any code not listed above gets the same icon as code 7 when selected.
            iconId = inEar ? 2130837564 : 2130837561;
        }

        return iconId;
    }

    /**
     * Availability of the service is judged only by whether this library file exists.
     */
    public static boolean hasDtsService() {
        return new File("system/lib/libdts_hpx_service_c.so").exists();
    }

    /**
     * Returns whether playback has more than two channels, read as an integer from the first line
     * of the status file. A missing file, a read error or a first line that is not an integer
     * leaves 2 and so gives false.
     */
    public static boolean isMultiChannel() {
        int channelNum = 2;
        File playbackStatusFile = new File("/data/misc/dts/playbackstatus.info");
        AudioWizardUtil.logDebug("AudioWizardUtil", "current playbackstatus.info="
                + playbackStatusFile.getAbsolutePath());

        if(playbackStatusFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(playbackStatusFile));
                String line = br.readLine();
                channelNum = Integer.valueOf(line);
                br.close();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        // noop
                    }
                }
            }
        } else {
            Log.e("AudioWizardUtil", "playbackstatus.info not exist");
        }

        AudioWizardUtil.logDebug("AudioWizardUtil", "channelNum = " + channelNum);
        return channelNum > 2;
    }

    public static int[] getDefaultIconIds() {
        if(isArFeature()) {
            return new int[] { R.drawable.option_in_ear, R.drawable.option_over_ear, 0 };
        } else {
            return new int[] { R.drawable.option_in_ear, R.drawable.option_over_ear, 0 };
        }
    }

    public static int[] getAltIconIds() {
        return new int[] { R.drawable.option_in_ear_alt, R.drawable.option_over_ear, 0 };
    }

    /**
     * Built once and cached. Keys 0 and 1 are fixed, key 2 is left empty, and presets start at key
     * 3, so two preset names land on keys 3 and 4.
     */
    public static SparseArray<String> getDeviceNameMapOne() {
        if(deviceNamesTypeOne == null) {
            deviceNamesTypeOne = new SparseArray<String>();
            deviceNamesTypeOne.put(0, "In-ear");
            deviceNamesTypeOne.put(1, "Over-ear");

            if (hasAudioWizardConfig()) {
                String[] presetNames = dtsService.getPresetNames(1);
                if (presetNames != null && presetNames.length > 0) {
                    for (int i = 0; i < presetNames.length; i++) {
                        deviceNamesTypeOne.put(i + 3, presetNames[i]);
                    }
                }
            } else if(isArFeature()) {
                deviceNamesTypeOne.put(3, "Featured 1");
                deviceNamesTypeOne.put(4, "In-box");
            } else {
                deviceNamesTypeOne.put(3, "In-box");
            }
        }

        return deviceNamesTypeOne;
    }

    public static SparseArray<String> getDeviceNameMapTwo() {
        if(deviceNamesTypeTwo == null) {
            deviceNamesTypeTwo = new SparseArray<String>();
            deviceNamesTypeTwo.put(0, "In-ear");
            deviceNamesTypeTwo.put(1, "Over-ear");

            if (hasAudioWizardConfig()) {
                String[] presetNames = dtsService.getPresetNames(2);
                if (presetNames != null && presetNames.length > 0) {
                    for (int i = 0; i < presetNames.length; i++) {
                        deviceNamesTypeTwo.put(i + 3, presetNames[i]);
                    }
                }
            } else {
                deviceNamesTypeTwo.put(3, "Featured 1");
            }
        }

        return deviceNamesTypeTwo;
    }

    /**
     * True only when the property is exactly "ar101".
     */
    private static boolean isArFeature() {
        String audioFeature = getSystemProperty("ro.asus.audio.feature");
        return audioFeature != null && !audioFeature.isEmpty() && "ar101".equals(audioFeature);
    }

    // Reads a system property through the hidden SystemProperties class
    public static String getSystemProperty(String key) {
        // Stays empty if the reflective lookup throws.
        String prop = "";
        Class systemProperties = null;
        try {
            systemProperties = Class.forName("android.os.SystemProperties");

            Method get = systemProperties.getDeclaredMethod("get",
                    new Class[]{String.class});

            prop = (String) get.invoke(systemProperties, new Object[]{key});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * The config counts as on only when the property is greater than zero.
     */
    private static boolean hasAudioWizardConfig() {
        boolean has = false;
        if(getSystemPropertyInt("ro.asus.audiowizard.config", 0) > 0) has = true;
        return has;
    }

    private static int getSystemPropertyInt(String key, int def) {
        // Left at 0 if the reflective lookup throws.
        int val = 0;
        Class systemProperties = null;
        try {
            systemProperties = Class.forName("android.os.SystemProperties");
            systemProperties.getDeclaredMethods();
            Method getIntMethod = systemProperties.getDeclaredMethod("getInt",
                    new Class[]{String.class,int.class});
            val = (Integer)getIntMethod.invoke(systemProperties, new Object[]{key,Integer.valueOf(0)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Uses the same code-to-label mapping as getDeviceLabel.
     */
    public static String getString(int deviceCode, Context context) {
        int labelId = -1;
        String label = "";

        if(deviceCode == 7) labelId = R.string.label_speech;
        else if(deviceCode == 3) labelId = R.string.label_classics;
        else if(deviceCode == 2) labelId = R.string.label_flat;
        else if(deviceCode == 4) labelId = R.string.label_movie;
        else if(deviceCode == 5) labelId = R.string.label_music;
        else if(deviceCode == 9) labelId = R.string.label_clear_voice;
        else if(deviceCode == 10) labelId = R.string.label_super_treble;
        else if(deviceCode == 11) labelId = R.string.label_more_bass;
        if(labelId != -1) label = context.getResources().getString(labelId);

        return label;
    }
}
