/*
 * Draws the equalizer curve from a list of CurvePoint entries, each with start, end and current
 * points. addPoint fills the list and updatePoint moves the points. onDraw paints a guide line and
 * an anchor ring for each point with a non-zero id, then joins the current points: more than four
 * points give a smoothed cubic path, fewer get straight strokes up from each start. One id can be
 * selected, which draws that anchor's ring with a stronger gradient.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class CurveView extends View {
    private final String TAG = "CurveView";
    private LinearGradient highlightGradient = null;
    private Paint highlightPaint = null;
    private Path curvePath = null;
    private Paint linePaint = null;
    private Paint paint = null;
    private ArrayList<CurvePoint> points = new ArrayList<CurvePoint>();
    private LinearGradient selectedGradient = null;
    /**
     * 0 means no selection, since points with id 0 never get rings.
     */
    private int selectedId = 0;

    public final void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public CurveView(Context context) {
        super(context);
        initPaints();
    }

    public CurveView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    public CurveView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An empty list draws nothing.
        if (points == null || points.isEmpty()) {
            Log.d(TAG, "Nothing to draw");
            return;
        }

        for (int i = 0; i < points.size(); ++i) {
            CurvePoint curvePoint = points.get(i);
            // Id 0 points only take part in the curve and get no guide line or ring.
            if (curvePoint.id != 0) {
                // The ring shader is swapped per point: the selected id gets selectedGradient, and
                // any other point reruns initPaints, which restores highlightGradient at the
                // current measured height.
                if (curvePoint.id == selectedId) {
                    highlightPaint.setShader(selectedGradient);
                } else {
                    initPaints();
                }
                canvas.drawLine(curvePoint.startPoint.x, curvePoint.startPoint.y,
                        curvePoint.endPoint.x, curvePoint.endPoint.y, linePaint);
                canvas.drawCircle(curvePoint.currentPoint.x, curvePoint.currentPoint.y,
                        getResources().getDimension(R.dimen.curveview_draggable_anchor_radius), paint);
                canvas.drawCircle(curvePoint.currentPoint.x, curvePoint.currentPoint.y,
                        getResources().getDimension(R.dimen.curveview_draggable_anchor_stroke_radius),
                        highlightPaint);
            }
        }

        // Each neighbour pair adds a cubic segment whose control points sit halfway between the
        // two x values, each at its own end's height, so tangents are flat at every anchor. For
        // points at x 100 and 200 both control points sit at x 150. Segments start and stop one
        // anchor radius from centre, meeting the ring edge.
        if (points.size() > 4) {
            CurvePoint prevPoint;
            CurvePoint currPoint;
            for (int i = 0; i < points.size() - 1; ++i) {
                prevPoint = points.get(i);
                currPoint = points.get(i + 1);
                curvePath.moveTo(prevPoint.currentPoint.x + getResources().getDimension(R.dimen.curveview_draggable_anchor_radius), prevPoint.currentPoint.y);
                curvePath.cubicTo(prevPoint.currentPoint.x + Math.abs(prevPoint.currentPoint.x - currPoint.currentPoint.x) / 2, prevPoint.currentPoint.y, currPoint.currentPoint.x - Math.abs(prevPoint.currentPoint.x - currPoint.currentPoint.x) / 2, currPoint.currentPoint.y, currPoint.currentPoint.x - getResources().getDimension(R.dimen.curveview_draggable_anchor_radius), currPoint.currentPoint.y);
            }
            canvas.drawPath(curvePath, paint);
            // The path is a field, so it is emptied after each draw to keep the next frame from
            // stacking segments.
            curvePath.reset();
        } else {
            // Draws a stroke from the start to one anchor radius below the current point, only
            // when the current point lies above the start (smaller y).
            CurvePoint tempPoint;
            for (int i = 0; i < points.size(); ++i) {
                if ((tempPoint = points.get(i)).startPoint.y > tempPoint.currentPoint.y) {
                    canvas.drawLine(tempPoint.startPoint.x, tempPoint.startPoint.y, tempPoint.currentPoint.x, tempPoint.currentPoint.y + getResources().getDimension(R.dimen.curveview_draggable_anchor_radius), paint);
                }
            }
        }
    }

    /**
     * Paints and path are created once and restyled on every call. The gradients span from
     * getMeasuredHeight() up to y 0 at call time, so when built from the constructors they span
     * zero height until onDraw rebuilds them.
     */
    private void initPaints() {

        if (paint == null) {
            paint = new Paint();
        }
        if (highlightPaint == null) {
            highlightPaint = new Paint();
        }
        if (linePaint == null) {
            linePaint = new Paint();
        }
        if (curvePath == null) {
            curvePath = new Path();
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.curveview_curve_width));
        paint.setStrokeCap(Paint.Cap.ROUND);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#1b2026"));
        linePaint.setStrokeWidth(getResources().getDimension(R.dimen.curveview_curve_width));

        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(AudioWizardUtil.dpToPx(6.0F, getResources()));
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        LinearGradient curveGradient = new LinearGradient(0, getMeasuredHeight(), 0, 0, new int[]{0xFF4C48FF,
                        0xFF51E5FF},
                null , Shader.TileMode.CLAMP);
        paint.setShader(curveGradient);

        highlightGradient = new LinearGradient(0, getMeasuredHeight(), 0, 0, new int[]{0x504C48FF,
                        0x5051E5FF}, null,
                Shader.TileMode.CLAMP );
        highlightPaint.setShader(highlightGradient);

        // Differs from highlightGradient only in the alpha byte, 0x80 against 0x50, so the
        // selected ring is drawn more opaque.
        selectedGradient = new LinearGradient(0, getMeasuredHeight(), 0, 0, new int[]{0x804C48FF,
                        0x8051E5FF}, null,
                Shader.TileMode.CLAMP );
    }

    /**
     * max and progress are ignored; every point gets 24 and 12.
     */
    public final void addPoint(int id, Point startPoint, Point endPoint, int max, int progress) {
        points.add(new CurvePoint(this, id, startPoint, endPoint, 24, 12));
    }

    public final void clearPoints() {
        if (points != null) {
            points.clear();
        }
    }

    public final void resetSelection() {
        selectedId = 0;
    }

    /**
     * Only the first point with a matching id changes. It returns false when no point has that id,
     * otherwise whatever CurvePoint.setProgress reports; the caller must invalidate to redraw.
     */
    public final boolean updatePoint(int id, int progress) {
        boolean updated = false;
        for (int i = 0; i < points.size(); ++i) {
            CurvePoint curvePoint = points.get(i);
            if (curvePoint.id == id) {
                updated = curvePoint.setProgress(progress);
                break;
            }
        }
        return updated;
    }
}
