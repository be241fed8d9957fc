/*
 * Robolectric tests for the floating audio wizard service. Each test starts the service through
 * start(), finds its floating window on the shadow window manager with window(), drives it with
 * synthetic touches, and advances the paused main looper with idle() so delayed work runs. setUp
 * clears the static AudioWizardUtil.dtsService and the FloatingService flag so nothing carries
 * over between tests, and keeps the standIn returned by Host.install. The tests read and write
 * standIn's aidlService to check which media type the service sends and which it highlights. A
 * mode button's index in MODES is the media type the tests expect for it.
 */
package com.teltario.maxxaudio.audiowizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import com.teltario.floating.FloatingService;
import com.teltario.floating.FloatingTitleBarView;
import com.teltario.maxxaudio.MaxxAudioStandIn;
import com.teltario.maxxaudio.aidl.ICallback;
import com.teltario.maxxaudio.aidl.IMaxxAudioService;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AudioWizardServiceTest {
    /**
     * Button ids in media-type order: index i is the type that assertSelected expects to be
     * highlighted and that release should send.
     */
    static final int[] MODES = {R.id.powersaving, R.id.music, R.id.movie, R.id.gaming, R.id.speech, R.id.recording};
    private Application app;
    private MaxxAudioStandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static field outlives a single test in the same JVM, so it is reset to null before
        // each one.
        AudioWizardUtil.dtsService = null;
        // The static flag is forced to false before every test, so its value never depends on an
        // earlier test.
        ReflectionHelpers.setStaticField(FloatingService.class, "sIsOldR", false);
        standIn = Host.install(app);
    }

    /**
     * Starts the service as the system does. On a device its base context has the service as outer
     * context, so the views it inflates hold the service; Robolectric attaches the application's,
     * so the test gives it such a base context before onCreate.
     */
    public static <T extends Service> ServiceController<T> start(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls, new Intent(Util.ACTION_START_FLOAT_VIEW));
        Application app = RuntimeEnvironment.getApplication();
        // A fresh base context with the application's current configuration; setOuterContext then
        // makes it report the service as its outer context.
        Context base = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, controller.get()));
        // mBase is replaced before create() because views inflated in onCreate take their context
        // from it.
        ReflectionHelpers.setField(controller.get(), "mBase", base);
        // The start intent was given at build time, so startCommand delivers
        // ACTION_START_FLOAT_VIEW with flags 0 and start id 1.
        return controller.create().startCommand(0, 1);
    }

    /** The floating window on the window manager, or null. */
    public static ViewGroup window() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Takes the last view in the list. It returns null once every window is removed, which the
        // close test checks after destroy.
        return views.isEmpty() ? null : (ViewGroup) views.get(views.size() - 1);
    }

    /** Dispatches a touch to the window at (dx, dy) inside target, window coordinates as raw ones. */
    public static void touch(View root, View target, int action, float dx, float dy) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The event's x and y are the target's window position plus the offset. For example, a
        // target at (100, 40) with dx = dy = 5 gets (105, 45). Raw coordinates equal these because
        // no offset is applied.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + dx, at[1] + dy, 0);
        root.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched, so it must not be reused.
        event.recycle();
    }

    static void idle(long ms) {
        // Moves the looper clock forward by ms and runs every task due by then; idle(0) runs only
        // tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertSelected(View root, int type) {
        for (int i = 0; i < MODES.length; i++) {
            // Exactly one button, MODES[type], may be selected; the message names the failing
            // index.
            assertEquals("button " + i, i == type, root.findViewById(MODES[i]).isSelected());
        }
    }

    private static void release(View root, int type) {
        View button = root.findViewById(MODES[type]);
        // A DOWN then UP at (5, 5) inside the button makes a click.
        touch(root, button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(root, button, MotionEvent.ACTION_UP, 5, 5);
    }

    @Test
    public void startShowsTitleBarAndSixLabelledButtonsThenHighlightsTheCurrentType() throws Exception {
        // The type is set before start so the service reads 3 on its first query.
        standIn.aidlService.setEffectMediaType(3);
        start(AudioWizardService.class);
        ViewGroup root = window();
        assertEquals("MiniAudioWizard", ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
        TextView name = root.findViewById(FloatingTitleBarView.FLOATING_NAME_ID);
        assertEquals("Audio Wizard", name.getText().toString());
        String[] labels = {"Power saving", "Music", "Movie", "Gaming", "Speech", "Recording"};
        for (int i = 0; i < MODES.length; i++) {
            // The label lives in a field named "name" on each button view and is read by
            // reflection.
            assertEquals(labels[i], ReflectionHelpers.getField(root.findViewById(MODES[i]), "name"));
        }
        // The highlight is checked only after 500 ms, the delay
        // updateRequestRefreshesTheHighlightAfterItsDelay measures.
        idle(500);
        assertSelected(root, 3);
    }

    @Test
    public void releasedModeButtonSendsItsMediaTypeAndTakesTheHighlight() throws Exception {
        start(AudioWizardService.class);
        idle(500);
        ViewGroup root = window();
        // Counting down from 5 moves the highlight to a different button on every step, so a
        // button that failed to take it would show.
        for (int type = 5; type >= 0; type--) {
            release(root, type);
            assertEquals(type, standIn.aidlService.getEffectMediaType());
            assertSelected(root, type);
        }
    }

    @Test
    public void refusedMediaTypeLeavesTheHighlight() throws Exception {
        // A binder that reports type 2 and refuses every setEffectMediaType by returning false.
        IMaxxAudioService.Stub refusing = new IMaxxAudioService.Stub() {
            @Override public void registerCallback(ICallback callback, String name) { }
            @Override public void unregisterCallback(ICallback callback) { }
            @Override public boolean isSupportWiredHeadset() { return false; }
            @Override public boolean isHeadsetOn() { return false; }
            @Override public boolean isExternalDeviceConntectd() { return false; }
            @Override public int getEffectMediaType() { return 2; }
            @Override public boolean setEffectMediaType(int mode) { return false; }
        };
        Intent bind = new Intent().setClassName(Host.MAXX_PACKAGE, Host.MAXX_PACKAGE + ".MaxxAudioService");
        // Binding with this intent now yields the refusing binder instead of the standIn's one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), refusing);
        start(AudioWizardService.class);
        idle(500);
        ViewGroup root = window();
        release(root, 4);
        // Type 2 stays highlighted although button 4 was released, because the set call returned
        // false.
        assertSelected(root, 2);
    }

    @Test
    public void dragMovesAndSavesTheWindowAndTheCloseButtonStopsTheService() throws Exception {
        ServiceController<AudioWizardService> first = start(AudioWizardService.class);
        ViewGroup root = window();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        // The expected offset is UP minus DOWN, (40 − 10, 30 − 10) = (30, 20), so the UP event
        // moves the window as well. Offsets stay relative to the window, so moving params between
        // events does not shift them.
        int x = params.x + 30, y = params.y + 20;
        View name = root.findViewById(FloatingTitleBarView.FLOATING_NAME_ID);
        touch(root, name, MotionEvent.ACTION_DOWN, 10, 10);
        touch(root, name, MotionEvent.ACTION_MOVE, 30, 25);
        touch(root, name, MotionEvent.ACTION_UP, 40, 30);
        assertEquals(x, params.x);
        assertEquals(y, params.y);
        // The last position is written to this file under external storage as X and Y lines.
        File file = new File(Environment.getExternalStorageDirectory(), ".asus/prev_floating_position");
        assertEquals("X=" + x + "\nY=" + y + "\n", new String(Files.readAllBytes(file.toPath())));

        // Tapped where the close button shows; the library's own cancel button lies over it
        View close = root.findViewById(R.id.imgBtnTitleBarClose);
        touch(root, close, MotionEvent.ACTION_DOWN, 5, 5);
        touch(root, close, MotionEvent.ACTION_UP, 5, 5);
        // Runs the work that the close tap posted.
        idle(0);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service is the close request that the floating library sends back to
        // the service.
        Intent closing = started.get(started.size() - 1);
        assertEquals(AudioWizardService.class.getName(), closing.getComponent().getClassName());
        // The request carries the root view's toString under BY_CLOSE_BUTTON, naming the window to
        // close.
        assertEquals(root.toString(), closing.getStringExtra(FloatingService.BY_CLOSE_BUTTON));
        // The close request goes to the same service instance as start id 2, which makes it stop
        // itself.
        first.withIntent(closing).startCommand(0, 2);
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        first.destroy();
        assertNull(window());

        // A fresh service reads the saved file and reopens at the dragged position.
        start(AudioWizardService.class);
        params = (WindowManager.LayoutParams) window().getLayoutParams();
        assertEquals(x, params.x);
        assertEquals(y, params.y);
    }

    @Test
    public void dragKeepsTheTitleBarOnTheScreen() throws Exception {
        start(AudioWizardService.class);
        ViewGroup root = window();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        View name = root.findViewById(FloatingTitleBarView.FLOATING_NAME_ID);
        View bar = (View) name.getParent();
        touch(root, name, MotionEvent.ACTION_DOWN, 0, 0);
        // A drag far up and left is clamped: x to minus half the bar's width, so half the bar may
        // leave the left edge, and y to 0.
        touch(root, name, MotionEvent.ACTION_MOVE, -2000, -2000);
        assertEquals(-bar.getWidth() / 2, params.x);
        assertEquals(0, params.y);
        touch(root, name, MotionEvent.ACTION_MOVE, 2000, 2000);
        Configuration config = app.getResources().getConfiguration();
        float density = app.getResources().getDisplayMetrics().density;
        // The right and bottom limits are in pixels: the screen width less half the bar, and the
        // screen height less the whole bar. For example, 320 dp at density 2 with a 200 px bar
        // gives x = 640 − 100 = 540.
        assertEquals((int) (config.screenWidthDp * density - bar.getWidth() / 2), params.x);
        assertEquals((int) (config.screenHeightDp * density - bar.getHeight()), params.y);
    }

    @Test
    public void headsetPluggedWithoutWiredSupportShowsTheAlertAndStops() throws Exception {
        ServiceController<AudioWizardService> service = start(AudioWizardService.class);
        idle(500);
        // Wired-headset support is off by default here, so a plugged headset triggers the alert
        // without wired support.
        standIn.setHeadsetOn(true);
        idle(0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.alarm_content_withoutHS), shadowOf(alert).getMessage().toString());
        // The service shows the alert and stops itself in the same step.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void updateRequestRefreshesTheHighlightAfterItsDelay() throws Exception {
        start(AudioWizardService.class);
        idle(500);
        ViewGroup root = window();
        standIn.aidlService.setEffectMediaType(4);
        // At 499 ms after the change the highlight is still on the default type 1; it moves at
        // exactly 500 ms.
        idle(499);
        assertSelected(root, 1);
        idle(1);
        assertSelected(root, 4);
    }

    @Test
    public void headsetOnAtTheUpdateStopsOnlyWithoutWiredSupport() throws Exception {
        // Headset already on before start, so the first refresh meets it.
        standIn.setHeadsetOn(true);
        ServiceController<AudioWizardService> first = start(AudioWizardService.class);
        idle(500);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alarm_content_withoutHS), shadowOf(alert).getMessage().toString());
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        first.destroy();

        // With wired support the same state neither stops the service nor shows a new alert; the
        // latest alert is still the first one.
        standIn.setSupportWiredHeadset(true);
        ServiceController<AudioWizardService> second = start(AudioWizardService.class);
        idle(500);
        assertFalse(shadowOf(second.get()).isStoppedBySelf());
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertSelected(window(), 1);
    }

    @Test
    public void unboundServiceRetriesStartingTheAudioServiceUntilDestroyed() throws Exception {
        // Binding to the audio service component now fails, so the wizard never connects.
        shadowOf(app).declareComponentUnbindable(new ComponentName(Host.MAXX_PACKAGE, Host.MAXX_PACKAGE + ".MaxxAudioService"));
        ServiceController<AudioWizardService> service = start(AudioWizardService.class);
        idle(500);
        // After the failed bind the wizard starts the audio service component directly.
        assertEquals(Host.MAXX_PACKAGE + ".MaxxAudioService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.destroy();
        shadowOf(app).clearStartedServices();
        // Cleared after destroy, with 2000 ms elapsed: no further start shows that the retries end
        // once the service is destroyed.
        idle(2000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void configurationChangeClosesTheWindowOnlyBelowPadWidth() throws Exception {
        ServiceController<AudioWizardService> service = start(AudioWizardService.class);
        Configuration config = new Configuration(app.getResources().getConfiguration());
        // The tests expect a smallest width of 533 dp to keep the window and 532 dp to stop the
        // service.
        config.smallestScreenWidthDp = 533;
        service.get().onConfigurationChanged(config);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        config.smallestScreenWidthDp = 532;
        service.get().onConfigurationChanged(config);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
