/*
 * Robolectric tests of the floating window's listeners, run against the running mini wizard
 * service. setUp clears the shared core and the old-resource flag, installs the host, starts a
 * BackCountingService, and takes its window root, layout params and title bar. Each test then
 * attaches one listener and drives it with clicks or synthetic touches. It checks the window's
 * layout params, whether the window is still present, the service's state or the back count.
 */
package com.teltario.floating;

import static com.teltario.maxxaudio.audiowizard.AudioWizardServiceTest.start;
import static com.teltario.maxxaudio.audiowizard.AudioWizardServiceTest.touch;
import static com.teltario.maxxaudio.audiowizard.AudioWizardServiceTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.teltario.maxxaudio.audiowizard.AudioWizardService;
import com.teltario.maxxaudio.audiowizard.AudioWizardUtil;
import com.teltario.maxxaudio.audiowizard.Host;
import com.teltario.maxxaudio.audiowizard.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The library's parts that the mini wizard does not use, run on its window by the test. */
@RunWith(RobolectricTestRunner.class)
public class FloatingListenersTest {
    /** The mini wizard, recording the back presses it gets. */
    public static class BackCountingService extends AudioWizardService {
        /**
         * Counts onBackPressed calls instead of acting on them, so homeButtonPressesBack can check
         * that exactly one arrived.
         */
        int backs;
        @Override public void onBackPressed() { backs++; }
    }

    private AudioWizardService service;
    private ViewGroup root;
    private WindowManager.LayoutParams params;
    private FloatingTitleBarView bar;

    @Before
    public void setUp() throws Exception {
        // Dropped so the service builds a fresh shared core, not one left over from another test.
        AudioWizardUtil.dtsService = null;
        // Reset before each test so a value set by another test cannot carry over.
        ReflectionHelpers.setStaticField(FloatingService.class, "sIsOldR", false);
        Host.install(RuntimeEnvironment.getApplication());
        service = start(BackCountingService.class).get();
        root = window();
        params = (WindowManager.LayoutParams) root.getLayoutParams();
        // The title bar is found as the parent of its name view.
        bar = (FloatingTitleBarView) root.findViewById(FloatingTitleBarView.FLOATING_NAME_ID).getParent();
    }

    private static void press(View view, int action, float rawX, float rawY) {
        // A freshly obtained event has no offset, so its raw coordinates are the rawX and rawY
        // passed; down time and event time are both 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void resizeFollowsTheFingerWithinTheScreenAndMinimum() {
        // The window's own resize button, which the mini wizard hides
        service.setResizeButtonVisibility(View.VISIBLE);
        // The resize button is the root's last child.
        View resizer = root.getChildAt(root.getChildCount() - 1);
        // 100 and 150 act as the minimum height and width, as the ACTION_DOWN check below shows.
        resizer.setOnTouchListener(new OnResizeListener(service, 100, 150));
        int x = params.x, y = params.y, width = params.width;
        press(resizer, MotionEvent.ACTION_MOVE, x + 200, y + 180); // every other move is skipped
        assertEquals(width, params.width);
        // The second move applies: the size becomes the finger's offset from the window's top left
        // corner, 200 wide by 180 high.
        press(resizer, MotionEvent.ACTION_MOVE, x + 200, y + 180);
        assertEquals(200, params.width);
        assertEquals(180, params.height);
        WindowManager wm = service.getSystemService(WindowManager.class);
        // An UP far off the screen clamps the size to what is left of the display from the
        // window's origin.
        press(resizer, MotionEvent.ACTION_UP, 5000, 5000);
        assertEquals(wm.getDefaultDisplay().getWidth() - x, params.width);
        assertEquals(wm.getDefaultDisplay().getHeight() - y, params.height);
        // A DOWN one pixel from the origin would make the window 1 by 1; the minimum lifts it to
        // 150 wide and 100 high.
        press(resizer, MotionEvent.ACTION_DOWN, x + 1, y + 1);
        assertEquals(150, params.width);
        assertEquals(100, params.height);
    }

    @Test
    public void maximizeFillsTheScreenWithoutDragAndRestores() {
        int x = params.x, y = params.y, width = params.width, height = params.height;
        // The second argument is null here; the test checks only the window's geometry.
        bar.setFloatingExpandListener(new OnMaximizeClickListener(service, null));
        View expand = bar.findViewById(FloatingTitleBarView.FLOATING_EXPAND_ID);
        expand.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        View name = bar.findViewById(FloatingTitleBarView.FLOATING_NAME_ID);
        // A drag on the title while the window is maximized leaves it at 0,0.
        touch(root, name, MotionEvent.ACTION_DOWN, 0, 0);
        touch(root, name, MotionEvent.ACTION_MOVE, 50, 50);
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        // A second click restores the size and position saved before maximizing.
        expand.performClick();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(x, params.x);
        assertEquals(y, params.y);
    }

    @Test
    public void minimizeRemovesTheWindowAndKeepsTheService() {
        bar.setFloatingCancelListener(new OnMinimizeClickListener(service));
        bar.findViewById(FloatingTitleBarView.FLOATING_CANCEL_ID).performClick();
        // window() returns null once the window is removed, yet the service has not stopped
        // itself.
        assertNull(window());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void adjustResizeReplacesTheMiniWizardsAdjustNothing() {
        service.setInputAdjustResize(true);
        // SOFT_INPUT_MASK_ADJUST keeps only the adjust bits, so other soft input flags don't
        // affect the comparison.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                params.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

    // the solid colour a title bar part shows, unpressed
    private static int color(Drawable drawable) {
        // getCurrent picks the state drawable's child for the current, unpressed state; the cast
        // assumes that child is a GradientDrawable.
        return ((GradientDrawable) drawable.getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void oldResourcePackGivesTheBarAndEachButtonTheirOwnDrawables() {
        // Set only inside the try and reset in finally, so later tests see the new resource pack.
        ReflectionHelpers.setStaticField(FloatingService.class, "sIsOldR", true);
        try {
            // Inflated afresh after setting the flag, so the bar takes its drawables under the old
            // pack; the running window is not used here.
            View old = LayoutInflater.from(service).inflate(R.layout.floating_audio_wizard, null);
            FloatingTitleBarView oldBar = (FloatingTitleBarView) old.findViewById(FloatingTitleBarView.FLOATING_NAME_ID).getParent();
            assertEquals(color(service.getDrawable(R.drawable.title_bar_xhdpi)), color(oldBar.getBackground()));
            assertEquals(color(service.getDrawable(R.drawable.floating_button_back_selector_xhdpi)),
                    color(oldBar.findViewById(FloatingTitleBarView.FLOATING_BACK_ID).getBackground()));
            assertEquals(color(service.getDrawable(R.drawable.cancel_ic_xhdpi)),
                    color(oldBar.findViewById(FloatingTitleBarView.FLOATING_CANCEL_ID).getBackground()));
            assertEquals(color(service.getDrawable(R.drawable.expand_ic)),
                    color(oldBar.findViewById(FloatingTitleBarView.FLOATING_EXPAND_ID).getBackground()));
        } finally {
            ReflectionHelpers.setStaticField(FloatingService.class, "sIsOldR", false);
        }
    }

    @Test
    public void homeButtonPressesBack() {
        bar.setFloatingBackListener(new OnHomeButtonClickListener(service));
        bar.findViewById(FloatingTitleBarView.FLOATING_BACK_ID).performClick();
        // One click gives exactly one back press.
        assertEquals(1, ((BackCountingService) service).backs);
    }
}
