/*
 * Builds and keeps up the main audio screen from the shared AudioWizardCore held in
 * AudioWizardUtil.dtsService. onCreate creates the core if needed, along with the visualizer, and
 * onWizardReady registers this screen for updates. onViewUpdate reads the service's state into
 * fields and queues a MainHandler message. That message builds the views once (message 1) and
 * later refreshes them (message 0) from those fields with the methods below. The listeners created
 * with the fields take the user's changes.
 */
package com.teltario.maxxaudio.audiowizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Launcher screen: the effect on/off switch, the visualizer, and either the sound mode buttons or,
 * where the service reports isOptimized(), the inline virtual surround controls.
 */
public class MainActivity extends BaseActivity implements ViewListener {
    private final String TAG = "AudioWizardMainPage";

    Context mContext;
    View rootView;
    TextView modeLabel;
    CheckBox showAgainCheckBox;

    /**
     * effectStatus, optimized, modeLocked and selectedMode are overwritten from the service on
     * every onViewUpdate; surroundEnabled changes only when selectSurroundValues runs.
     */
    boolean effectStatus = false;
    boolean optimized = false;
    boolean surroundEnabled = false;
    boolean advancedMode = false;
    boolean modeLocked = false;
    /**
     * Whether playback has more than two channels, as AudioWizardUtil.isMultiChannel() reads it.
     */
    boolean multiChannel = false;
    /**
     * A mode code as listed in modeCodes; the default 0 matches none of them, so refreshViews
     * selects no button until the service reports a mode.
     */
    int selectedMode = 0;

    GradientSeekBar angleSeekBar;
    GradientSeekBar sizeSeekBar;
    TextView angleText;
    TextView sizeText;
    ImageView surroundImage;
    /**
     * Positions in angleValues and sizeValues that are also the seek bars' progress;
     * selectSurroundValues only ever sets them to a valid position in those arrays.
     */
    int angleIndex = 0;
    int sizeIndex = 0;
    int[] angleValues = { 90, 120, 180 };
    int[] sizeValues = { 30, 40, 50, 60, 70 };

    // Indexed by sizeIndex * 3 + angleIndex, as in VirtualSurroundActivity
    int[] surroundImages = VirtualSurroundActivity.surroundImages;

    /**
     * The mode buttons: the first eight carry the codes in modeCodes, custom and virtual surround
     * open their own screens.
     */
    private final int[] modeIds = { R.id.mode_classics, R.id.mode_flat, R.id.mode_movie, R.id.mode_music,
            R.id.mode_speech, R.id.mode_clear_voice, R.id.mode_super_treble, R.id.mode_more_bass,
            R.id.mode_custom, R.id.mode_virtual_surround };
    /**
     * Pairs by position with the first eight modeIds; the last two buttons have no code, so
     * refreshViews never marks them selected.
     */
    private final int[] modeCodes = { 3, 2, 4, 5, 7, 9, 10, 11 };
    /**
     * Filled in initViews in modeIds order; every entry stays null until then.
     */
    private View[] modeButtons = new View[modeIds.length];

    private Handler mHandler = new MainHandler(this);
    /**
     * Set once message 1 is queued, so later updates queue message 0 and the views are built once.
     */
    private boolean viewsRequested = false;
    private View modePanel;
    private View surroundPanel;
    private Switch effectSwitch;
    private Switch surroundSwitch;
    private VisualizerView visualizerView;

    /**
     * Created once with the fields and shared; the one seek listener receives changes from both
     * the angle bar and the size bar.
     */
    private View.OnClickListener modeClickListener = new ModeClickListener(this);
    private CompoundButton.OnCheckedChangeListener effectListener = new AudioToggleListener(this);
    private CompoundButton.OnCheckedChangeListener surroundListener = new SwitchCheckListener(this);
    private SeekBar.OnSeekBarChangeListener seekListener = new EqualizerSeekListener(this);

