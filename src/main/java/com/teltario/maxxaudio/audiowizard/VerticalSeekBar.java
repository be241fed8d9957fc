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
        float dimension = getResources().getDimension(R.dimen.equalizer_seekbar_padding) * 2.0f;
        float offset = height - getPaddingBottom() - y;
        float trackLength = (height - getPaddingBottom()) - getPaddingTop();
        float value = ((offset / (trackLength - dimension)) * max);
        // Clamps to 0..max so touches beyond either end stay in range.
        if (value <= 0.0f) {
            setProgress(0);
        } else if (value >= getMax()) {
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
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height specs are swapped so the horizontal bar measures along the vertical
        // axis.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped so the superclass lays out its track along the view's height.
        super.onSizeChanged(h, w, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) {
            return false;
        }
        // On down, the listener hears start tracking before progress changes.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (progressListener != null) {
                    progressListener.onStartTrackingTouch(this);
                }
                setProgressFromTouch(motionEvent);
                if (valueLabel != null) {
                    valueLabel.setSelected(true);
                    valueLabel.setTextColor(Color.WHITE);
                    valueLabel.setTypeface(regularTypeface);
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onStopTrackingTouch();
                if (valueLabel != null) {
                    valueLabel.setSelected(false);
                    valueLabel.setTextColor(getResources().getColor(R.color.aw_textdeselectedColor));
                    valueLabel.setTypeface(lightTypeface);
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(motionEvent);
                break;
        }
        // While enabled, every touch is consumed, and the superclass never sees it.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // A copy is kept because touch handling above calls start and stop tracking itself.
        progressListener = onSeekBarChangeListener;
    }
}
