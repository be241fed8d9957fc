/*
 * Tests for the headphone-type CountdownDialog. It is shown either by a resumed MainActivity (its
 * dialog field) or as a popup kept on AWApplication (tuningDialog); in both cases it is triggered
 * by starting ShowPopService as a headphone plug would. setUp allows overlays, grants
 * RECORD_AUDIO, resets the static dtsService and installs standIn. tearDown dismisses every shown
 * dialog and idles so their countdown timers stop. standIn's tuning mode picks the set of row
 * names and its profile picks the checked row. The OK countdown follows wall-clock time, so
 * labels() runs the looper one task at a time while real time passes.
 */
package com.teltario.maxxaudio.audiowizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.teltario.maxxaudio.MaxxAudioStandIn;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The headphone tuning dialog of a resumed screen and the headphone-plug popup. */
@RunWith(RobolectricTestRunner.class)
public class HeadphoneDialogTest {
    /**
     * The two name sets, chosen by tuning mode; row 2, "Other", appears in both and is the row
     * that cannot be chosen.
     */
    private static final String[] TUNING_NAMES = {"In-ear headphones", "Over-ear headphones", "Other", "Acme EL33"};
    private static final String[] OTHER_NAMES = {"In-ear", "Over-ear", "Other", "Acme EB50N"};
    /**
     * The OK labels in order, one per second from showing until the dialog closes.
     */
    private static final List<String> COUNTDOWN = Arrays.asList("OK (5)", "OK (4)", "OK (3)", "OK (2)", "OK (1)");

    private AWApplication app;
    private MaxxAudioStandIn standIn;
    private ShadowLooper looper;

    @Before
    public void setUp() throws Exception {
        app = (AWApplication) RuntimeEnvironment.getApplication();
        AudioWizardUtil.dtsService = null;
        standIn = Host.install(app);
        looper = shadowOf(Looper.getMainLooper());
        // Overlays are allowed by default;
        // plugGoesToTheResumedScreenElseToThePopupOnlyWithOverlayPermission turns this off to
        // check the popup is refused.
        ShadowSettings.setCanDrawOverlays(true);
        // With RECORD_AUDIO granted, MainActivity stays put instead of starting
        // PermissionActivity, as showTuningShowsTheDialogOnceAndOutlivesThePermissionScreen shows
        // when it is denied.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // stops the countdown timers still running
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        // Runs the dismiss listeners that the loop posted.
        looper.idle();
    }

    @Test
    public void screenDialogListsTheNamesForTheServiceModeAndKeepsOrReplacesIt() throws Exception {
        standIn.service.setProfile("Featured 1"); // map two, key 3
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While the activity is resumed, a plug opens the dialog on the screen rather than the
        // popup.
        plug();
        CountdownDialog d = main.dialog;
        assertEquals("Which headphones are these?", shadowOf(d).getTitle().toString());
        // Row 3 is checked for this profile; row 2 has no icon (0) and its radio is hidden.
        assertRows(d, 3, OTHER_NAMES, R.drawable.option_in_ear_alt, R.drawable.option_over_ear, 0,
                R.drawable.cell_music_disable);
        // A second plug in the same mode keeps the same dialog shown.
        plug();
        assertSame(d, main.dialog);
        assertTrue(d.isShowing());
        standIn.setTuningMode(true);
        standIn.service.setProfile("Over-ear");
        // After a mode change the next plug dismisses the old dialog and builds a new one with the
        // other names and the row for the new profile.
        plug();
        assertFalse(d.isShowing());
        assertRows(main.dialog, 1, TUNING_NAMES, R.drawable.option_in_ear, R.drawable.option_over_ear, 0,
                R.drawable.desk_movie_disable);
    }

    @Test
    public void popupListsTheNamesForTheServiceModeAndKeepsOrReplacesIt() throws Exception {
        standIn.setTuningMode(true);
        standIn.service.setProfile("In-box"); // map one, key 3
        plug();
        CountdownDialog d = app.tuningDialog;
        assertEquals("Headphones plugged in: choose their type", shadowOf(d).getTitle().toString());
        assertRows(d, 3, TUNING_NAMES, R.drawable.option_in_ear, R.drawable.option_over_ear, 0,
                R.drawable.audiowizard_icon_default_type_2);
        // The popup also stays the same instance on a repeated plug in the same mode.
        plug();
        assertSame(d, app.tuningDialog);
        standIn.setTuningMode(false);
        standIn.service.setProfile("Over-ear");
        plug();
        assertFalse(d.isShowing());
        assertRows(app.tuningDialog, 1, OTHER_NAMES, R.drawable.option_in_ear_alt, R.drawable.option_over_ear, 0,
                R.drawable.audiowizard_icon_default_type_1);
    }

