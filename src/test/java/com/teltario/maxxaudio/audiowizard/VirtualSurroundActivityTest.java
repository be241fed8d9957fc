package com.teltario.maxxaudio.audiowizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import com.teltario.maxxaudio.MaxxAudioStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VirtualSurroundActivityTest {
    private MaxxAudioStandIn standIn;
    private MainActivity main;
    private ActivityController<VirtualSurroundActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The field is static, so without this a value left by an earlier test could reach this
        // one.
        AudioWizardUtil.dtsService = null;
        Application app = RuntimeEnvironment.getApplication();
        standIn = Host.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // what the service holds: surround on, angle level 0 (180 degrees), size 60
        standIn.service.setBypass(true);
        standIn.service.setSpeaker(0);
        standIn.service.setTone(60);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // the device reports the surround effect available once the main screen shows its modes
        standIn.setOptimized(true);
        idle();
    }

    @Test
    public void opensWithServiceValuesAndKeepsWhatIsSetHere() throws Exception {
        VirtualSurroundActivity screen = open();
        // These are the values seeded in setUp: level 0 shows 180° and preset index 60 shows size
        // 60, with the image for that pair.
        assertShows(screen, true, "180\u00b0", "60", R.drawable.surround_size60_angle180);
        // The title is a view inside the action bar's custom view, not the bar's own title.
        TextView title = (TextView) screen.getActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(screen.getString(R.string.virtual_surround_title), title.getText().toString());

        seekBar(screen, R.id.surround_seek_angle).setProgress(0);
        seekBar(screen, R.id.surround_seek_size).setProgress(4);
        screen.findViewById(R.id.surround_switch).performClick();
        idle();
        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertShows(open(), false, "90\u00b0", "70", R.drawable.surround_size70_angle90);
    }

    @Test
    public void switchSendsBypassAndDimsControls() throws Exception {
        VirtualSurroundActivity screen = open();
        Switch enable = (Switch) screen.findViewById(R.id.surround_switch);

        // Turning the switch off sends bypass false, which isMuted reads back, and it disables
        // both bars and hides the image.
        enable.performClick();
        idle();
        assertFalse(standIn.service.isMuted());
        assertFalse(seekBar(screen, R.id.surround_seek_angle).isEnabled());
        assertFalse(seekBar(screen, R.id.surround_seek_size).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.surround_view).getVisibility());

        // a rotation keeps it off
        RuntimeEnvironment.setQualifiers("+land");
        // The switch is looked up again after the change rather than reused from before it.
        controller.configurationChange(screen.getResources().getConfiguration());
        idle();
        enable = (Switch) screen.findViewById(R.id.surround_switch);
        assertFalse(enable.isChecked());
        assertFalse(seekBar(screen, R.id.surround_seek_angle).isEnabled());

        enable.performClick();
        idle();
        assertTrue(standIn.service.isMuted());
        assertTrue(seekBar(screen, R.id.surround_seek_angle).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.surround_view).getVisibility());
    }

    @Test
    public void angleBarSendsReversedProgress() throws Exception {
        VirtualSurroundActivity screen = open();
        // Progress counts the other way from the level: progress 0 is sent as level 2 and shows
        // 90°, while level 0 from setUp showed 180°.
        seekBar(screen, R.id.surround_seek_angle).setProgress(0);
        idle();
        assertEquals(2, standIn.service.getLevel());
        assertShows(screen, true, "90\u00b0", "60", R.drawable.surround_size60_angle90);
    }

    @Test
    public void sizeBarSendsItsValue() throws Exception {
        VirtualSurroundActivity screen = open();
        seekBar(screen, R.id.surround_seek_size).setProgress(1);
        idle();
        assertEquals(40, standIn.service.getPresetIndex());
        assertShows(screen, true, "180\u00b0", "40", R.drawable.surround_size40_angle180);
    }

    @Test
    public void serviceChangesRefreshAndUnknownValuesKeepTheShownOnes() throws Exception {
        VirtualSurroundActivity screen = open();
        standIn.service.setSpeaker(1);
        standIn.service.setTone(50);
        standIn.setOptimized(true);
        idle();
        assertShows(screen, true, "120\u00b0", "50", R.drawable.surround_size50_angle120);

        // Level 7 and size 45 match nothing the screen can show, so after the update it still
        // shows 120° and 50.
        standIn.service.setSpeaker(7);
        standIn.service.setTone(45);
        standIn.setOptimized(true);
        idle();
        assertShows(screen, true, "120\u00b0", "50", R.drawable.surround_size50_angle120);
    }

    @Test
    public void closesWhenServiceReportsNotOptimizedOrADeviceConnects() throws Exception {
        VirtualSurroundActivity screen = open();
        standIn.setOptimized(false);
        idle();
        assertTrue(screen.isFinishing());

        // Optimized is set again so a second screen can be opened from the main screen. A USB
        // device then arrives as a status change, which shows the toast and closes that screen.
        standIn.setOptimized(true);
        screen = open();
        standIn.setUsbDevice(true);
        idle();
        assertEquals(screen.getString(R.string.toast_usb_device), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upArrowCloses() throws Exception {
        VirtualSurroundActivity screen = open();
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    // the user taps virtual surround on the main screen, the system starts what it asks for
    private VirtualSurroundActivity open() {
        main.findViewById(R.id.mode_virtual_surround).performClick();
        // getNextStartedActivity removes the intent from the recorded list, so each open() needs
        // its own click. Building from that intent gives the screen whatever extras the main
        // screen put in.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualSurroundActivity.class.getName(), started.getComponent().getClassName());
        // The controller is kept so the rotation test can call configurationChange on it.
        controller = Robolectric.buildActivity(VirtualSurroundActivity.class, started).setup();
        idle();
        return controller.get();
    }

    private static void assertShows(VirtualSurroundActivity screen, boolean on, String angle, String size, int image) {
        assertEquals(on, ((Switch) screen.findViewById(R.id.surround_switch)).isChecked());
        assertEquals(angle, ((TextView) screen.findViewById(R.id.surround_value_angle)).getText().toString());
        assertEquals(size, ((TextView) screen.findViewById(R.id.surround_value_size)).getText().toString());
        ImageView view = (ImageView) screen.findViewById(R.id.surround_view);
        // The check is on the drawable resource the image was created from; each image is named by
        // size and angle together.
        assertEquals(image, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static SeekBar seekBar(VirtualSurroundActivity screen, int id) {
        return (SeekBar) screen.findViewById(id);
    }

    private static void idle() {
        // This runs what clicks and service callbacks posted to the main looper, so the screens
        // have reacted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
