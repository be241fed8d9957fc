/*
 * Takes FFT captures from the shared Visualizer, folds them into per-bar levels and redraws from
 * those levels. initVisualizer obtains the Visualizer and registers the view for FFT data. When
 * creation throws, it falls back to a one-second retry through VisualizerRetryTask. onLayout must
 * run before a useful draw, since it sets stroke width, spacing and height scale, which start at
 * zero. setVisualizerEnabled switches capture; switching it off releases the shared instance and
 * drops this view's reference.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Draws mirrored bars above and below the vertical center from FFT data of a shared Visualizer,
 * with one byte of level per bar in barLevels.
 */
public final class VisualizerView extends View implements Visualizer.OnDataCaptureListener {
	private final String TAG = "VisualizerView";
	private final int spacingUnit = 1;

	private final int barCount;
	private final int barWidth;
	/**
	 * Bar height in level units. onLayout fits maxBarHeight + 1 levels into half the view.
	 */
	private final int maxBarHeight;

	/**
	 * Chosen once from /proc/cpuinfo, and it selects the boost rule in updateBar.
	 */
	private boolean intelCpu;
	private int barGap;
	private float heightScale = 0.0f;
	private byte magnitude;
	private double magnitudeA;
	private double magnitudeB;
	private double magnitudeC;
	private double magnitudeD;
	private float barThickness = 0.0f;
	private float barX;
	private int barIndex;
	private byte barValue;
	/**
	 * initVisualizer sets this to 1, and the constructor calls it before any capture, so updateBar
	 * does not divide by the initial 0.
	 */
	private int scaleDivisor = 0;
	/**
	 * Running sum that throttles redraws in onFftDataCapture. -1 marks that silence has already
	 * been drawn.
	 */
	int invalidateCounter;
	int retryCount;
	Handler mHandler;
	Runnable retryRunnable;
	private byte previousValue;
	private boolean useFftData;
	private int currentBar;
	private float upperY;
	private float lowerY;
	private Visualizer visualizer = null;
	private Context mContext;
	BitmapDrawable background;
	private Paint mPaint = null;
	private Paint glowPaint = null;
	/**
	 * Four floats per bar (x0, y0, x1, y1), in the layout Canvas.drawLines expects. bottomLines
	 * has the same layout.
	 */
	private float[] topLines;
	private float[] bottomLines;
	private byte[] barLevels;
	boolean visualizerActive;

	public VisualizerView(Context context) {
		super(context);

		// onLayout divides by barCount - 1, so this resource must be at least 2.
		barCount = getResources().getInteger(R.integer.visualizer_bar_count);
		barLevels = new byte[barCount];
		intelCpu = false;
		useFftData = true;
		visualizer = null;
		mPaint = null;
		glowPaint = null;
		topLines = new float[barCount * 4];
		bottomLines = new float[barCount * 4];
		visualizerActive = false;
		retryCount = 0;
		invalidateCounter = 0;
		mHandler = new Handler();
		retryRunnable = new VisualizerRetryTask(this);
		barWidth = (int) getResources().getDimension(R.dimen.visualizer_bar_width);
		maxBarHeight = 110;
		mContext = context;
		initVisualizer();
		if (mPaint == null)
			mPaint = new Paint();
		if (glowPaint == null)
			glowPaint = new Paint();
		// Read once per view. When the file cannot be read, readCpuModel still returns its fixed
		// labels with empty parts.
		intelCpu = readCpuModel().contains("Intel") ? true : false;
	}

	// Raises the bar to the new level at once, lets it fall back gradually
	private void updateBar(byte magnitude, int bar) {
		// Example on a non-Intel CPU with scaleDivisor 1: magnitude -40 gives 40, then +25 = 65.
		// Magnitude 1 gives 0, and magnitude 100 stays 100.
		barValue = (byte) (Math.abs(magnitude) / scaleDivisor);
		if (intelCpu) {
			// On Intel CPUs a magnitude of 1 also gets the +25 and becomes 26, while other CPUs
			// force it to 0.
			if (Math.abs(magnitude) > 0 && Math.abs(magnitude) < 90) {
				barValue += 25;
			} else if (Math.abs(magnitude) > 0) {
			}
		} else if (Math.abs(magnitude) > 1 && Math.abs(magnitude) < 90) {
			barValue += 25;
		} else if (Math.abs(magnitude) == 1) {
			barValue = 0;
		}

		// A bar rises at once. It falls 2 per capture above 32 and 1 per capture from 32 down to
		// 0, so barLevels stays within 0..127.
		previousValue = barLevels[bar];
		if (barValue > previousValue) {
			barLevels[bar] = barValue;
		} else {
			if (previousValue > 96) {
				barLevels[bar] -= 2;
			} else {
				if (previousValue > 32) {
					barLevels[bar] -= 2;
				} else {
					if (previousValue > 0) {
						barLevels[bar]--;
					}
				}
			}
		}
	}

