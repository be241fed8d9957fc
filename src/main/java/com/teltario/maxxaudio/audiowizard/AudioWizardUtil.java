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
    private static String[] cachedInEarNames = null;
    private static String[] cachedOverEarNames = null;

    public static float dpToPx(float f, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, resources.getDisplayMetrics()); }

    /**
     * Maps list positions 0 to 2 to device codes, so getDeviceCode(1) is 9. Any other position
     * gives -1, which getDeviceLabel turns into an empty string.
     */
    public static int getDeviceCode(int position) {
        int i = -1;
        switch (position) {
            case 0:
                i = 11;
                break;
            case 1:
                i = 9;
                break;
            case 2:
                i = 10;
                break;
        }
        return i;
    }

    /**
     * Codes without a mapped label give an empty string, never null.
     */
    public static String getDeviceLabel(int deviceCode, Context context) {
        int labelId = -1;
        String label = "";

        if(deviceCode == 7) labelId = 2131034273;
        else if(deviceCode == 3) labelId = 2131034274;
        else if(deviceCode == 2) labelId = 2131034275;
        else if(deviceCode == 4) labelId = 2131034276;
        else if(deviceCode == 5) labelId = 2131034277;
        else if(deviceCode == 9) labelId = 2131034278;
        else if(deviceCode == 10) labelId = 2131034279;
        else if(deviceCode == 11) labelId = 2131034280;
        if(labelId != -1) label = context.getResources().getString(labelId);

        return label;
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Each list is built once per inEar value and then cached for the process. Later calls ignore
     * the resources passed in. The first three entries are fixed, and the rest depend on the
     * config property.
     */
    public static String[] getDeviceNames(boolean inEar, Resources resources) {
        String[] deviceNames;

        if(inEar && cachedInEarNames != null) deviceNames = cachedInEarNames;
        else if(!inEar && cachedOverEarNames != null) deviceNames = cachedOverEarNames;
        else {
            String[] inEarDeviceNames = new String[] { resources.getString(2131034317),
                    resources.getString(2131034318), resources.getString(2131034321) };
            String[] overEarDeviceNames = new String[] { resources.getString(2131034319),
                    resources.getString(2131034320), resources.getString(2131034321) };

            // When the config is on, dtsService must already be set. Type 1 is asked for in-ear
            // presets and type 2 for over-ear.
            if (hasAudioWizardConfig()) {
                String[] presetNames;
                if (inEar) {
                    presetNames = dtsService.getPresetNames(1);
                    deviceNames = concatNames(inEarDeviceNames, presetNames);
                    cachedInEarNames = deviceNames;
                } else {
                    presetNames = dtsService.getPresetNames(2);
                    deviceNames = concatNames(overEarDeviceNames, presetNames);
                    cachedOverEarNames = deviceNames;
                }
            } else {
                if(inEar) {
                    if(isArFeature()) {
                        deviceNames = new String[5];
                        deviceNames[0] = resources.getString(2131034317);
                        deviceNames[1] = resources.getString(2131034318);
                        deviceNames[2] = resources.getString(2131034321);
                        deviceNames[3] = "ZenEar (ZenFone 3 Ultra)";
                        deviceNames[4] = "Acme EL33";
                        cachedInEarNames = deviceNames;
                    } else {
                        deviceNames = new String[4];
                        deviceNames[0] = resources.getString(2131034317);
                        deviceNames[1] = resources.getString(2131034318);
                        deviceNames[2] = resources.getString(2131034321);
                        deviceNames[3] = "Acme EL33";
                        cachedInEarNames = deviceNames;
                    }
                } else {
                    deviceNames = new String[4];
                    deviceNames[0] = resources.getString(2131034319);
                    deviceNames[1] = resources.getString(2131034320);
                    deviceNames[2] = resources.getString(2131034321);
                    deviceNames[3] = "Acme EB50N";
                    cachedOverEarNames = deviceNames;
                }
            }
        }

        return deviceNames;
    }

    /**
     * Returns fixedPresets itself when presetNames is null. Otherwise it returns a new array with
     * the fixed names first, so 3 fixed names plus 2 presets give 5 entries.
     */
    private static String[] concatNames(String[] fixedPresets, String[] presetNames) {
        if (presetNames != null) {
            String[] names = new String[(fixedPresets.length + presetNames.length)];
            System.arraycopy(fixedPresets, 0, names, 0, fixedPresets.length);
            System.arraycopy(presetNames, 0, names, fixedPresets.length, presetNames.length);
            return names;
        }
        return fixedPresets;
    }

    public static int getDeviceIcon(int i, boolean inEar, boolean selected) {
        // Kept for in-ear codes 5, 9, 10 and 11 when selected, since those branches only change
        // the unselected case.
        int iconId = 2130837568;

        if (i == 3) iconId = inEar
                ? (selected ? 2130837549 : 2130837548)
                : (selected ? 2130837547 : 2130837546);
        else if (i == 2) iconId = inEar
                ? (selected ? 2130837553 : 2130837552)
                : (selected ? 2130837551 : 2130837550);
        else if (i == 4) iconId = inEar
                ? (selected ? 2130837543 : 2130837542)
                : (selected ? 2130837541 : 2130837540);
        else if (i == 5) {
            if(inEar) {
                if(!selected) iconId = 2130837567;
            } else {
                iconId = selected ? 2130837566 : 2130837565;
            }
        }
        else if (i == 7) iconId = inEar
                ? (selected ? 2130837564 : 2130837562)
                : (selected ? 2130837561 : 2130837560);
        else if (i == 10) {
            if(inEar) {
                if(!selected) iconId = 2130837567;
            } else {
                iconId = selected ? 2130837571 : 2130837572;
            }
        } else if (i == 9) {
            if(inEar) {
                if(!selected) iconId = 2130837567;
            } else {
                iconId = selected ? 2130837544 : 2130837545;
            }
        } else if (i == 11) {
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
        File file = new File("system/lib/libdts_hpx_service_c.so");
        return file.exists();
    }

    /**
     * Returns whether playback has more than two channels, read as an integer from the first line
     * of the status file. A missing file, a read error or a first line that is not an integer
     * leaves 2 and so gives false.
     */
    public static boolean getChannelCount() {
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
            return new int[] { 2130837589, 2130837592, 0 };
        } else {
            return new int[] { 2130837589, 2130837592, 0 };
        }
    }

    public static int[] getAltIconIds() {
        return new int[] { 2130837587, 2130837592, 0 };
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
        String audioFeature = get("ro.asus.audio.feature");
        return audioFeature != null && !audioFeature.isEmpty() && "ar101".equals(audioFeature);
    }

    // Reads a system property through the hidden SystemProperties class
    public static String get(String key) {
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
        if(getInt("ro.asus.audiowizard.config", 0) > 0) has = true;
        return has;
    }

    private static int getInt(String key, int def) {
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
    public static String getString(int position, Context context) {
        int labelId = -1;
        String label = "";

        if(position == 7) labelId = 2131034273;
        else if(position == 3) labelId = 2131034274;
        else if(position == 2) labelId = 2131034275;
        else if(position == 4) labelId = 2131034276;
        else if(position == 5) labelId = 2131034277;
        else if(position == 9) labelId = 2131034278;
        else if(position == 10) labelId = 2131034279;
        else if(position == 11) labelId = 2131034280;
        if(labelId != -1) label = context.getResources().getString(labelId);

        return label;
    }
}
