/*
 * Shows and edits the virtual surround settings: an on/off switch, an angle bar with three steps,
 * a size bar with five steps, and a picture for each angle-size pair. loadSettings reads values
 * from dtsService, and updateViews pushes them to the widgets. User changes go back through
 * SurroundCheckedListener and VirtualSurroundSeekListener. The activity registers itself as the
 * service's ViewListener, and onViewUpdate and onViewClose post messages 0 and 1 to mHandler.
 * initViews must run before loadSettings and updateViews, because they use the views it finds.
 */
package com.teltario.maxxaudio.audiowizard;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class VirtualSurroundActivity extends Activity implements ViewListener {

	private final String TAG = "VirtualSurround";
	private final int stateOff = 0;
	private final int stateOn = 1;
	GradientSeekBar angleSeekBar;
	private GradientSeekBar sizeSeekBar;
	ImageView surroundImage;
	TextView angleText;
	TextView sizeText;

	boolean surroundEnabled = false;
	int angleIndex = 0;
	int sizeIndex = 0;
	boolean surroundAvailable = true;

	// Indexed by sizeIndex * 3 + angleIndex
	static int[] surroundImages = { R.drawable.surround_size30_angle90, R.drawable.surround_size30_angle120,
			R.drawable.surround_size30_angle180, R.drawable.surround_size40_angle90, R.drawable.surround_size40_angle120,
			R.drawable.surround_size40_angle180, R.drawable.surround_size50_angle90, R.drawable.surround_size50_angle120,
			R.drawable.surround_size50_angle180, R.drawable.surround_size60_angle90, R.drawable.surround_size60_angle120,
			R.drawable.surround_size60_angle180, R.drawable.surround_size70_angle90, R.drawable.surround_size70_angle120,
			R.drawable.surround_size70_angle180 };

	/**
	 * Angle index i pairs with service level 2 - i, so 90° is level 2 and 180° is level 0.
	 */
	int[] angleValues = { 90, 120, 180 };
	/**
	 * Sizes are matched against getPresetIndex() and sent through setTone as the sizes themselves,
	 * not as their indices.
	 */
	int[] sizeValues = { 30, 40, 50, 60, 70 };
	private Handler mHandler;
	private Switch enableSwitch;
	private CompoundButton.OnCheckedChangeListener switchListener;
	private SeekBar.OnSeekBarChangeListener seekListener;

	/**
	 * The handler and listeners are built in the constructor so they already exist when initViews
	 * attaches them.
	 */
	public VirtualSurroundActivity() {
		mHandler = new VirtualSurroundHandler(this);
		switchListener = new SurroundCheckedListener(this);
		seekListener = new VirtualSurroundSeekListener(this);
	}

	private void initViews() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_virtual_surround);
		angleSeekBar = (GradientSeekBar) findViewById(R.id.surround_seek_angle);
		sizeSeekBar = (GradientSeekBar) findViewById(R.id.surround_seek_size);
		surroundImage = (ImageView) findViewById(R.id.surround_view);
		angleText = (TextView) findViewById(R.id.surround_value_angle);
		sizeText = (TextView) findViewById(R.id.surround_value_size);
		enableSwitch = (Switch) findViewById(R.id.surround_switch);
		enableSwitch.setOnCheckedChangeListener(switchListener);
		angleSeekBar.setOnSeekBarChangeListener(seekListener);
		sizeSeekBar.setOnSeekBarChangeListener(seekListener);
		// The controls start enabled here. loadSettings and updateViews then apply the stored
		// state.
		applyEnabledState(true);
		surroundEnabled = true;
	}

	private void loadSettings() {
		surroundAvailable = AudioWizardUtil.dtsService.isOptimized();
		surroundEnabled = AudioWizardUtil.dtsService.isMuted();

		// Angle indices are stored in reverse order
		for (int i = 0; i < angleValues.length; i++) {
			// Net effect: angleIndex becomes 2 - getLevel() when that is 0, 1 or 2. Any other
			// level leaves the previous index.
			if (2 - i == AudioWizardUtil.dtsService.getLevel()) {
				angleIndex = i;
				break;
			}
		}

		// Unlike the angle loop, this loop has no break, so the last match would win. When nothing
		// matches, sizeIndex keeps its previous value.
		for (int i = 0; i < sizeValues.length; i++) {
			if (sizeValues[i] == AudioWizardUtil.dtsService.getPresetIndex()) {
				sizeIndex = i;
			}
		}
	}

	/**
	 * Needs angleIndex in 0..2 and sizeIndex in 0..4, since both index arrays. For example, size
	 * 50 at 120° is sizeIndex 2 and angleIndex 1, which gives image 2 * 3 + 1 = 7.
	 */
	final void updateViews() {
		angleSeekBar.setProgress(angleIndex);
		angleText.setText(angleValues[angleIndex] + "\u00b0");
		sizeSeekBar.setProgress(sizeIndex);
		sizeText.setText(String.valueOf(sizeValues[sizeIndex]));
		surroundImage.setImageResource(surroundImages[sizeIndex * 3
				+ angleIndex]);
		// setChecked fires switchListener when the checked state actually changes.
		applyEnabledState(surroundEnabled);
		enableSwitch.setChecked(surroundEnabled);
		enableSwitch.animate().cancel();
	}

	/**
	 * Changes only appearance and enablement. Disabled hides the picture and dims the three
	 * labels, and the service is not touched.
	 */
	final void applyEnabledState(boolean enabled) {
		if (enabled) {
			surroundImage.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.surround_tv_title)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.surround_label_angle)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.surround_label_size)).setTextColor(Color.WHITE);
		} else {
			surroundImage.setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.surround_tv_title)).setTextColor(Color.parseColor("#373B44"));
			((TextView) findViewById(R.id.surround_label_angle)).setTextColor(Color.parseColor("#373B44"));
			((TextView) findViewById(R.id.surround_label_size)).setTextColor(Color.parseColor("#373B44"));
		}

		findViewById(R.id.surround_view_circle)
				.setEnabled(enabled);
		sizeSeekBar.setEnabled(enabled);
		angleSeekBar.setEnabled(enabled);
		angleText.setEnabled(enabled);
		sizeText.setEnabled(enabled);
	}

	@Override
	public final void onViewUpdate() {
		Log.d(TAG, "Update effect parameter");
		loadSettings();
		mHandler.sendMessage(mHandler.obtainMessage(0));
	}

	@Override
	public final void onViewClose() {
		Log.d(TAG, "Close AudioWizard view");
		mHandler.sendMessage(mHandler.obtainMessage(1));
	}

	/**
	 * Rebuilds the layout instead of restarting. initViews re-inflates it, so every listener is
	 * attached again, loadSettings reads the values again, and message 0 redraws them.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initViews();
		loadSettings();
		mHandler.sendMessage(mHandler.obtainMessage(0));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service object is shared through AudioWizardUtil. The first screen that finds it
		// missing creates it with the application context.
		if (AudioWizardUtil.dtsService == null) {
			AudioWizardUtil.dtsService = new AudioWizardCore(getApplicationContext());
		}
		AudioWizardUtil.dtsService.setViewListener(this);

		Log.d(TAG, "initiateActionBar");

		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.actionbar_background_color)));
		// setElevation exists only from Lollipop on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getActionBar().setElevation(0);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.actionbar_title);

		((TextView) getActionBar().getCustomView().findViewById(R.id.title))
				.setText(getResources().getString(R.string.virtual_surround_title));

		initViews();
		loadSettings();
		updateViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
