/*
 * Robolectric tests for the full-screen overlay wizard, run with native graphics so text
 * measurement and drawing are real. start() creates and starts the service, then idles 500 ms so
 * standIn has connected. overlay() picks the wizard's window out of all windows by its
 * content_view child, so alert windows are skipped. Tests drive the overlay with touches,
 * phone-state and screen-off broadcasts, and close requests sent through the callbacks the service
 * registered with standIn. They then check visibility or removal, the alert message, and whether
 * the service stopped itself.
 */
package com.teltario.maxxaudio.audiowizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.teltario.maxxaudio.MaxxAudioStandIn;
import com.teltario.maxxaudio.aidl.ICallback;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The full-screen overlay wizard against the stand-in for the system audio service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioWizardViewServiceTest {
    /**
     * BUTTONS and NAMES share indices: index i is the media type, NAMES[i] the title the overlay
     * should show for it.
     */
    private static final int[] BUTTONS = {R.id.powersaving, R.id.music, R.id.movie, R.id.gaming, R.id.speech, R.id.recording};
    private static final int[] NAMES = {R.string.audio_powersaving, R.string.audio_music, R.string.audio_movie,
            R.string.audio_gaming, R.string.audio_speech, R.string.audio_recording};
    private Application app;
    private MaxxAudioStandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static field is reset so a value from an earlier test in this JVM is not seen.
        AudioWizardUtil.dtsService = null;
        standIn = Host.install(app);
    }

    // The overlay's window, null once removed (alerts have windows too)
    private View overlay() {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The first window holding content_view is the overlay; null means it has been
            // removed.
            if (window.findViewById(R.id.content_view) != null) {
                return window;
            }
        }
        return null;
    }

    private static void idle() {
        // Every call advances the looper by 500 ms and runs what fell due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // Started as startService does; idles until the stand-in has connected and the retry has run
    private ServiceController<AudioWizardViewService> start() {
        // Unlike the floating service tests, no outer context is set up; create then startCommand
        // with start id 1.
        ServiceController<AudioWizardViewService> controller = Robolectric.buildService(
                AudioWizardViewService.class, new Intent(app, AudioWizardViewService.class)).create();
        controller.startCommand(0, 1);
        idle();
        return controller;
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time make a tap in the view's own coordinates; the
        // idle lets posted work run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String title(View overlay) {
        return ((TextView) overlay.findViewById(R.id.title_mode_text)).getText().toString();
    }

    private static String alert() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void phone(String state) {
        // The phone state travels as a broadcast with EXTRA_STATE; the idle runs the receiver.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @SuppressWarnings("unchecked")
    private void askToClose(String name) throws Exception {
        // The callback list in standIn is private, so reflection reads it; calling
        // closeAudioWizardView on each callback delivers a close request that names a wizard
        // class.
        Field field = MaxxAudioStandIn.class.getDeclaredField("aidlCallbacks");
        field.setAccessible(true);
        for (ICallback callback : (List<ICallback>) field.get(standIn)) {
            callback.closeAudioWizardView(name);
        }
        idle();
    }

    @Test
    public void startShowsCurrentMediaTypeOnceConnected() throws Exception {
        standIn.aidlService.setEffectMediaType(3);
        // The font scale is set before create so the overlay is inflated with the large text.
        RuntimeEnvironment.setFontScale(3f); // large text: the title has to shrink to fit
        ServiceController<AudioWizardViewService> controller = Robolectric.buildService(
                AudioWizardViewService.class, new Intent(app, AudioWizardViewService.class)).create();
        View overlay = overlay();
        // Once created but not yet started, the overlay is already added to the window manager but
        // stays INVISIBLE until the start and the connection.
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        controller.startCommand(0, 1);
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals(i == 3, overlay.findViewById(BUTTONS[i]).isSelected());
        }
        assertEquals(app.getString(R.string.audio_gaming), title(overlay));
        // one scale at which the widest mode name fills the title's width less 20 px
        TextView title = overlay.findViewById(R.id.title_mode_text);
        // A copy of the title paint with scale 1 measures each name at its natural width.
        Paint unscaled = new Paint(title.getPaint());
        unscaled.setTextScaleX(1);
        float widest = 0;
        for (int name : NAMES) {
            widest = Math.max(widest, unscaled.measureText(app.getString(name)));
        }
        // The expected scale is (width − 20) / widest. For example, a 600 px title and a widest
        // name of 1160 px give 580 / 1160 = 0.5.
        assertEquals((title.getWidth() - 20) / widest, title.getTextScaleX(), 0.001f);

        // the button labels wrap, each word wider than its button on a line of its own
        Thread drawing = new Thread(() -> overlay.draw(new Canvas(
                Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888))));
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(10000);
        assertFalse(drawing.isAlive());
    }

    @Test
    public void modeButtonsSendMediaTypeAndCloseStops() throws Exception {
        ServiceController<AudioWizardViewService> controller = start();
        View overlay = overlay();
        for (int i = 0; i < BUTTONS.length; i++) {
            // (1, 1) lies inside each button; each tap should send type i, select the button and
            // set the title.
            touch(overlay.findViewById(BUTTONS[i]), 1, 1);
            assertEquals(i, standIn.aidlService.getEffectMediaType());
            assertTrue(overlay.findViewById(BUTTONS[i]).isSelected());
            assertEquals(app.getString(NAMES[i]), title(overlay));
        }
        // The close button both removes the overlay and stops the service.
        touch(overlay.findViewById(R.id.close_button), 1, 1);
        assertNull(overlay());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void touchOutsideControlPanelCloses() {
        ServiceController<AudioWizardViewService> controller = start();
        View overlay = overlay();
        View panel = overlay.findViewById(R.id.content_view);
        // A point 2 px inside the panel's top-left corner, in its parent's coordinates, keeps the
        // overlay. The same offset below the panel's bottom edge closes it.
        touch(overlay, panel.getX() + 2, panel.getY() + 2);
        assertNotNull(overlay());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        touch(overlay, panel.getX() + 2, panel.getY() + panel.getHeight() + 2);
        assertNull(overlay());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void headsetShowsAlertAndStops() {
        ServiceController<AudioWizardViewService> controller = start();
        // With wired support on, the headset alert uses alarm_content rather than the message
        // without wired support.
        standIn.setSupportWiredHeadset(true);
        idle();
        standIn.setHeadsetOn(true);
        idle();
        assertNull(overlay());
        assertEquals(app.getString(R.string.alarm_content), alert());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void alertNamesWhatIsConnected() throws Exception {
        ServiceController<AudioWizardViewService> controller = start();
        // An external device gives its own message and also stops the service.
        standIn.setExternalDevice(true);
        idle();
        assertEquals(app.getString(R.string.alarm_externaldevice_connected), alert());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();

        // a headset already on at start, on a device without wired-headset support
        standIn.setExternalDevice(false);
        standIn.setHeadsetOn(true);
        controller = start();
        // The alert comes on the first refresh, so the overlay stays INVISIBLE and is never shown.
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        assertEquals(app.getString(R.string.alarm_content_withoutHS), alert());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void closeRequestByNameClosesOnlyForAnotherWizard() throws Exception {
        ServiceController<AudioWizardViewService> controller = start();
        // A request naming this overlay's own class is ignored; one naming the floating wizard
        // closes it.
        askToClose(AudioWizardViewService.class.getName());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        askToClose(AudioWizardService.class.getName());
        assertNull(overlay());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void ringingHidesAndIgnoresClosesUntilIdle() {
        ServiceController<AudioWizardViewService> controller = start();
        View overlay = overlay();
        // While ringing, the overlay is hidden and a headset change does not close it. Returning
        // to idle shows it again.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        standIn.setHeadsetOn(true);
        idle();
        assertNotNull(overlay());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void screenOffStops() {
        ServiceController<AudioWizardViewService> controller = start();
        // The broadcast reaches the service's receiver once the looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
