/*
 * Robolectric tests that drive MainActivity through its real layout. They check what reaches the
 * audio service reached through the object returned by Host.install, and what the screen shows
 * when that object reports changes. setUp resets the static dtsService and the shared Visualizer,
 * installs the host and grants RECORD_AUDIO before every test, so each test starts from the same
 * state. Each test opens the screen through start(). Every click and every change pushed from the
 * host side is followed by idle(), because the activity reacts through callbacks posted to the
 * main looper and assertions made earlier would see stale views.
 */
package com.teltario.maxxaudio.audiowizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import com.teltario.maxxaudio.MaxxAudioStandIn;
import com.uservoice.uservoicesdk.n;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private Application app;
    private MaxxAudioStandIn standIn;
    /**
     * Replaced on every start(), so pause, stop and destroy calls always act on the most recently
     * opened activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Static state survives from one test to the next in the same sandbox, so it is cleared
        // before the host is installed again.
        AudioWizardUtil.dtsService = null;
        VisualizerHolder.releaseSharedVisualizer();
        app = RuntimeEnvironment.getApplication();
        standIn = Host.install(app);
        // Granted before any start(); without it the main screen starts PermissionActivity and
        // finishes, as PermissionActivityTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and makes the window visible, so views
        // are laid out before the test reads sizes.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due at the current clock; delayed
        // tasks later than now stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void effectSwitchTurnsEffectOnAndOff() throws Exception {
        // Set before start so the switch opens unchecked and the mode buttons disabled; in this
        // test the effect state follows the autoEq value.
        standIn.service.setAutoEq(false);
        MainActivity a = start();
        Switch effect = (Switch) a.findViewById(R.id.main_effect_switch);
        View classics = a.findViewById(R.id.mode_classics);
        assertFalse(effect.isChecked());
        assertFalse(classics.isEnabled());

        click(a, R.id.main_effect_switch);
        assertTrue(standIn.service.getEffectStatus());
        assertEquals(text(R.string.audio_on), ShadowToast.getTextOfLatestToast());
        assertTrue(classics.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_mode_panel).getVisibility());
        // Without optimisation, turning the effect on shows the mode panel while the surround
        // panel stays gone; inlineSurroundSendsValuesAndReadsThemBack covers the reverse layout.
        assertEquals(View.GONE, a.findViewById(R.id.main_surround_panel).getVisibility());

        // another client turns it off and on, and the device tells the app: the switch follows,
        // the app sends nothing back
        int toasts = ShadowToast.shownToastCount();
        standIn.service.setAutoEq(false);
        // setLocked(false) is the notification in these steps; the switch is only read after
        // idle() lets the posted update run.
        standIn.setLocked(false);
        idle();
        assertFalse(effect.isChecked());
        standIn.service.setAutoEq(true);
        standIn.setLocked(false);
        idle();
        assertTrue(effect.isChecked());
        // The toast count is unchanged, so a state reported from outside moves the switch without
        // the toast that a user click produces.
        assertEquals(toasts, ShadowToast.shownToastCount());

        click(a, R.id.main_effect_switch);
        assertFalse(standIn.service.getEffectStatus());
        assertEquals(text(R.string.audio_off), ShadowToast.getTextOfLatestToast());
        assertFalse(classics.isEnabled());
    }

    @Test
    public void modeButtonsSendModesAndSurroundCodes() throws Exception {
        MainActivity a = start();
        int[] ids = {R.id.mode_classics, R.id.mode_movie, R.id.mode_music, R.id.mode_speech, R.id.mode_flat};
        // Expected getMode value for each button, index for index; custom is left out because it
        // opens another screen instead of sending a mode.
        int[] codes = {3, 4, 5, 7, 2};
        int[] labels = {R.string.label_classics, R.string.label_movie, R.string.label_music,
                R.string.label_speech, R.string.label_flat};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            assertEquals(codes[i], standIn.service.getMode());
            assertEquals(text(labels[i]), a.modeLabel.getText().toString());
            assertTrue(a.findViewById(ids[i]).isSelected());
        }

        // Tuning mode swaps the basic buttons for the advanced ones. In the loop, i=0 clear_voice
        // expects balance 1, i=1 super_treble expects 2 and i=2 more_bass expects (2+1)%3 = 0.
        standIn.setTuningMode(true);
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mode_clear_voice).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mode_classics).getVisibility());
        assertTrue(a.findViewById(R.id.mode_more_bass).isSelected());
        int[] advanced = {R.id.mode_clear_voice, R.id.mode_super_treble, R.id.mode_more_bass};
        for (int i = 0; i < advanced.length; i++) {
            click(a, advanced[i]);
            assertEquals((i + 1) % 3, standIn.service.getBalance());
            assertTrue(a.findViewById(advanced[i]).isSelected());
        }

        // After locking, the click on super_treble must send nothing, so balance stays at 0, the
        // value more_bass set last.
        standIn.setLocked(true);
        idle();
        click(a, R.id.mode_super_treble);
        assertEquals(0, standIn.service.getBalance());
    }

    @Test
    public void customAndVirtualSurroundOpenTheirScreens() throws Exception {
        // Set before start; the custom screen must receive this same 5 under the "mode" extra.
        standIn.service.setMode(5);
        MainActivity a = start();

        click(a, R.id.mode_custom);
        // getNextStartedActivity removes the intent from the queue, so the next call sees only the
        // surround screen's intent.
        Intent custom = shadowOf(a).getNextStartedActivity();
        assertEquals(AdvancedEffectSettingActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals(5, custom.getIntExtra("mode", -1));

        click(a, R.id.mode_virtual_surround);
        Intent surround = shadowOf(a).getNextStartedActivity();
        assertEquals(VirtualSurroundActivity.class.getName(), surround.getComponent().getClassName());
    }

    @Test
    public void inlineSurroundSendsValuesAndReadsThemBack() throws Exception {
        // Optimised devices show the surround panel in place of the mode panel, and the picture
        // stays invisible until the surround switch is on.
        standIn.setOptimized(true);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_surround_panel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.main_mode_panel).getVisibility());
        assertEquals(View.INVISIBLE, a.surroundImage.getVisibility());

        click(a, R.id.surround_switch);
        // The surround switch state arrives at the service as isMuted.
        assertTrue(standIn.service.isMuted());
        assertEquals(View.VISIBLE, a.surroundImage.getVisibility());
        a.angleSeekBar.setProgress(0);
        a.sizeSeekBar.setProgress(2);
        idle();
        // Worked values: angle progress 0 and size progress 2 send level 2 and preset index 50,
        // and the screen shows "90°", "50" and the size50_angle90 picture.
        assertEquals(2, standIn.service.getLevel());
        assertEquals(50, standIn.service.getPresetIndex());
        assertSurround(a, "90\u00b0", "50", R.drawable.surround_size50_angle90);
        // updateLayout keeps the picture square
        assertTrue(a.surroundImage.getWidth() > 0);
        assertEquals(a.surroundImage.getWidth(), a.surroundImage.getHeight());

        // Full teardown, then a new activity with new views; the values it shows can only come
        // from reading the service back.
        controller.pause().stop().destroy();
        MainActivity again = start();
        assertEquals(0, again.angleSeekBar.getProgress());
        assertEquals(2, again.sizeSeekBar.getProgress());
        assertTrue(((Switch) again.findViewById(R.id.surround_switch)).isChecked());
        assertSurround(again, "90\u00b0", "50", R.drawable.surround_size50_angle90);
    }

    /**
     * The drawable is matched by the resource id it was created from, through its shadow, not by
     * comparing pixels.
     */
    private static void assertSurround(MainActivity a, String angle, String size, int image) {
        assertEquals(angle, a.angleText.getText().toString());
        assertEquals(size, a.sizeText.getText().toString());
        assertEquals(image, shadowOf(a.surroundImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void visualizerRaisesBarsFromFftData() throws Exception {
        MainActivity a = start();
        // The bars view is the container's first child.
        View bars = ((android.view.ViewGroup) a.findViewById(R.id.main_visualizer_container)).getChildAt(0);
        // Nothing is drawn above the centre before any FFT data arrives.
        assertEquals(0, drawnAboveCenter(bars));
        capture();
        assertTrue(drawnAboveCenter(bars) > 0);
        // each loud capture asks for a redraw
        for (int i = 0; i < 3; i++) {
            shadowOf(bars).clearWasInvalidated();
            capture();
            idle();
            assertTrue(shadowOf(bars).wasInvalidated());
        }

        // a pause releases the shared Visualizer, the resume takes a new one that still feeds the bars
        controller.pause().resume();
        idle();
        Bitmap before = draw(bars);
        capture();
        // A different bitmap proves the new Visualizer's capture still reaches the bars and
        // changes the drawing.
        assertFalse(before.sameAs(draw(bars)));
    }

    /**
     * Fails unless the shared Visualizer is enabled. The source is set again on every call because
     * the Visualizer may be a new object after a pause and resume.
     */
    private static void capture() {
        Visualizer visualizer = VisualizerHolder.getSharedVisualizer();
        assertTrue(visualizer.getEnabled());
        ShadowVisualizer shadow = shadowOf(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Every byte gets the same non-zero value, so each bar receives a non-zero
                // magnitude.
                Arrays.fill(fft, (byte) 60);
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out: Bitmap.createBitmap throws IllegalArgumentException
        // for a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int drawnAboveCenter(View view) {
        Bitmap bitmap = draw(view);
        int count = 0;
        // Scans only the rows above the centre, minus two; for a height of 100 that is rows 0 to
        // 47, so the rows at and just above the centre are not counted.
        for (int y = 0; y < bitmap.getHeight() / 2 - 2; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // A new ARGB_8888 bitmap is all zero, so any pixel that is not zero was drawn by
                // the view.
                if (bitmap.getPixel(x, y) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void eulaAcceptDeclineAndShowAgain() throws Exception {
        // Mode 0 is MODE_PRIVATE; these are the preferences the dialog writes.
        SharedPreferences prefs = app.getSharedPreferences("cta_eula_pref", 0);
        // Read before start because launchCount is static and may already be above zero from
        // earlier tests.
        int launches = n.launchCount;
        MainActivity a = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Accepting raises n.launchCount by one and stores use_internet true with CTA_SHOW_AGAIN
        // still true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(launches + 1, n.launchCount);
        assertTrue(prefs.getBoolean("use_internet", false));
        assertTrue(prefs.getBoolean("CTA_SHOW_AGAIN", true));

        // the box was ticked: the dialog comes again; untick it and decline
        controller.pause().stop().destroy();
        a = start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ShadowDialog keeps every dialog shown in this test, so 2 means the second start showed
        // the dialog again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The box starts ticked, so this click unticks it before declining.
        a.showAgainCheckBox.performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining leaves the count where accepting put it and stores use_internet false.
        assertEquals(launches + 1, n.launchCount);
        assertFalse(prefs.getBoolean("use_internet", true));

        controller.pause().stop().destroy();
        start();
        // Still 2 after a third start: with the box unticked the dialog is not shown again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void connectionToastsThenCloseAndRefreshOnChange() throws Exception {
        MainActivity a = start();
        // another client picks movie, and the device tells the app
        standIn.service.setMode(4);
        standIn.setLocked(false);
        idle();
        assertEquals(text(R.string.label_movie), a.modeLabel.getText().toString());
        assertTrue(a.findViewById(R.id.mode_movie).isSelected());

        // Each connection change closes the screen. The state is reset and a new activity started
        // before the next case, because the previous one is finishing.
        assertToastAndClose(a, () -> standIn.setConnectedWired(true), R.string.toast_wired_enabled);
        standIn.setConnectedWired(false);
        idle();
        assertToastAndClose(start(), () -> standIn.setBluetooth(true), R.string.toast_bluetooth);
        standIn.setBluetooth(false);
        idle();
        assertToastAndClose(start(), () -> standIn.setUsbDevice(true), R.string.toast_usb_device);
    }

    /**
     * Runs the change, lets posted callbacks run, then expects the given toast and a finishing
     * activity.
     */
    private void assertToastAndClose(MainActivity a, Runnable connect, int toast) {
        assertFalse(a.isFinishing());
        connect.run();
        idle();
        assertEquals(text(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void effectOffDimsInlineSurroundAndOnRestoresIt() throws Exception {
        standIn.setOptimized(true);
        // With these values the screen opens with its controls enabled, so the first click on the
        // effect switch turns the effect off.
        standIn.service.setBypass(true);
        MainActivity a = start();
        assertTrue(a.angleSeekBar.isEnabled());
        assertTrue(a.modeLabel.isEnabled());

        click(a, R.id.main_effect_switch);
        assertFalse(a.angleSeekBar.isEnabled());
        assertFalse(a.modeLabel.isEnabled());
        assertEquals(View.INVISIBLE, a.surroundImage.getVisibility());
        // Effect off keeps the surround panel on screen; only its controls are disabled and the
        // picture hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_surround_panel).getVisibility());

        click(a, R.id.main_effect_switch);
        assertTrue(a.angleSeekBar.isEnabled());
        assertTrue(a.modeLabel.isEnabled());
        assertEquals(View.VISIBLE, a.surroundImage.getVisibility());
    }

    @Test
    public void supportedDeviceGetsAdvancedModes() throws Exception {
        // Set before start: supported devices show the advanced buttons without tuning mode, and
        // surround 1 selects clear_voice.
        standIn.setSupported(true);
        standIn.service.setSurround(1);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mode_super_treble).getVisibility());
        assertTrue(a.findViewById(R.id.mode_clear_voice).isSelected());
    }

    @Test
    public void lostServiceClosesTheScreen() throws Exception {
        MainActivity a = start();
        // The first bound connection is taken as the activity's link to the service. Calling
        // onServiceDisconnected by hand plays the service going away.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(
                new ComponentName(Host.MAXX_PACKAGE, "com.teltario.maxxaudio.AudioWizardService"));
        idle();
        assertTrue(a.isFinishing());
        // dtsService was null after setUp, so a non-null value here comes from the activity, which
        // must also mark it unbound.
        assertFalse(AudioWizardUtil.dtsService.isServiceBound());
    }
}
