package com.teltario.maxxaudio.audiowizard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would: the host answers the two bindings with the stand-in for the
 * system audio service, the user grants RECORD_AUDIO, and the launcher activity starts. It then
 * prints what the main screen shows and writes a screenshot. Run with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Host.install(application);
        // as the user does on the permission screen
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // the manifest's launcher activity
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("launcher: " + launcher.getName());
        if (activity instanceof MainActivity) {
            printMainScreen((MainActivity) activity);
        }
        File png = Host.screenshot(activity, "main.png");
        System.out.println("screenshot: " + png);
    }

    private static void printMainScreen(MainActivity main) {
        if (main.rootView == null) {
            System.out.println("main screen: views not built (no update from the service)");
            return;
        }
        System.out.println("effect: " + (main.effectStatus ? "on" : "off"));
        System.out.println("mode: " + main.selectedMode + " \""
                + AudioWizardUtil.getDeviceLabel(main.selectedMode, main) + "\", label shows \""
                + main.modeLabel.getText() + "\"" + (main.advancedMode ? " (advanced modes)" : ""));
        boolean surround = main.findViewById(R.id.main_surround_panel).getVisibility() == View.VISIBLE;
        System.out.println("panel: " + (surround ? "virtual surround" : "sound modes")
                + " (optimized=" + main.optimized + ")");
    }
}