    /**
     * Inflates the layout, finds its views and attaches the listeners. The root stays invisible
     * until MainHandler shows it.
     */
    final void initViews() {
        // Inflated without a parent and then made the content view, so rootView is the layout's
        // own top view.
        rootView = getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(rootView);

        modeLabel = (TextView) findViewById(R.id.main_mode_label);
        effectSwitch = (Switch) findViewById(R.id.main_effect_switch);
        modePanel = findViewById(R.id.main_mode_panel);
        surroundPanel = findViewById(R.id.main_surround_panel);
        surroundSwitch = (Switch) findViewById(R.id.surround_switch);
        angleSeekBar = (GradientSeekBar) findViewById(R.id.surround_seek_angle);
        sizeSeekBar = (GradientSeekBar) findViewById(R.id.surround_seek_size);
        angleText = (TextView) findViewById(R.id.surround_value_angle);
        sizeText = (TextView) findViewById(R.id.surround_value_size);
        surroundImage = (ImageView) findViewById(R.id.surround_view);

        // Every id in modeIds must exist in activity_main, or findViewById returns null and the
        // listener call throws.
        for (int i = 0; i < modeIds.length; i++) {
            modeButtons[i] = findViewById(modeIds[i]);
            modeButtons[i].setOnClickListener(modeClickListener);
        }
        effectSwitch.setOnCheckedChangeListener(effectListener);
        surroundSwitch.setOnCheckedChangeListener(surroundListener);
        angleSeekBar.setOnSeekBarChangeListener(seekListener);
        sizeSeekBar.setOnSeekBarChangeListener(seekListener);

        ((ViewGroup) findViewById(R.id.main_visualizer_container)).addView(visualizerView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this));
    }

    /**
     * shows the mode buttons in place of the surround controls
     */
    final void showEffectPanel() {
        modePanel.setVisibility(View.VISIBLE);
        surroundPanel.setVisibility(View.GONE);
    }

    /**
     * shows the surround controls in place of the mode buttons
     */
    final void showSurroundPanel() {
        surroundPanel.setVisibility(View.VISIBLE);
        modePanel.setVisibility(View.GONE);
    }

    /**
     * Reads the surround values from the service and puts them into the inline controls, as
     * VirtualSurroundActivity's loadSettings and updateViews do.
     */
    final void selectSurroundValues() {
        surroundEnabled = AudioWizardUtil.dtsService.isMuted();

        // The service holds the angle in reverse order: index i is sent as 2 - i
        for (int i = 0; i < angleValues.length; i++) {
            // Example: getLevel() of 0 matches at i = 2, so angleIndex becomes 2 and the angle
            // shown is 180; a level outside 0..2 matches nothing and keeps the previous
            // angleIndex.
            if (2 - i == AudioWizardUtil.dtsService.getLevel()) {
                angleIndex = i;
                break;
            }
        }

        // A value not in sizeValues leaves sizeIndex unchanged.
        for (int i = 0; i < sizeValues.length; i++) {
            // Example: a preset index of 50 gives sizeIndex 2; with no break the last match would
            // win, though the values are distinct.
            if (sizeValues[i] == AudioWizardUtil.dtsService.getPresetIndex()) {
                sizeIndex = i;
            }
        }

        // setProgress calls the seek listener when the value changes, which sends the same value
        // back to the service.
        angleSeekBar.setProgress(angleIndex);
        angleText.setText(angleValues[angleIndex] + "\u00b0");
        sizeSeekBar.setProgress(sizeIndex);
        sizeText.setText(String.valueOf(sizeValues[sizeIndex]));
        // Example: sizeIndex 2 (size 50) and angleIndex 1 (120 degrees) pick surroundImages[2 * 3
        // + 1], that is index 7.
        surroundImage.setImageResource(surroundImages[sizeIndex * 3 + angleIndex]);

        // The label and the controls take the look AudioToggleListener gives them.
        applyEnabledState(effectStatus && surroundEnabled);
        // The label follows effectStatus alone, whether or not surround is enabled.
        refreshLabels(effectStatus);
    }

    /**
     * Advanced mode offers the three modes getDeviceCode gives (more bass, clear voice, super
     * treble); otherwise the five normal modes, custom and virtual surround.
     */
    final void applyAudioState(boolean advanced) {
        // normal and special are always opposite visibilities, so exactly one group of buttons
        // shows.
        int normal = advanced ? View.GONE : View.VISIBLE;
        int special = advanced ? View.VISIBLE : View.GONE;

        findViewById(R.id.mode_classics).setVisibility(normal);
        findViewById(R.id.mode_flat).setVisibility(normal);
        findViewById(R.id.mode_movie).setVisibility(normal);
        findViewById(R.id.mode_music).setVisibility(normal);
        findViewById(R.id.mode_speech).setVisibility(normal);
        findViewById(R.id.mode_custom).setVisibility(normal);
        findViewById(R.id.mode_virtual_surround).setVisibility(normal);
        findViewById(R.id.mode_more_bass).setVisibility(special);
        findViewById(R.id.mode_clear_voice).setVisibility(special);
        findViewById(R.id.mode_super_treble).setVisibility(special);

        // As in ModeClickListener, the label follows the mode only outside advanced mode.
        modeLabel.setVisibility(normal);
        // In advanced mode the label is hidden, so it is not refreshed.
        if (!advanced) {
            refreshLabels(effectStatus);
        }
    }

    /**
     * enabled look of the mode buttons
     */
    final void applyEffectState(boolean on) {
        // Covers all ten buttons, the custom and virtual surround buttons included.
        for (int i = 0; i < modeButtons.length; i++) {
            modeButtons[i].setEnabled(on);
        }
    }

    /**
     * enabled look of the inline surround controls, as in VirtualSurroundActivity
     */
    final void applyEnabledState(boolean enabled) {
        int textColor;
        if (enabled) {
            surroundImage.setVisibility(View.VISIBLE);
            textColor = Color.WHITE;
        } else {
            // INVISIBLE keeps the image's space, so the layout does not shift.
            surroundImage.setVisibility(View.INVISIBLE);
            // The fixed colour of the disabled look, used for the title and both labels.
            textColor = Color.parseColor("#373B44");
        }
        ((TextView) findViewById(R.id.surround_tv_title)).setTextColor(textColor);
        ((TextView) findViewById(R.id.surround_label_angle)).setTextColor(textColor);
        ((TextView) findViewById(R.id.surround_label_size)).setTextColor(textColor);

        sizeSeekBar.setEnabled(enabled);
        angleSeekBar.setEnabled(enabled);
        angleText.setEnabled(enabled);
        sizeText.setEnabled(enabled);
    }

    /**
     * Marks the button of selectedMode and sets both switches from the fields. A switch that
     * already matches its field calls no listener.
     */
    final void refreshViews() {
        // Each of the first eight buttons is set, not only the match, so a previous selection is
        // cleared; the last two buttons are left as they are.
        for (int i = 0; i < modeCodes.length; i++) {
            modeButtons[i].setSelected(modeCodes[i] == selectedMode);
        }
        effectSwitch.setChecked(effectStatus);
        surroundSwitch.setChecked(surroundEnabled);
    }

    /**
     * shows the name of selectedMode in the mode label, in the enabled or the dimmed look
     */
    final void refreshLabels(boolean enabled) {
        // The text comes from getDeviceLabel for the current selectedMode, so selectedMode must be
        // read before this runs.
        modeLabel.setText(AudioWizardUtil.getDeviceLabel(selectedMode, mContext));
        modeLabel.setEnabled(enabled);
        modeLabel.setTextColor(getResources().getColor(
                enabled ? R.color.aw_textaccentColor : R.color.aw_textaccentColorInverted));
    }

    /**
     * Keeps the surround picture square: its width comes from the panel's weights, its height
     * follows. Runs on every layout pass, so it changes the height only when the width changed.
     */
    final void updateLayout() {
        ViewGroup.LayoutParams params = surroundImage.getLayoutParams();
        // Without this check every pass would call setLayoutParams, which requests another layout
        // and so another pass. Example: a width of 300 with a height of 200 sets the height to 300
        // once, and the next pass finds the two equal and stops.
        if (params.height != surroundImage.getWidth()) {
            params.height = surroundImage.getWidth();
            surroundImage.setLayoutParams(params);
        }
    }

    /**
     * Puts the on/off switch in the position of effectStatus; without animation its thumb jumps
     * there instead of sliding.
     */
    final void layoutToggleSwitch(boolean animate) {
        // If the switch was in the other position, setChecked also calls effectListener.
        effectSwitch.setChecked(effectStatus);
        if (!animate) {
            effectSwitch.jumpDrawablesToCurrentState();
        }
    }

    /**
     * The inverse of AudioWizardUtil.getDeviceCode: 11 gives 0, 9 gives 1, 10 gives 2, any other
     * mode -1.
     */
    static int toSurroundCode(int mode) {
        // Any mode other than 11, 9 and 10 falls through the switch and keeps this -1.
        int code = -1;
        switch (mode) {
            case 11:
                code = 0;
                break;
            case 9:
                code = 1;
                break;
            case 10:
                code = 2;
                break;
        }
        return code;
    }

    /**
     * Reads the state on the core's thread, then lets MainHandler build the views (message 1, the
     * first time) or refresh them (message 0).
     */
    @Override
    public final void onViewUpdate() {
        Log.d(TAG, "Update effect parameter");
        // Read here on the calling thread; the message carries no data, so the handler later works
        // from these fields.
        effectStatus = AudioWizardUtil.dtsService.refreshEffectStatus();
        optimized = AudioWizardUtil.dtsService.isOptimized();
        modeLocked = AudioWizardUtil.dtsService.isLocked();
        selectedMode = AudioWizardUtil.dtsService.getCurrentMode();
        // Example: the first call sends message 1 and sets viewsRequested; every later call sends
        // message 0.
        mHandler.sendMessage(mHandler.obtainMessage(viewsRequested ? 0 : 1));
        viewsRequested = true;
    }

    @Override
    public final void onViewClose() {
        Log.d(TAG, "Close AudioWizard view");
        // Ends this screen only; the shared core in AudioWizardUtil stays in place.
        finish();
    }

    /**
     * Registers again on every resume, since the other screens take the listener over. Once the
     * service is bound the state is read again; before that, the first onViewUpdate comes from the
     * service, so the views are not built from the defaults of an unbound core.
     */
    @Override
    protected final void onWizardReady() {
        AudioWizardUtil.dtsService.setViewListener(this);
        if (AudioWizardUtil.dtsService.isServiceBound()) {
            onViewUpdate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for refreshLabels, which passes it to getDeviceLabel.
        mContext = this;

        // Created once with the application context and shared through AudioWizardUtil.
        if (AudioWizardUtil.dtsService == null) {
            AudioWizardUtil.dtsService = new AudioWizardCore(getApplicationContext());
        }
        // Registered before any view exists; onViewUpdate touches no view itself, so an early
        // update only queues a message.
        AudioWizardUtil.dtsService.setViewListener(this);

        // Created here so onResume can switch it; initViews puts it into the layout.
        visualizerView = new VisualizerView(this);

        com.uservoice.uservoicesdk.n.theme = new ThemeColors(this, R.color.feedback_light_color,
                R.color.feedback_dark_color);

        // The "show again" box decides whether the dialog comes back; see EulaClickListener.
        if (getSharedPreferences("cta_eula_pref", Context.MODE_PRIVATE).getBoolean("CTA_SHOW_AGAIN", true)) {
            View eulaView = getLayoutInflater().inflate(R.layout.main_eula_dialog, null);
            // Kept in a field so the box's state can still be read after this method returns.
            showAgainCheckBox = (CheckBox) eulaView.findViewById(R.id.main_show_again);
            // One listener serves both buttons; it receives the pressed button's which value to
            // tell accept from decline.
            DialogInterface.OnClickListener eulaListener = new EulaClickListener(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.eula_title)
                    .setMessage(R.string.eula_message)
                    .setView(eulaView)
                    .setPositiveButton(R.string.eula_accept, eulaListener)
                    .setNegativeButton(R.string.eula_decline, eulaListener)
                    .show();
        }
    }

    @Override
    protected void onPause() {
        // The visualizer is switched off on each pause and back on in onResume, so it is off while
        // the screen is in the background.
        visualizerView.setVisualizerEnabled(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        visualizerView.setVisualizerEnabled(true);
        super.onResume();
    }
}
