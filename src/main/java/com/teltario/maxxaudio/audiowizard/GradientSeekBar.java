/*
 * Draws a SeekBar as a flat track, a gradient progress line and a round thumb with a glow, and
 * keeps an optional TextView label showing the bar's value. Each constructor registers a
 * LayoutListener on the root view's tree observer. setupTrack fills in the track end points that
 * onDraw reads; until it runs, those points stay at zero. Touch events set the selected flag,
 * which switches the glow shader and the label style, and setEnabled hides the progress line and
 * thumb but leaves the track.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class GradientSeekBar extends SeekBar {
  private LinearGradient glowShader, selectedShader;
  private Paint paint, glowPaint, trackPaint;
  private TextView valueLabel;
  Typeface normalTypeface, lightTypeface;
  private boolean selected;
  private boolean mIsEnabled;
  /**
   * x and y of the left end of the track, built by setupTrack from getX and getY plus padding.
   */
  float[] trackStart = {0, 0};
  private float[] progressEnd = {0, 0};
  float[] trackEnd = {0, 0};
  /**
   * Recomputed on each draw; only x depends on progress.
   */
  private float[] thumbPosition = new float[] {0, 0};

  public GradientSeekBar(Context context) {
    super(context);

    trackPaint = null;
    selected = false;
    mIsEnabled = true;

    // All three constructors repeat this setup, so any new constructor needs the same listener
    // registration or the track points stay at zero.
    addLayoutListener(this.getRootView());
  }

  public GradientSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    trackPaint = null;
    selected = false;
    mIsEnabled = true;

    addLayoutListener(this.getRootView());
  }

  public GradientSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    trackPaint = null;
    selected = false;
    mIsEnabled = true;

    addLayoutListener(this.getRootView());
  }

  private void addLayoutListener(View rootView) {
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
  }

  /**
   * computes the track end points from the laid-out bounds and loads the label typefaces.
   */
  static void setupTrack(GradientSeekBar bar) {
    // Heights use integer division, so a height of 41 puts y at getY() + 20. With x=10, width=300
    // and padding 20 on each side, start x is 30 and end x is 290, where the thumb stops at max.
    bar.trackStart[0] = bar.getX() + bar.getPaddingLeft();
    bar.trackStart[1] = bar.getY() + bar.getHeight() / 2;
    bar.trackEnd[0] = bar.getX() + bar.getWidth() - bar.getPaddingRight();
    bar.trackEnd[1] = bar.getY() + bar.getHeight() / 2;
    // Until this runs, both typeface fields are null.
    bar.normalTypeface = Typeface.create("sans-serif-regular", Typeface.NORMAL);
    bar.lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
  }

  /**
   * updates the label bubble below the seekbar.
   */
  private void updateLabel() {
    if (valueLabel != null) {
      // allow negative values in equalizer sliders
      String value;
      if (this.getId() == R.id.equalizer_sbHz60 || this.getId() == R.id.equalizer_sbHz230
              || this.getId() == R.id.equalizer_sbHz910 || this.getId() == R.id.equalizer_sbHz3600
              || this.getId() == R.id.equalizer_sbHz14k) {
        // The five equalizer bars display progress minus 12, so progress 0 reads -12 and progress
        // 12 reads 0.
        value = String.valueOf(this.getProgress() - 12);
      } else {
        value = String.valueOf(this.getProgress());
      }

      valueLabel.setText(value);
      // selected is set by a touch down and cleared by up or cancel.
      if (selected) {
        // Highlighted label backdrop
        valueLabel.setBackgroundResource(R.drawable.audiowizard_seek_label_bg);

        valueLabel.setTypeface(normalTypeface);
        valueLabel.setTextColor(Color.WHITE);
      } else {
        // Transparent label backdrop
        valueLabel.setBackgroundColor(Color.TRANSPARENT);
        valueLabel.setTextColor(this.getResources().getColor(R.color.aw_textdeselectedColor));
        valueLabel.setTypeface(lightTypeface);
      }
    }
  }

  /**
   * Applies normalTypeface at once; updateLabel later swaps in lightTypeface whenever the bar is
   * not selected.
   */
  public final void setValueLabel(TextView label) {
    valueLabel = label;
    valueLabel.setTypeface(normalTypeface);
  }

  /**
   * Otherwise updateLabel runs only from onTouchEvent, so callers use this after changing progress
   * in code.
   */
  public final void refreshLabel() {
    updateLabel();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected synchronized void onDraw(Canvas canvas) {
    // While not selected, the paints and shaders are rebuilt on every draw. While selected, only
    // the glow shader is swapped, and the paints from the last unselected draw are reused.
    if (!selected) {
      if (paint == null) paint = new Paint();
      if (glowPaint == null) glowPaint = new Paint();
      if (trackPaint == null) trackPaint = new Paint();

      paint.setAntiAlias(true);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(getResources().getDimension(R.dimen.aw_graph_line_width));
      paint.setStrokeCap(Paint.Cap.ROUND);

      trackPaint.setAntiAlias(true);
      trackPaint.setStyle(Paint.Style.STROKE);
      trackPaint.setColor(Color.parseColor("#373B44"));
      trackPaint.setStrokeWidth(getResources().getDimension(R.dimen.aw_graph_line_width));

      glowPaint.setAntiAlias(true);
      glowPaint.setStyle(Paint.Style.STROKE);
      glowPaint.setStrokeWidth(AudioWizardUtil.dpToPx(6.0f, getResources()));
      glowPaint.setStrokeJoin(Paint.Join.ROUND);
      glowPaint.setStrokeCap(Paint.Cap.ROUND);

      // The gradient runs from the measured width on the right to x 0 on the left.
      LinearGradient progressShader = new LinearGradient(getMeasuredWidth(),
              0, 0, 0, new int[] {0xFF4C48FF, 0xFF51E5FF}, null, Shader.TileMode.CLAMP);
      paint.setShader(progressShader);

      glowShader = new LinearGradient(getMeasuredWidth(),
              0, 0, 0, new int[] {0x504C48FF, 0x5051E5FF}, null, Shader.TileMode.CLAMP);
      glowPaint.setShader(glowShader);

      // selectedShader used for drawing the glow while selected
      selectedShader = new LinearGradient(getMeasuredWidth(),
              0, 0, 0, new int[] {0x804C48FF, 0x8051E5FF}, null, Shader.TileMode.CLAMP);
    } else {
      glowPaint.setShader(selectedShader);
    }

    if (this.getMax() > 0) {
      // Example: width 300, padding 20 on each side, progress 50 of max 100 gives 260*50/100 = 130
      // in integer arithmetic, added to trackStart x.
      thumbPosition[0] = trackStart[0] + Math.abs(((this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) * this.getProgress() / this.getMax()));
    } else {
      // With max 0 the division is skipped and thumb x is set to 0.
      thumbPosition[0] = 0;
    }

    thumbPosition[1] = this.getY() + this.getHeight() / 2;
    // The progress line stops 6 dp short of the thumb centre, and the cast truncates that end
    // point to a whole pixel.
    progressEnd[0] = (int) (thumbPosition[0] - AudioWizardUtil.dpToPx(6.0f, getResources()));
    progressEnd[1] = thumbPosition[1];

    // draw unselected portion
    canvas.drawLine(trackStart[0], trackStart[1], trackEnd[0], trackEnd[1], trackPaint);

    if (mIsEnabled) {
      // draw selected portion of progress line
      if (trackStart[0] < progressEnd[0]) {
        canvas.drawLine(trackStart[0], trackStart[1], progressEnd[0], progressEnd[1], paint);
      }
      // draw once for the progress body
      canvas.drawCircle(trackStart[0] + thumbPosition[0] - this.getPaddingLeft(), thumbPosition[1], getResources().getDimension(R.dimen.aw_thumb_width), paint);

      // ...and again for the glow
      canvas.drawCircle(trackStart[0] + thumbPosition[0] - this.getPaddingLeft(), thumbPosition[1], getResources().getDimension(R.dimen.aw_thumb_glow_width), glowPaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // We're sliding
        this.setSelected(true);
        break;

      case MotionEvent.ACTION_UP:
        // We just released the slider
        this.setSelected(false);
        break;

      case MotionEvent.ACTION_CANCEL:
        this.setSelected(false);
        break;
    }

    // Runs for every action, including moves.
    updateLabel();

    return super.onTouchEvent(ev);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // onDraw reads mIsEnabled, and invalidate makes the progress line and thumb disappear or
    // return on the next frame.
    mIsEnabled = enabled;
    this.invalidate();
  }

  @Override
  public void setSelected(boolean selected) {
    // Only this class's flag changes; View.setSelected is not called.
    this.selected = selected;
    this.invalidate();
  }
}
