package com.teltario.maxxaudio.audiowizard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import com.teltario.floating.FloatingService;
import com.teltario.maxxaudio.MaxxAudioStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.ApkAssetsCache;

/**
 * The host's part, shared by the start and the tests: it puts in place what the device would
 * provide and the app cannot, namely the system audio service and the floating resource pack.
 */
public final class Host {
    static final String MAXX_PACKAGE = "com.teltario.maxxaudio";

    private Host() {
    }

    /**
     * Answers the app's two bindService calls with one stand-in for the system audio service and
     * puts the floating resource pack in place. Call it before the app binds (before its first
     * activity or service starts); returns the stand-in so the caller can set device facts.
     */
    public static MaxxAudioStandIn install(Application application) throws IOException {
        MaxxAudioStandIn standIn = new MaxxAudioStandIn();
        bind(application, "com.teltario.maxxaudio.AudioWizardService", standIn.service);
        bind(application, "com.teltario.maxxaudio.MaxxAudioService", standIn.aidlService);
        installFloatingResources();
        return standIn;
    }

    private static void bind(Application application, String className, android.os.IBinder binder) {
        Intent intent = new Intent();
        intent.setClassName(MAXX_PACKAGE, className);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(MAXX_PACKAGE, className), binder);
    }

    /**
     * FloatingService loads the device's resource pack from RES_APK_PATH (/system/etc), which
     * Robolectric reads from the real file system, where it does not exist. The stand-in for the
     * pack is the app's own resource apk (same ids): it is loaded once and Robolectric's apk cache
     * gets it under RES_APK_PATH too, so addAssetPath(RES_APK_PATH) finds it there.
     */
    public static void installFloatingResources() throws IOException {
        String apk = resourceApk().getAbsolutePath();
        ApkAssets.loadFromPath(apk);
        int api = RuntimeEnvironment.getApiLevel();
        ApkAssetsCache.put(FloatingService.RES_APK_PATH, false, api, ApkAssetsCache.get(apk, false, api));
    }

    /** Draws the activity's decor view into a PNG in the build directory; returns the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            // Not laid out yet: lay it out at the display size
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(buildDir(), "screenshots/" + name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The build directory (target/ or -DbuildDir): where aapt put the resource apk. */
    public static File buildDir() throws IOException {
        return resourceApk().getAbsoluteFile().getParentFile();
    }

    // The resource apk named in the build's test_config.properties
    private static File resourceApk() throws IOException {
        Properties config = new Properties();
        try (InputStream in = Host.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk"));
    }
}