    @Test
    public void choosingARowAndOkSendsItsProfileAndThePopupOpensTheMainScreen() throws Exception {
        standIn.setTuningMode(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        plug();
        // Tapping row 3 and pressing OK sends the profile mapped to that row in the current mode.
        tap(screen.get().dialog, 3);
        ok(screen.get().dialog);
        assertEquals("In-box", standIn.service.getProfileName()); // type 2: map one
        // Pausing the screen sends the next plug to the popup.
        screen.pause();
        standIn.setTuningMode(false);
        shadowOf(app).clearNextStartedActivities();
        plug();
        tap(app.tuningDialog, 3);
        ok(app.tuningDialog);
        assertEquals("Featured 1", standIn.service.getProfileName()); // type 1: map two
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The popup starts MainActivity with FLAG_ACTIVITY_NEW_TASK, which Android requires when
        // an activity is started from a context that is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theThirdRowCannotBeChosenAndSendsNothing() throws Exception {
        standIn.service.setProfile("Over-ear");
        plug();
        CountdownDialog d = app.tuningDialog;
        // The tap is dropped because the adapter reports row 2 disabled, so row 1 stays checked.
        tap(d, 2); // the list ignores the disabled row
        assertTrue(radio(d, 1).isChecked());
        ListView list = (ListView) shadowOf(d).getView();
        // Clicking the row directly and pressing OK still leaves the profile unchanged.
        list.performItemClick(list.getChildAt(2), 2, 2); // had it been chosen anyway
        ok(d);
        assertEquals("Over-ear", standIn.service.getProfileName());
    }

    @Test
    public void okCountsDownEachSecondAndTheDialogClosesOnTheFifthTick() throws Exception {
        // Stepping the looper task by task catches the first label, OK (5), before any tick
        // replaces it.
        CountdownDialog d = plugStepwise(() -> app.tuningDialog);
        long shown = System.currentTimeMillis();
        // Asking for up to six labels would catch a sixth if one appeared; five labels a second
        // apart mean roughly 5 s until the close, and 4500 ms leaves room for timing jitter.
        assertEquals(COUNTDOWN, labels(d, 6));
        assertTrue(System.currentTimeMillis() - shown >= 4500);
        assertFalse(d.isShowing());
        looper.idle(); // the dismiss listener
        // countdownTask is null after the dismiss, so the timer was stopped.
        assertNull(d.countdownTask); // the dismiss stopped it

        CountdownDialog cancelled = plugStepwise(() -> app.tuningDialog);
        TimerTask task = cancelled.countdownTask;
        cancelled.onBackPressed();
        looper.idle();
        assertNull(cancelled.countdownTask);
        // TimerTask.cancel returns false for a task that is already cancelled, which proves that
        // the back press cancelled it.
        assertFalse("already cancelled", task.cancel());
    }

    @Test
    public void screenDialogCountsDownOnTheActivitysThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CountdownDialog d = plugStepwise(() -> main.dialog);
        // The screen's dialog shows the same labels, with its ticks run on the activity's thread.
        assertEquals(COUNTDOWN, labels(d, 6));
    }

