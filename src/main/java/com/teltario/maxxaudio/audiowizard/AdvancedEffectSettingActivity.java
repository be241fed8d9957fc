/*
 * Shows the advanced audio settings as two pages of a pager that touch cannot page: a volume page
 * with volume, bass and treble bars plus speaker and headphone buttons, and an equalizer page with
 * five vertical band bars drawn over a CurveView. Values are read from the static
 * AudioWizardUtil.dtsService, which onCreate creates if absent and which gets this activity as its
 * view listener. Service, lifecycle and focus callbacks send message 0 to mHandler, and
 * refreshSettings loads the bars with ranges set before progress. When isSpecialDevice() is true,
 * the volume tab and page are left out and only the equalizer shows. currentPage, currentMode and
 * pendingUpdate carry state between these callbacks.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdvancedEffectSettingActivity extends BaseActivity implements VolumeChangeListener, ViewListener {
    private final String TAG = "AdvancedEffectSetting";
    private final int defaultIndex = 0;
    /**
     * Logical page numbers, 0 for volume and 1 for equalizer; currentPage holds one of them even
     * when the pager has only the equalizer page.
     */
    private final int equalizerIndex = 1;
    private final int volumeIndex = 0;
    private Typeface robotoLightTypeface;
    private Typeface sansSerifTypeface;
    boolean trackingTouch;
    GradientSeekBar bassSeekBar;
    /**
     * Stays -1 until onCreate reads the "mode" extra; onViewUpdate replaces it, and a full refresh
     * turns it into the title text.
     */
    int currentMode = -1;
    int currentPage = 0;
    CurveView curveView;
    boolean optimized = false;
    private Button effectTabButton;
    Button equalizerTabButton;
    ViewGroup equalizerPage;
    VerticalSeekBar band1SeekBar;
    VerticalSeekBar band2SeekBar;
    VerticalSeekBar band3SeekBar;
    VerticalSeekBar band4SeekBar;
    private Button headphoneButton;
    /**
     * onViewUpdate, onWizardReady, onResume, onConfigurationChanged and onWindowFocusChanged all
     * send message 0 here, and the same handler is given to VolumeObserver.
     */
    Handler mHandler = new AdvancedEffectHandler(this);
    private BroadcastReceiver screenOffReceiver = new ScreenOffReceiver(this);
    private VolumeObserver volumeObserver;
    Button volumeTabButton;
    GradientSeekBar volumeSeekBar;
    ViewGroup volumePage;
    VerticalSeekBar band5SeekBar;
    CustomViewPager viewPager;
    GradientSeekBar trebleSeekBar;
    Button speakerButton;
    /**
     * Set by onPause; the next onResume or onWizardReady sends one message 0 and clears it, so an
     * update missed while paused is replayed once.
     */
    boolean pendingUpdate = false;
    int lastLayoutHeight;
    /**
     * Rebuilt by each initViewComponents: the equalizer page, preceded by the volume page only
     * when volume control is enabled.
     */
    List<ViewGroup> pages = new ArrayList<ViewGroup>();
    TextView titleText;

    boolean viewsReady = false;
    boolean configurationChanged;

    /**
     * A null bar is ignored. The bar's view id is the curve key, and initCurveView registers only
     * the band bars' ids, so volume, bass and treble never move a point. Any bar that is not a
     * VerticalSeekBar is cast to GradientSeekBar to refresh its label.
     */
    final void setSeekBarProgress(SeekBar bar, int progress) {
        Log.d(TAG, "progress " + progress);
        if(bar != null) {
            bar.setProgress(progress);
            updateCurvePoint(bar.getId(), progress);
            if (bar instanceof VerticalSeekBar) {
                ((VerticalSeekBar)bar).refreshValueLabel();
            } else {
                ((GradientSeekBar)bar).refreshLabel();
            }
        }
    }

    // Loads the current effect values into the seek bars; a partial update only reloads the visible page
    static void refreshSettings(AdvancedEffectSettingActivity activity, boolean partialUpdate) {
        // The volume range follows the music stream maximum on every call, before any progress is
        // set, because SeekBar clamps progress to the current max.
        if (activity.isVolumeControlEnabled()) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            activity.volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
        // On the volume page the service gets applyPreset(0) before bass, treble and output are
        // read back; on the other page applyPreset(1) comes before the five band gains.
        if (partialUpdate) {
            if (activity.currentPage == activity.volumeIndex) {
                if (activity.isVolumeControlEnabled()) {
                    AudioWizardUtil.dtsService.applyPreset(0);
                    activity.setSeekBarProgress(activity.bassSeekBar, AudioWizardUtil.dtsService.getBass());
                    activity.setSeekBarProgress(activity.trebleSeekBar, AudioWizardUtil.dtsService.getTreble());
                    activity.updateOutputButtons(AudioWizardUtil.dtsService.isSpeakerOutput());
                }
            } else {
                AudioWizardUtil.dtsService.applyPreset(1);
                activity.setSeekBarProgress(activity.band1SeekBar, AudioWizardUtil.dtsService.getBandGain(0));
                activity.setSeekBarProgress(activity.band2SeekBar, AudioWizardUtil.dtsService.getBandGain(1));
                activity.setSeekBarProgress(activity.band3SeekBar, AudioWizardUtil.dtsService.getBandGain(2));
                activity.setSeekBarProgress(activity.band4SeekBar, AudioWizardUtil.dtsService.getBandGain(3));
                activity.setSeekBarProgress(activity.band5SeekBar, AudioWizardUtil.dtsService.getBandGain(4));
            }
        } else {
            // The title comes from currentMode, as set from the launch intent or by onViewUpdate.
            activity.titleText.setText(AudioWizardUtil.getDeviceLabel(activity.currentMode, activity.getApplicationContext()));
            if (activity.isVolumeControlEnabled()) {
                // Range ids 1 and 2 feed bass and treble, and 4 to 8 feed bands 1 to 5, while
                // getBandGain takes 0 to 4.
                activity.bassSeekBar.setMax(AudioWizardUtil.dtsService.getRangeSpan(1));
                activity.trebleSeekBar.setMax(AudioWizardUtil.dtsService.getRangeSpan(2));
                activity.updateOutputButtons(AudioWizardUtil.dtsService.isSpeakerOutput());
                // Here volume comes from the service; onChanged later overwrites it with the music
                // stream level from AudioManager.
                activity.setSeekBarProgress(activity.volumeSeekBar, AudioWizardUtil.dtsService.getVolume());
                activity.setSeekBarProgress(activity.bassSeekBar, AudioWizardUtil.dtsService.getBass());
                activity.setSeekBarProgress(activity.trebleSeekBar, AudioWizardUtil.dtsService.getTreble());
            }
            // Each max is set before its progress; reversing the order would let SeekBar clip a
            // gain above the previous range.
            activity.band1SeekBar.setMax(AudioWizardUtil.dtsService.getRangeSpan(4));
            activity.band2SeekBar.setMax(AudioWizardUtil.dtsService.getRangeSpan(5));
            activity.band3SeekBar.setMax(AudioWizardUtil.dtsService.getRangeSpan(6));
            activity.band4SeekBar.setMax(AudioWizardUtil.dtsService.getRangeSpan(7));
            activity.band5SeekBar.setMax(AudioWizardUtil.dtsService.getRangeSpan(8));
            activity.setSeekBarProgress(activity.band1SeekBar, AudioWizardUtil.dtsService.getBandGain(0));
            activity.setSeekBarProgress(activity.band2SeekBar, AudioWizardUtil.dtsService.getBandGain(1));
            activity.setSeekBarProgress(activity.band3SeekBar, AudioWizardUtil.dtsService.getBandGain(2));
            activity.setSeekBarProgress(activity.band4SeekBar, AudioWizardUtil.dtsService.getBandGain(3));
            activity.setSeekBarProgress(activity.band5SeekBar, AudioWizardUtil.dtsService.getBandGain(4));
        }
    }

    /**
     * Field initialisers run when the activity is constructed, so this and the other listener
     * fields exist before onCreate calls initViewComponents, wherever they appear in the class.
     */
    private View.OnClickListener outputClickListener = new AdvancedEffectToggleListener(this);

    /**
     * Can run more than once, from onCreate and on configuration change; each call replaces the
     * content view, every view field and the pages list.
     */
    private void initViewComponents() {

        Log.d(TAG, "initViewComponent");

        // Cleared while views are being replaced.
        viewsReady = false;

        // Must come before any findViewById below, since the pager and tab buttons are looked up
        // in this layout.
        setContentView(R.layout.activity_advancedeffect);

        robotoLightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        sansSerifTypeface = Typeface.create("sans-serif-regular", Typeface.NORMAL);

        // activity_advancedeffect
        viewPager = (CustomViewPager) findViewById(R.id.pager);

        LayoutInflater inflater = getLayoutInflater();

        // activity_volume_and_eq_tab_layout in action bar
        View tabView = getActionBar().getCustomView();
        // getCustomView() is non-null only because onCreate sets the action bar custom view before
        // calling this method.
        titleText = (TextView) tabView.findViewById(R.id.tab_title);
        volumeTabButton = (Button) findViewById(R.id.btnVolumeTab);
        equalizerTabButton = (Button) findViewById(R.id.btnEqualizerTab);
        volumeTabButton.setOnClickListener(tabClickListener);
        volumeTabButton.setTypeface(sansSerifTypeface);

        // Initiate volume page
        Log.d(TAG, "initVolumeSettingPageUI");
        volumePage = (ViewGroup) inflater.inflate(R.layout.activity_volume, null);
        volumeSeekBar = (GradientSeekBar) volumePage.findViewById(R.id.vol_sb);
        bassSeekBar = (GradientSeekBar) volumePage.findViewById(R.id.bass_sb);
        trebleSeekBar = (GradientSeekBar) volumePage.findViewById(R.id.treble_sb);
        speakerButton = (Button) volumePage.findViewById(R.id.speaker_btn);
        headphoneButton = (Button) volumePage.findViewById(R.id.headphone_btn);
        // Speaker starts pressed and headphone not; updateOutputButtons later sets the state
        // reported by the service.
        volumePage.findViewById(R.id.headphone_layout).setPressed(false);
        volumePage.findViewById(R.id.speaker_layout).setPressed(true);

        volumeSeekBar.setValueLabel((TextView) volumePage.findViewById(R.id.vol_str));
        bassSeekBar.setValueLabel((TextView) volumePage.findViewById(R.id.bass_str));
        trebleSeekBar.setValueLabel((TextView) volumePage.findViewById(R.id.treble_str));

        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        bassSeekBar.setOnSeekBarChangeListener(seekBarListener);
        trebleSeekBar.setOnSeekBarChangeListener(seekBarListener);

        speakerButton.setOnClickListener(outputClickListener);
        headphoneButton.setOnClickListener(outputClickListener);

        ((TextView) volumePage.findViewById(R.id.vol_label)).setTypeface(robotoLightTypeface);
        ((TextView) volumePage.findViewById(R.id.bass_label)).setTypeface(robotoLightTypeface);
        ((TextView) volumePage.findViewById(R.id.treble_label)).setTypeface(robotoLightTypeface);

        // With volume control off, the volume tab is removed and currentPage moves to 1; the
        // volume page is still inflated and wired but kept out of the pager below.
        if (!isVolumeControlEnabled()) {
            ViewGroup tabLayout = (ViewGroup) findViewById(R.id.TabLayout);
            tabLayout.removeView(volumeTabButton);
            currentPage = equalizerIndex;
        }

        effectTabButton = (Button) findViewById(R.id.btnEffectTab);

        equalizerTabButton.setOnClickListener(tabClickListener);
        effectTabButton.setOnClickListener(tabClickListener);

        titleText.setTypeface(robotoLightTypeface);
        equalizerTabButton.setTypeface(sansSerifTypeface);
        effectTabButton.setTypeface(robotoLightTypeface);

        Log.d(TAG, "initEqualizerSettingPageUI");
        equalizerPage = (ViewGroup) inflater.inflate(R.layout.activity_equalizer, null);
        curveView = (CurveView) equalizerPage.findViewById(R.id.curveView);

        band1SeekBar = (VerticalSeekBar) equalizerPage.findViewById(R.id.band1_sb);
        band2SeekBar = (VerticalSeekBar) equalizerPage.findViewById(R.id.band2_sb);
        band3SeekBar = (VerticalSeekBar) equalizerPage.findViewById(R.id.band3_sb);
        band4SeekBar = (VerticalSeekBar) equalizerPage.findViewById(R.id.band4_sb);
        band5SeekBar = (VerticalSeekBar) equalizerPage.findViewById(R.id.band5_sb);

        band1SeekBar.setValueLabel((TextView) equalizerPage.findViewById(R.id.band1_str));
        band2SeekBar.setValueLabel((TextView) equalizerPage.findViewById(R.id.band2_str));
        band3SeekBar.setValueLabel((TextView) equalizerPage.findViewById(R.id.band3_str));
        band4SeekBar.setValueLabel((TextView) equalizerPage.findViewById(R.id.band4_str));
        band5SeekBar.setValueLabel((TextView) equalizerPage.findViewById(R.id.band5_str));

        band1SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band2SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band3SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band4SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band5SeekBar.setOnSeekBarChangeListener(seekBarListener);

        ((TextView) equalizerPage.findViewById(R.id.band1_label)).setTypeface(robotoLightTypeface);
        ((TextView) equalizerPage.findViewById(R.id.band2_label)).setTypeface(robotoLightTypeface);
        ((TextView) equalizerPage.findViewById(R.id.band3_label)).setTypeface(robotoLightTypeface);
        ((TextView) equalizerPage.findViewById(R.id.band4_label)).setTypeface(robotoLightTypeface);
        ((TextView) equalizerPage.findViewById(R.id.band5_label)).setTypeface(robotoLightTypeface);

        // The volume page must come first so adapter index 0 matches volumeIndex; without it the
        // equalizer sits at adapter index 0 while currentPage stays 1.
        pages = new ArrayList<ViewGroup>();
        if (isVolumeControlEnabled()) {
            pages.add(volumePage);
        }
        pages.add(equalizerPage);
        viewPager.setAdapter(new ViewListPagerAdapter(pages));
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * True unless the service reports tuning mode or isSupported(); either of those gives the
     * equalizer-only layout.
     */
    final boolean isVolumeControlEnabled() {
        return !isSpecialDevice();
    }

    /**
     * Reads the static service, so dtsService must already exist; onCreate creates it before any
     * view setup.
     */
    static boolean isSpecialDevice() {
        return AudioWizardUtil.dtsService.isTuningMode() || AudioWizardUtil.dtsService.isSupported();
    }

    static boolean checkSpecialDevice(AdvancedEffectSettingActivity activity) {
        return isSpecialDevice();
    }

    /**
     * Ignored until initViewComponents has found the curve view; invalidate schedules the redraw.
     */
    final void updateCurvePoint(int id, int progress) {
        if (curveView != null) {
            curveView.updatePoint(id, progress);
            curveView.invalidate();
        }
    }

    // Places one curve point above each equalizer band, plus an edge point on both sides in portrait
    static void initCurveView(AdvancedEffectSettingActivity activity) {
        Log.d("AdvancedEffectSetting", "initCurveView");
        int[] barLocation = new int[2];
        int[] pagerLocation = new int[2];
        // Portrait adds an edge point with id 0 on each side, and landscape does not.
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        activity.viewPager.getLocationInWindow(pagerLocation);
        activity.band1SeekBar.getLocationInWindow(barLocation);
        // Moves the measured top down by the seek bar padding so the top point sits where the
        // track starts.
        barLocation[1] = (int) (barLocation[1]
                + activity.getResources().getDimension(R.dimen.equalizer_seekbar_padding));
        // The band's grandparent width is the step between points in portrait and the first step
        // in landscape.
        int width = ((View) activity.band1SeekBar.getParent().getParent()).getWidth();
        // Bottom y works out to bar top minus pager top plus bar height minus one padding, and top
        // y to bar top plus one padding minus pager top. The guide line covers the bar minus the
        // padding at both ends, measured from the pager top.
        Point bottomPoint = new Point(
                barLocation[0] + activity.band1SeekBar.getWidth() / 2 - width - activity.viewPager.getWidth(),
                barLocation[1] - pagerLocation[1] + activity.band1SeekBar.getHeight()
                - (int) (activity.getResources().getDimension(R.dimen.equalizer_seekbar_padding) * 2.0F));
        Point topPoint = new Point(
                barLocation[0] + activity.band1SeekBar.getWidth() / 2 - width - activity.viewPager.getWidth(),
                barLocation[1] - pagerLocation[1]);
        // The start x is shifted left by one pager width, and this shift is undone when the pager
        // holds only the equalizer page.
        if (!activity.isVolumeControlEnabled()) {
            bottomPoint.x += activity.viewPager.getWidth();
            topPoint.x += activity.viewPager.getWidth();
        }
        // Points are rebuilt from scratch on every call, so a second layout pass does not double
        // them.
        activity.curveView.clearPoints();
        // Portrait walk with start x0 and step W: edge at x0, bands 1 to 5 at x0+W to x0+5W, edge
        // at x0+6W; for x0 = 10 and W = 100 that gives 10, 110, 210, 310, 410, 510, 610. Landscape
        // puts band 1 at x0+W, then steps by the band's parent width.
        if (!landscape) {
            activity.curveView.addPoint(0, bottomPoint, topPoint, 24, 12);
            bottomPoint.x += width;
            topPoint.x += width;
        } else {
            bottomPoint.x += width;
            topPoint.x += width;
            width = ((View) activity.band1SeekBar.getParent()).getWidth();
        }
        activity.curveView.addPoint(activity.band1SeekBar.getId(), bottomPoint, topPoint, 24, 12);
        bottomPoint.x += width;
        topPoint.x += width;
        activity.curveView.addPoint(activity.band2SeekBar.getId(), bottomPoint, topPoint, 24, 12);
        bottomPoint.x += width;
        topPoint.x += width;
        activity.curveView.addPoint(activity.band3SeekBar.getId(), bottomPoint, topPoint, 24, 12);
        bottomPoint.x += width;
        topPoint.x += width;
        activity.curveView.addPoint(activity.band4SeekBar.getId(), bottomPoint, topPoint, 24, 12);
        bottomPoint.x += width;
        topPoint.x += width;
        activity.curveView.addPoint(activity.band5SeekBar.getId(), bottomPoint, topPoint, 24, 12);
        if (!landscape) {
            bottomPoint.x += width;
            topPoint.x += width;
            activity.curveView.addPoint(0, bottomPoint, topPoint, 24, 12);
        }
        activity.curveView.invalidate();
    }

    /**
     * Tab highlighting is skipped if either button field is null, but the final smooth scroll to
     * currentPage always runs.
     */
    static void updateTabSelection(AdvancedEffectSettingActivity activity) {
        if (activity.volumeTabButton != null && activity.equalizerTabButton != null) {
            if (activity.currentPage == activity.volumeIndex) {
                activity.volumeTabButton.setSelected(true);
                activity.equalizerTabButton.setSelected(false);
                activity.viewPager.setCurrentItem(0);
            } else {
                activity.volumeTabButton.setSelected(false);
                activity.equalizerTabButton.setSelected(true);
                activity.viewPager.setCurrentItem(1);
            }
        }
        // With only the equalizer page, currentPage is 1 while the adapter has one page; ViewPager
        // clamps an index past the end to the last page.
        activity.viewPager.setCurrentItem(activity.currentPage, true);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new AdvancedEffectPageListener(this);
    private View.OnClickListener tabClickListener = new AdvancedEffectTabListener(this);

    /**
     * Exactly one layout is pressed and its button text white; the other button gets the fixed
     * grey-blue colour.
     */
    final void updateOutputButtons(boolean isSpeaker) {
        if (isSpeaker) {
            volumePage.findViewById(R.id.speaker_layout).setPressed(true);
            speakerButton.setTextColor(Color.WHITE);
            volumePage.findViewById(R.id.headphone_layout).setPressed(false);
            headphoneButton.setTextColor(Color.parseColor("#525364"));
        } else {
            volumePage.findViewById(R.id.headphone_layout).setPressed(true);
            headphoneButton.setTextColor(Color.WHITE);
            volumePage.findViewById(R.id.speaker_layout).setPressed(false);
            speakerButton.setTextColor(Color.parseColor("#525364"));
        }
    }

    /**
     * ViewListener callback from the service. In the special-device case the mode is a device code
     * derived from getBalance(), otherwise getCurrentMode(). No views are touched here; message 0
     * is queued instead.
     */
    @Override
    public final void onViewUpdate() {
        Log.d(TAG, "Update effect parameter");
        optimized = AudioWizardUtil.dtsService.isOptimized();
        if (isSpecialDevice()) {
            currentMode = AudioWizardUtil.getDeviceCode(AudioWizardUtil.dtsService.getBalance());
        } else {
            currentMode = AudioWizardUtil.dtsService.getCurrentMode();
        }
        mHandler.sendMessage(mHandler.obtainMessage(0));
    }

    /**
     * Ends the whole process, not just this activity.
     */
    @Override
    public final void onViewClose() {
        System.exit(0);
    }

    @Override
    protected final void onWizardReady() {
        // Takes the service's view listener back and replays any update deferred by onPause.
        AudioWizardUtil.dtsService.setViewListener(this);
        if (pendingUpdate) {
            mHandler.sendMessage(mHandler.obtainMessage(0));
            pendingUpdate = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = data == null ? null : data.getExtras();
        // Only a result carrying this package name switches the service to mode 2. A result with
        // no intent (the launched screen was backed out of) changes nothing.
        if (bundle != null && "com.teltario.music".equals(bundle.getString("packagename"))) {
            AudioWizardUtil.dtsService.setMode(2);
        }
    }

    /**
     * VolumeChangeListener callback. The current music stream index goes straight into the volume
     * bar, whose max comes from the same stream's maximum.
     */
    @Override
    public final void onChanged() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        setSeekBarProgress(volumeSeekBar, currVolumeLevel);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new AdvancedEffectSeekListener(this);

    /**
     * Sets the flag, rebuilds every view for the new configuration and queues message 0 so the new
     * bars get their values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        configurationChanged = true;
        initViewComponents();
        mHandler.sendMessage(mHandler.obtainMessage(0));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is shared through a static field; it must exist before setViewListener here
        // and before initViewComponents asks isVolumeControlEnabled.
        if (AudioWizardUtil.dtsService == null) {
            AudioWizardUtil.dtsService = new AudioWizardCore(getApplicationContext());
        }
        AudioWizardUtil.dtsService.setViewListener(this);

        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onDestroy.
        registerReceiver(screenOffReceiver, screenOffFilter);

        Log.d(TAG, "initiateActionBar");
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_background_color)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setElevation(0);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        // Must come before initViewComponents, which reads the title view out of this custom view.
        getActionBar().setCustomView(R.layout.activity_volume_and_eq_tab_layout);

        initViewComponents();

        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // The content root stays in place when setContentView swaps its children, so this listener
        // keeps firing after views are rebuilt.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new AdvancedEffectLayoutListener(this, rootView));

        // Watches all system settings including descendants; the observer is kept in a field so
        // onDestroy can unregister it.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver = new VolumeObserver(mHandler,
                getApplicationContext(), this));
        // Without the extra, the mode stays -1 until the service reports one.
        currentMode = getIntent().getIntExtra("mode", -1);
    }

    @Override
    protected void onDestroy() {
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
        getContentResolver().unregisterContentObserver(volumeObserver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Marks that an update should be replayed on the next resume or wizard-ready call.
        pendingUpdate = true;
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Registers as the service's view listener again on every resume.
        AudioWizardUtil.dtsService.setViewListener(this);
        if (pendingUpdate) {
            Log.d(TAG, "onResume");
            mHandler.sendMessage(mHandler.obtainMessage(0));
            pendingUpdate = false;
        }
        super.onResume();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onStart() {
        super.onStart();
        // Lets this window show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each gain of focus queues a refresh, and losing focus does nothing.
        if (hasFocus) {
            mHandler.sendMessage(mHandler.obtainMessage(0));
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
