/*
 * Tests the RECORD_AUDIO gate. setUp denies the permission, so opening MainActivity starts
 * PermissionActivity and finishes, and open() hands that same intent to a new PermissionActivity.
 * Tests then answer the runtime request, go through the app's settings page, or grant up front.
 * They check whether the screen starts MainActivity and finishes, or stays open. started keeps the
 * redirect intent so it can be delivered again through newIntent.
 */
package com.teltario.maxxaudio.audiowizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String RECORD = Manifest.permission.RECORD_AUDIO;
    private Application app;
    /**
     * Set by open(); reused with newIntent to play the screen being reached again.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        AudioWizardUtil.dtsService = null;
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        shadowOf(app).denyPermissions(RECORD);
    }

    @Test
    public void mainScreenLandsHereAndAsksOnce() {
        // Stored before the redirect; the main screen must leave it in place while handing over to
        // the permission screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_tuning", true).commit();
        ActivityController<PermissionActivity> controller = open();
        // the tuning dialog asked for is kept for after the permission
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_tuning", false));

        PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {RECORD}, request.requestedPermissions);
        controller.newIntent(started);
        // The same request object means a second intent while a request is pending does not ask
        // again.
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
        controller.recreate();
        // A recreated instance makes no new request of its own.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void grantGoesOnToMainScreen() {
        PermissionActivity screen = open().get();
        // The grant is applied before the result is delivered, so a permission check inside the
        // handler sees it.
        shadowOf(app).grantPermissions(RECORD);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertGoesOn(screen);
    }

    @Test
    public void denialStaysAndAsksAgainLater() {
        ActivityController<PermissionActivity> controller = open();
        PermissionActivity screen = controller.get();
        PermissionsRequest request = answer(screen, PackageManager.PERMISSION_DENIED);
        assertStays(screen);
        controller.newIntent(started);
        // After a denial, a new intent asks again with a new request.
        assertNotSame(request, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void settingsButtonAndReturn() {
        PermissionActivity screen = open().get();
        screen.findViewById(R.id.btn_permission_ok).performClick();
        IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // Both returns carry RESULT_CANCELED, so staying or going on depends only on whether the
        // permission is held at that moment.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertStays(screen);
        shadowOf(app).grantPermissions(RECORD);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertGoesOn(screen);
    }

    @Test
    public void openedWithPermissionGoesStraightOn() {
        shadowOf(app).grantPermissions(RECORD);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // No request is made when the permission is already held.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertGoesOn(screen);
    }

    // the main screen without the permission, then the screen it starts
    private ActivityController<PermissionActivity> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // The main screen finishes after handing over, so the user does not come back to it
        // without the permission.
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(PermissionActivity.class, started).setup();
    }

    // the system answers the pending request
    private static PermissionsRequest answer(PermissionActivity screen, int result) {
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // One result for the single permission requested, with the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        return request;
    }

    private static void assertGoesOn(PermissionActivity screen) {
        assertTrue(startsMain(screen));
        assertTrue(screen.isFinishing());
    }

    private static void assertStays(PermissionActivity screen) {
        assertFalse(startsMain(screen));
        assertFalse(screen.isFinishing());
    }

    // the started queue also holds the permission and settings requests
    private static boolean startsMain(PermissionActivity screen) {
        ComponentName main = new ComponentName(screen, MainActivity.class);
        // Drains the queue, skipping the permission and settings intents, so each call uses up
        // what it reads.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (main.equals(next.getComponent())) {
                return true;
            }
        }
        return false;
    }
}