	/**
	 * Only a null visualizer field triggers a new attempt. Otherwise the call just resets
	 * scaleDivisor.
	 */
	final void initVisualizer() {
		scaleDivisor = 1;
		if (visualizer == null) {
			try {
				visualizer = VisualizerHolder.getSharedVisualizer();
				visualizerActive = true;
				// A success cancels any pending retry, so the retry task does not call back in.
				mHandler.removeCallbacks(retryRunnable);
			} catch (RuntimeException e) {
				Log.d(TAG, "Init fail. Re-init in 1 seconds later");
				visualizerActive = false;
				mHandler.postDelayed(retryRunnable, 1000);
			}
			if (visualizerActive) {
				// Capture settings are changed with the Visualizer disabled, because the platform
				// rejects setCaptureSize while it is enabled.
				visualizer.setEnabled(false);
				// Index 1 of getCaptureSizeRange is the largest capture size.
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				// The last two flags request FFT data only, so onWaveFormDataCapture receives
				// nothing.
				visualizer.setDataCaptureListener(this,
						Visualizer.getMaxCaptureRate(), false, true);
				if (background == null)
					background = (BitmapDrawable) mContext.getResources()
							.getDrawable(R.drawable.visualizer_background);
				retryCount = 0;
			}
		}
	}

	/**
	 * From the first line, the words from the third on are joined, each followed by a space. From
	 * the second line, only the third word is kept. A first line "w0 w1 w2 w3" yields "w2 w3 ".
	 */
	private static String readCpuModel() {
		String[] cpuInfo = { "", "" };
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
			String[] oneLine = bufferedReader.readLine().split("\\s+");
			for (int i = 2; i < oneLine.length; i++) {
				cpuInfo[0] += oneLine[i] + " ";
			}
			oneLine = bufferedReader.readLine().split("\\s+");
			cpuInfo[1] += oneLine[2];
			bufferedReader.close();
		} catch (IOException io) {
		}
		return "1-cpu " + cpuInfo[0] + "2-cpu " + cpuInfo[1];
	}

	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Clearing first turns bars at level 0 into zero-length lines at (0, 0).
		Arrays.fill(topLines, 0);
		Arrays.fill(bottomLines, 0);

		for (barIndex = 0; barIndex < barCount; barIndex++) {
			if (barLevels[barIndex] > 0) {
				// Each bar starts 1 dp from the center and grows by barLevels × heightScale, upward
				// here and downward in lowerY.
				upperY = getHeight()
						/ 2
						- AudioWizardUtil.dpToPx(spacingUnit, getResources())
						- barLevels[barIndex] * heightScale;
				lowerY = getHeight()
						/ 2
						+ AudioWizardUtil.dpToPx(spacingUnit, getResources())
						+ barLevels[barIndex] * heightScale;
				// The stroke is barThickness wide, so barX is its center. For example, barGap 4 and
				// barThickness 6 put bar 0 at x = 7 and bar 1 at x = 17.
				barX = barThickness / 2 + barGap
						+ barIndex * (barGap + barThickness);
				topLines[barIndex * 4] = barX;
				topLines[barIndex * 4 + 1] = getHeight()
						/ 2
						- AudioWizardUtil.dpToPx(spacingUnit, getResources());
				topLines[barIndex * 4 + 2] = barX;
				topLines[barIndex * 4 + 3] = upperY;
				bottomLines[barIndex * 4] = barX;
				bottomLines[barIndex * 4 + 1] = getHeight()
						/ 2
						+ AudioWizardUtil.dpToPx(spacingUnit, getResources());
				bottomLines[barIndex * 4 + 2] = barX;
				bottomLines[barIndex * 4 + 3] = lowerY;
			}
		}

		// The upper half uses the gradient paint, and the lower half uses the fading glow paint
		// set in onLayout.
		canvas.drawLines(topLines, mPaint);
		canvas.drawLines(bottomLines, glowPaint);
		// The background bitmap is right-aligned, with its top edge at the vertical center.
		if (background != null) {
			canvas.drawBitmap(background.getBitmap(), getWidth() - background.getBitmap()
							.getWidth(), getHeight() / 2, null);
		}
	}

	@Override
	public final void onFftDataCapture(Visualizer visualizer, byte[] fft,
			int samplingRate) {
		if (useFftData) {
			currentBar = 0;
			// Higher bars combine several FFT bins into one
			for (barIndex = 2; barIndex < fft.length && currentBar < barCount; barIndex++) {
				if (currentBar > barCount / 1.5) {
					magnitudeA = Math.hypot(fft[barIndex],
							fft[barIndex + 1]);
					magnitudeB = Math.hypot(fft[barIndex + 2],
							fft[barIndex + 3]);
					magnitudeC = Math.hypot(fft[barIndex + 4],
							fft[barIndex + 5]);
					// Each group becomes the square root of the sum of the squares of its bytes,
					// truncated to a byte.
					magnitudeD = Math.hypot(magnitudeA, magnitudeB);
					magnitude = (byte) Math.hypot(magnitudeD, magnitudeC);
					barIndex += 5;
				} else if (currentBar > barCount / 2) {
					magnitudeA = Math.hypot(fft[barIndex],
							fft[barIndex + 1]);
					magnitudeB = Math.hypot(fft[barIndex + 2],
							fft[barIndex + 3]);
					magnitudeD = Math.hypot(magnitudeA, magnitudeB);
					magnitude = (byte) Math.hypot(magnitudeD, fft[barIndex + 4]);
					barIndex += 4;
				} else {
					magnitude = fft[barIndex];
				}
				updateBar(magnitude, currentBar);
				currentBar++;
			}
		} else {
			// Here each of the first barCount bytes drives one bar directly.
			for (barIndex = 0; barIndex < barCount; barIndex++)
				updateBar(fft[barIndex], barIndex);
		}

		// The sum skips bar 0. A silent capture redraws once and leaves the counter at -1, so
		// further silence causes no redraws.
		for (int i = 0; i < barLevels.length - 1; i++) {
			invalidateCounter += barLevels[i + 1];
		}
		if (invalidateCounter > 0 && useFftData) {
			postInvalidate();
			invalidateCounter = 0;
		} else if (invalidateCounter == 0) {
			postInvalidate();
			invalidateCounter = -1;
		}
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = getWidth();
		int height = getHeight();
		// The bar gradient runs from the vertical center to the top edge. The glow runs from the
		// center down to 55 dp above the bottom, fading to transparent.
		LinearGradient shader = new LinearGradient(0, height / 2, 0, 0,
				new int[] { -7522561, -13246209 }, null, Shader.TileMode.CLAMP);
		LinearGradient glowShader = new LinearGradient(0, height / 2, 0,
				height - AudioWizardUtil.dpToPx(55, getResources()),
				new int[] { 2106406655, Color.TRANSPARENT }, new float[] { 0.15f,
						1.0f }, Shader.TileMode.CLAMP);

		mPaint.setShader(shader);
		glowPaint.setShader(glowShader);
		// Stroke width is the space left after barCount slots of barWidth, spread over barCount -
		// 1 gaps. Example: width 400 with 20 bars of 8 px gives (400 - 160) / 19 ≈ 12.6.
		barThickness = (float) (width - barCount * barWidth) / (barCount - 1)
				* 1.0F;
		mPaint.setStrokeWidth(barThickness);
		glowPaint.setStrokeWidth(barThickness);
		barGap = barWidth;
		// Level 111 reaches half the view height. With height 444, each level is 2 px.
		heightScale = (float) (height / 2) / (maxBarHeight + 1);
	}

	@Override
	public final void onWaveFormDataCapture(Visualizer visualizer,
			byte[] waveform, int samplingRate) {
	}

	/**
	 * Calls initVisualizer first, so after a release the field is filled again before the switch.
	 */
	public final void setVisualizerEnabled(boolean enabled) {
		initVisualizer();
		try {
			if (visualizer != null && visualizer.getEnabled() != enabled) {
				visualizer.setEnabled(enabled);
				if (!enabled) {
					Thread.sleep(100L);
					VisualizerHolder.releaseSharedVisualizer();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The field is cleared whenever enabled is false, even when nothing changed. The next call
		// then obtains the shared instance again through initVisualizer.
		if (!enabled)
			visualizer = null;
	}
}