    @Test
    public void popupWaitsForTheServiceConnectionAndShowsOnce() throws Exception {
        standIn.setTuningMode(true);
        Robolectric.buildService(ShowPopService.class).create().get().onStartCommand(new Intent(), 0, 1);
        for (int i = 0; i < 100 && AudioWizardUtil.dtsService == null; i++) {
            looper.runOneTask(); // the plug reaches HeadPhoneReceiver, which creates the core
        }
        // The core exists but is not yet bound, so no popup has been shown.
        assertFalse(AudioWizardUtil.dtsService.isServiceBound());
        assertNull(app.tuningDialog);
        looper.idle(); // the stand-in connects
        CountdownDialog d = app.tuningDialog;
        assertTrue(d.isShowing());
        // The popup appears only after the connection, with type 2.
        assertEquals(2, d.getType());
        d.dismiss();
        // the service connects again (as after a restart): no second dialog
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceConnected(new ComponentName(Host.MAXX_PACKAGE, "AudioWizardService"), standIn.service);
        }
        looper.idle();
        assertSame(d, app.tuningDialog);
    }

    @Test
    public void plugGoesToTheResumedScreenElseToThePopupOnlyWithOverlayPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        plug();
        // Without overlay permission neither the core nor the popup is created.
        assertNull(AudioWizardUtil.dtsService);
        assertNull(app.tuningDialog);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        plug();
        // A resumed screen takes the plug and the popup is not created; once the screen is paused
        // the popup shows.
        assertTrue(screen.get().dialog.isShowing());
        assertNull(app.tuningDialog); // the screen's receiver (101) aborted it
        screen.pause();
        plug();
        assertTrue(app.tuningDialog.isShowing());
    }

    @Test
    public void showTuningShowsTheDialogOnceAndOutlivesThePermissionScreen() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The show_tuning preference asks MainActivity to open the dialog by itself, without a
        // plug.
        prefs.edit().putBoolean("show_tuning", true).commit();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertNull(first.dialog);
        // While the permission is denied, MainActivity starts PermissionActivity, shows no dialog
        // and keeps the preference.
        assertTrue(prefs.getBoolean("show_tuning", false));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        CountdownDialog d = screen.get().dialog;
        assertTrue(d.isShowing());
        d.dismiss();
        // After it has been dismissed, a pause and resume keeps the same dialog without showing it
        // again, so it is shown only once.
        screen.pause().resume();
        assertSame(d, screen.get().dialog);
        assertFalse(d.isShowing());
    }

    // ShowPopService relays a plug, as the system starts it
    private void plug() {
        Robolectric.buildService(ShowPopService.class, new Intent().putExtra("route", 2)).create().startCommand(0, 1);
    }

    // The same, then the looper runs task by task until the dialog shows, so no countdown label is missed
    private CountdownDialog plugStepwise(Supplier<CountdownDialog> slot) {
        // The loop ends once the slot holds a dialog other than the one there before, or after 100
        // tasks.
        CountdownDialog before = slot.get();
        Robolectric.buildService(ShowPopService.class).create().get().onStartCommand(new Intent(), 0, 1);
        for (int i = 0; i < 100 && slot.get() == before; i++) {
            looper.runOneTask();
        }
        return slot.get();
    }

    // The OK labels in the order shown (up to n), running the looper a task at a time while the timer ticks
    private List<String> labels(CountdownDialog d, int n) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        // A 7 s wall-clock cap ends the loop if the timer stalls.
        long end = System.currentTimeMillis() + 7000;
        while (d.isShowing() && seen.size() < n && System.currentTimeMillis() < end) {
            String label = d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
            // Only changes are recorded. For example, reads of "OK (5)", "OK (5)", "OK (4)" add
            // just two labels.
            if (seen.isEmpty() || !label.equals(seen.get(seen.size() - 1))) {
                seen.add(label);
            }
            if (looper.isIdle()) {
                // When the looper is idle, a 20 ms real sleep gives the timer time to post its
                // next tick.
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        return seen;
    }

    private static void assertRows(CountdownDialog d, int checked, String[] titles, int... icons) {
        ListView list = (ListView) shadowOf(d).getView();
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            Drawable icon = row.findViewById(R.id.icon).getBackground();
            // Icon 0 means no background. Drawables are compared by constant state because each
            // load yields a new instance.
            assertEquals(icons[i] == 0 ? null : row.getResources().getDrawable(icons[i], null).getConstantState(),
                    icon == null ? null : icon.getConstantState());
            assertEquals("row " + i + " enabled", i != 2, list.getAdapter().isEnabled(i));
            // Row 2 is disabled and its radio hidden; every other row is enabled with a visible
            // radio.
            assertEquals(i != 2 ? View.VISIBLE : View.INVISIBLE, radio(d, i).getVisibility());
            assertEquals("row " + i + " checked", i == checked, radio(d, i).isChecked());
        }
    }

    private static RadioButton radio(CountdownDialog d, int row) {
        return ((ListView) shadowOf(d).getView()).getChildAt(row).findViewById(R.id.radio);
    }

    // a finger tap on the row, as the list handles it
    private void tap(CountdownDialog d, int row) {
        ListView list = (ListView) shadowOf(d).getView();
        View v = list.getChildAt(row);
        // The row's centre in list coordinates. UP follows DOWN by 20 ms, then 300 ms of looper
        // time lets the list's delayed click handling run.
        float x = v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        looper.idleFor(Duration.ofMillis(300));
    }

    private void ok(CountdownDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK click posted, such as sending the profile and dismissing the
        // dialog.
        looper.idle();
    }
}
