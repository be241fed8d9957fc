package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A SeekBar drawn rotated so it runs bottom to top. Measure and size swap width and height, and
 * touch maps the y position to progress.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener progressListener;
    private TextView valueLabel;
    Typeface regularTypeface;
    Typeface lightTypeface;

    public VerticalSeekBar(Context context) {
        super(context, null);
        // The typefaces are filled in later by the layout listener, not during construction.
        initTypefaces(getRootView());
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.seekBarStyle);
        initTypefaces(getRootView());
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypefaces(getRootView());
    }

    private void initTypefaces(View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new TypefaceLayoutListener(this));
    }

    private void updateValueLabel() {
        if (valueLabel != null) {
            // Bars with these ids show values centred on zero
            if ((getId() == R.id.band1_sb
                    || getId() == R.id.band2_sb
                    || getId() == R.id.band3_sb
                    || getId() == R.id.band4_sb
                    || getId() == R.id.band5_sb)) {
                // These bars show progress minus 12, so progress 12 reads 0 and progress 0 reads
                // -12.
                valueLabel.setText(String.valueOf(getProgress() - 12));
            } else {
                valueLabel.setText(String.valueOf(getProgress()));
            }
        }
    }

    private void onStopTrackingTouch() {
        if (progressListener != null) {
            progressListener.onStopTrackingTouch(this);
        }
    }

    private void setProgressFromTouch(MotionEvent motionEvent) {
        int height = getHeight();
        int y = (int) motionEvent.getY();
        int max = getMax();
        // Twice this dimension is taken off the track length, so maximum is reached before the top
        // edge. For example, height 300, padding 10 each side and y 150 give offset 140 and track
        // 280. With a dimension of 10, progress is 140/260 of max.
        float dimension = getResources().getDimension(2131165231) * 2.0f;
        float offset = height - getPaddingBottom() - y;
        float trackLength = (height - getPaddingBottom()) - getPaddingTop();
        float value = ((offset / (trackLength - dimension)) * ((float) max));
        // Clamps to 0..max so touches beyond either end stay in range.
        if (value <= 0.0f) {
            setProgress(0);
        } else if (value >= ((float) getMax())) {
            setProgress(getMax());
        } else {
            setProgress((int) value);
        }
        updateValueLabel();
    }

    public final void refreshValueLabel() {
        updateValueLabel();
    }

    /**
     * If this is called before the first layout, the regular typeface is still null.
     */
    public final void setValueLabel(TextView textView) {
        valueLabel = textView;
        valueLabel.setTypeface(regularTypeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the horizontal bar rotated into a vertical one
        canvas.rotate(-90.0f);
        // After the -90 degree rotation, drawing lies above the view; shifting by the height
        // brings it back into bounds.
        canvas.translate(-getHeight(), 0.0f);
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int i, int i2) {
        // Width and height specs are swapped so the horizontal bar measures along the vertical
        // axis.
        super.onMeasure(i2, i);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        // Swapped so the superclass lays out its track along the view's height.
        super.onSizeChanged(i2, i, i3, i4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) {
            return false;
        }
        // Actions are MotionEvent codes: 0 down, 1 up, 2 move and 3 cancel. On down, the listener
        // hears start tracking before progress changes.
        switch (motionEvent.getAction()) {
            case 0:
                if (progressListener != null) {
                    progressListener.onStartTrackingTouch(this);
                }
                setProgressFromTouch(motionEvent);
                if (valueLabel != null) {
                    valueLabel.setSelected(true);
                    valueLabel.setTextColor(Color.rgb(255, 255, 255));
                    valueLabel.setTypeface(regularTypeface);
                    break;
                }
                break;
            case 1:
            case 3:
                onStopTrackingTouch();
                if (valueLabel != null) {
                    valueLabel.setSelected(false);
                    valueLabel.setTextColor(getResources().getColor(2131296264));
                    valueLabel.setTypeface(lightTypeface);
                    break;
                }
                break;
            case 2:
                setProgressFromTouch(motionEvent);
                break;
        }
        // While enabled, every touch is consumed, and the superclass never sees it.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // A copy is kept because touch handling above calls start and stop tracking itself.
        progressListener = onSeekBarChangeListener;
    }
}
