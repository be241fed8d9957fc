/*
 * Robolectric tests of the custom equalizer screen. Each test resets the shared core and installs
 * the host, whose standIn service holds the audio state. It opens the screen with the same intent
 * that the main screen's custom button starts. It then drives the seek bars, tabs and buttons with
 * synthetic touches and clicks. After each action that posts work the main looper is idled, and
 * the checks compare the screen's views with the values standIn's service holds.
 */
package com.teltario.maxxaudio.audiowizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.teltario.maxxaudio.MaxxAudioStandIn;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The custom equalizer screen, opened from the main screen's custom mode against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedEffectSettingActivityTest {
    private Application app;
    private MaxxAudioStandIn standIn;
    private AudioManager audio;
    private ActivityController<AdvancedEffectSettingActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Cleared so MainActivity builds a new shared core against this test's host.
        AudioWizardUtil.dtsService = null;
        app = RuntimeEnvironment.getApplication();
        standIn = Host.install(app);
        // Granted before any screen is built, so every test starts with RECORD_AUDIO held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    // main screen -> custom mode -> the intent it starts
    private Intent customIntent() {
        // setup runs create, start and resume; the idle then runs MainHandler's queued messages,
        // so the mode buttons exist before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.mode_custom).performClick();
        // The intent that the custom button started, used to build the screen under test.
        return shadowOf(main).getNextStartedActivity();
    }

    private AdvancedEffectSettingActivity open() {
        controller = Robolectric.buildActivity(AdvancedEffectSettingActivity.class, customIntent()).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as handler messages and delivered
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and event time now, so each event carries a current timestamp.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // presses in the middle and moves to (x, y), without releasing
    private static void press(View v, float x, float y) {
        // The DOWN lands at the bar's centre and only the MOVE reaches the target point, so x
        // decides the value.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_MOVE, x, y);
    }

    private static void release(View v) {
        // The UP's coordinates play no part in these checks; it only ends the press.
        touch(v, MotionEvent.ACTION_UP, 0, 0);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void click(AdvancedEffectSettingActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void volumePageShowsAndSendsVolumeBassTrebleAndOutput() throws Exception {
        // These give bass 4 and treble 6 on the volume page, as the assertions below read them.
        standIn.service.setBandVolume(4, 1f);
        standIn.service.setBandEnabled(6, 1f);
        AdvancedEffectSettingActivity a = open();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), a.volumeSeekBar.getMax());
        assertEquals(10, a.bassSeekBar.getMax());
        assertEquals(4, a.bassSeekBar.getProgress());
        assertEquals("4", text(a.volumePage, R.id.bass_str));
        assertEquals(10, a.trebleSeekBar.getMax());
        assertEquals(6, a.trebleSeekBar.getProgress());
        // The speaker output starts selected, shown by its layout's pressed state.
        assertTrue(a.volumePage.findViewById(R.id.speaker_layout).isPressed());

        // each bar's value is sent while it is still held
        press(a.volumeSeekBar, a.volumeSeekBar.getWidth(), 0);
        // With the finger at the bar's full width, the music volume is already at its maximum
        // before release.
        assertEquals(a.volumeSeekBar.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        release(a.volumeSeekBar);
        // a drag goes on step by step: the app's own writes rebuild no page under the finger
        Object adapter = a.viewPager.getAdapter();
        press(a.bassSeekBar, a.bassSeekBar.getWidth(), 0);
        idle();
        // Example: the bass bar's max is 10, so the finger at full width gives 10 and at half
        // width gives 5, each sent while the bar is still held.
        assertEquals(10, standIn.service.getBass());
        touch(a.bassSeekBar, MotionEvent.ACTION_MOVE, a.bassSeekBar.getWidth() / 2f, 0);
        idle();
        assertEquals(5, standIn.service.getBass());
        release(a.bassSeekBar);
        assertSame(adapter, a.viewPager.getAdapter());
        // A finger left of the bar clamps the treble to 0.
        press(a.trebleSeekBar, -10, 0);
        assertEquals(0, standIn.service.getTreble());
        release(a.trebleSeekBar);
        idle();

        // The headphone and speaker buttons switch the output and swap which layout shows as
        // pressed.
        a.volumePage.findViewById(R.id.headphone_btn).performClick();
        idle();
        assertFalse(standIn.service.isSpeakerOutput());
        assertTrue(a.volumePage.findViewById(R.id.headphone_layout).isPressed());
        assertFalse(a.volumePage.findViewById(R.id.speaker_layout).isPressed());
        a.volumePage.findViewById(R.id.speaker_btn).performClick();
        idle();
        assertTrue(standIn.service.isSpeakerOutput());
        assertTrue(a.volumePage.findViewById(R.id.speaker_layout).isPressed());

        // the music volume changed elsewhere
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The screen reacts to a change notified on Settings.System.CONTENT_URI by reading the
        // music volume again.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertEquals(3, a.volumeSeekBar.getProgress());
        assertEquals("3", text(a.volumePage, R.id.vol_str));
        // a closed screen follows it no more
        controller.pause().stop().destroy();
        // After destroy the same notification leaves the bar at 3, so the screen no longer follows
        // it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertEquals(3, a.volumeSeekBar.getProgress());
    }

    @Test
    public void equalizerBandsShowGainsAndReleaseSendsTheDraggedBand() throws Exception {
        for (int band = 0; band < 5; band++) {
            // Gains of band * 3 - 6 give -6, -3, 0, 3 and 6; a bar's progress is the gain plus 12
            // on a 0..24 scale, so 6, 9, 12, 15 and 18.
            standIn.service.setBandGain(band, band * 3 - 6, 1f);
        }
        AdvancedEffectSettingActivity a = open();
        click(a, R.id.btnEqualizerTab);
        VerticalSeekBar[] bars = {a.band1SeekBar, a.band2SeekBar, a.band3SeekBar, a.band4SeekBar, a.band5SeekBar};
        int[] labels = {R.id.band1_str, R.id.band2_str, R.id.band3_str, R.id.band4_str, R.id.band5_str};
        for (int band = 0; band < 5; band++) {
            assertEquals(24, bars[band].getMax());
            assertEquals(band * 3 + 6, bars[band].getProgress());
            assertEquals(String.valueOf(band * 3 - 6), text(a.equalizerPage, labels[band]));
        }

        // band 3 dragged past its top: 24 on the bar, +12 at the service, its point at the top
        CurvePoint point = curvePoint(a, R.id.band3_sb);
        press(a.band3SeekBar, 0, -50);
        assertEquals(24, a.band3SeekBar.getProgress());
        assertEquals("12", text(a.equalizerPage, R.id.band3_str));
        assertEquals(point.endPoint.y, point.currentPoint.y);
        // Index 2 is band 3; it stays 0 while held because equalizer gains are sent only on
        // release, unlike the volume page's bars.
        assertEquals(0, standIn.service.getBandGain(2));
        Object adapter = a.viewPager.getAdapter();
        release(a.band3SeekBar);
        idle();
        assertEquals(12, standIn.service.getBandGain(2));
        // Band 1 keeps its -6, since the release sends only the dragged band.
        assertEquals(-6, standIn.service.getBandGain(0));
        assertSame(adapter, a.viewPager.getAdapter());
        // The equalizer page is still the current one after the release.
        assertEquals(1, a.viewPager.getCurrentItem());
    }

    private static CurvePoint curvePoint(AdvancedEffectSettingActivity a, int id) {
        // Read by reflection from curveView's private points list; throws AssertionError when no
        // point carries the id.
        List<CurvePoint> points = ReflectionHelpers.getField(a.curveView, "points");
        for (CurvePoint p : points) {
            if (p.id == id) {
                return p;
            }
        }
        throw new AssertionError("no curve point for " + id);
    }

    @Test
    public void tabsSwitchPagesAndEffectTabRereadsTheVisiblePage() throws Exception {
        standIn.service.setBandVolume(4, 1f);
        standIn.service.setBandGain(1, 3, 1f);
        AdvancedEffectSettingActivity a = open();
        assertEquals(0, a.viewPager.getCurrentItem());
        assertTrue(a.volumeTabButton.isSelected());
        click(a, R.id.btnEqualizerTab);
        assertEquals(1, a.viewPager.getCurrentItem());
        assertTrue(a.equalizerTabButton.isSelected());
        assertFalse(a.volumeTabButton.isSelected());
        click(a, R.id.btnVolumeTab);
        assertEquals(0, a.viewPager.getCurrentItem());
        assertTrue(a.volumeTabButton.isSelected());
        assertFalse(a.equalizerTabButton.isSelected());

        // the effect tab puts the service's values back on the visible page only
        a.bassSeekBar.setProgress(0);
        a.band2SeekBar.setProgress(0);
        click(a, R.id.btnEffectTab);
        assertEquals(4, a.bassSeekBar.getProgress());
        assertEquals(0, a.band2SeekBar.getProgress());
        // With the volume page visible, the effect tab restores bass to 4, leaves band 2 at 0 and
        // reports preset 0.
        assertEquals(0, standIn.getAppliedPreset());
        click(a, R.id.btnEqualizerTab);
        click(a, R.id.btnEffectTab);
        // On the equalizer page it restores band 2 to 15 (gain 3) and reports preset 1.
        assertEquals(15, a.band2SeekBar.getProgress());
        assertEquals(1, standIn.getAppliedPreset());

        // tuning mode leaves only the equalizer page and its tab
        ViewGroup tabs = a.findViewById(R.id.TabLayout);
        // Turning tuning mode on while the screen is open rebuilds the pager with one page and the
        // tab row with one tab.
        standIn.setTuningMode(true);
        idle();
        assertEquals(1, a.viewPager.getAdapter().getCount());
        assertSame(a.equalizerPage, a.viewPager.getChildAt(0));
        assertEquals(1, tabs.getChildCount());
        assertSame(a.equalizerTabButton, tabs.getChildAt(0));
        assertTrue(a.equalizerTabButton.isSelected());
    }

    @Test
    public void titleShowsTheModeAndScreenOffOrUpCloses() throws Exception {
        // Mode 5 makes the title show the music label.
        standIn.service.setMode(5);
        Intent intent = customIntent();
        AdvancedEffectSettingActivity a =
                Robolectric.buildActivity(AdvancedEffectSettingActivity.class, intent).setup().get();
        idle();
        assertEquals(a.getString(R.string.label_music), a.titleText.getText().toString());
        // A screen-off broadcast finishes the screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(a.isFinishing());

        AdvancedEffectSettingActivity b =
                Robolectric.buildActivity(AdvancedEffectSettingActivity.class, intent).setup().get();
        idle();
        assertFalse(b.isFinishing());
        // a screen it launched comes back with no result (backed out of)
        Intent launched = new Intent(Intent.ACTION_VIEW);
        // A canceled result from a launched screen leaves the mode at 5.
        b.startActivityForResult(launched, 1);
        shadowOf(b).receiveResult(launched, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(5, standIn.service.getMode());
        // The action bar's up button finishes the screen.
        shadowOf(b).clickMenuItem(android.R.id.home);
        assertTrue(b.isFinishing());
    }

    @Test
    public void deviceStateChangesRebuildOrCloseTheScreen() throws Exception {
        // supported when the screen opens: the equalizer alone, titled by the device code
        Intent intent = customIntent();
        // Set after the main screen produced the intent but before this screen is built, so the
        // screen opens in the supported state.
        standIn.setSupported(true);
        AdvancedEffectSettingActivity a =
                Robolectric.buildActivity(AdvancedEffectSettingActivity.class, intent).setup().get();
        idle();
        ViewGroup tabs = a.findViewById(R.id.TabLayout);
        assertEquals(1, tabs.getChildCount());
        assertEquals(1, a.viewPager.getAdapter().getCount());
        assertEquals(a.getString(R.string.label_more_bass), a.titleText.getText().toString());

        // no longer supported: the volume tab and page come back first
        standIn.setSupported(false);
        idle();
        assertSame(a.volumeTabButton, tabs.getChildAt(0));
        assertEquals(2, tabs.getChildCount());
        assertEquals(2, a.viewPager.getAdapter().getCount());
        assertSame(a.volumePage, a.pages.get(0));

        // the device's own optimisation takes over: the screen closes
        assertFalse(a.isFinishing());
        // Setting optimized while the screen is open finishes it.
        standIn.setOptimized(true);
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotationRebuildsThePagesWithTheServiceValuesAndTheDevicesTabs() throws Exception {
        standIn.service.setBandGain(1, 3, 1f);
        ActivityController<AdvancedEffectSettingActivity> c =
                Robolectric.buildActivity(AdvancedEffectSettingActivity.class, customIntent()).setup();
        idle();
        AdvancedEffectSettingActivity a = c.get();
        VerticalSeekBar before = a.band2SeekBar;
        // Switches to landscape and reports the new configuration; a stays the same object, so the
        // screen rebuilds its pages in place and band2SeekBar becomes a new bar.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(a.getResources().getConfiguration());
        idle();
        assertTrue(before != a.band2SeekBar);
        // The new bar shows the service's gain of 3 as 15, not a value carried over from the old
        // bar.
        assertEquals(15, a.band2SeekBar.getProgress());
        assertEquals("3", text(a.equalizerPage, R.id.band2_str));
        CurvePoint point = curvePoint(a, R.id.band2_sb);
        // A drag below the bar's bottom gives the minimum: a gain of -12 at the service and the
        // curve point at its start y.
        press(a.band2SeekBar, 0, a.band2SeekBar.getHeight() + 50);
        release(a.band2SeekBar);
        assertEquals(-12, standIn.service.getBandGain(1));
        assertEquals(point.startPoint.y, point.currentPoint.y);

        // in tuning mode a rotation keeps the screen, with the equalizer page and tab only
        standIn.setTuningMode(true);
        idle();
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange(a.getResources().getConfiguration());
        idle();
        ViewGroup tabs = a.findViewById(R.id.TabLayout);
        assertEquals(1, tabs.getChildCount());
        assertSame(a.equalizerTabButton, tabs.getChildAt(0));
        assertTrue(a.equalizerTabButton.isSelected());
        assertEquals(1, a.viewPager.getAdapter().getCount());
        assertSame(a.equalizerPage, a.viewPager.getChildAt(0));
    }
}
