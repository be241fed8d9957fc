/*
 * Point that sits between startPoint and endPoint in proportion to progress/max. For each axis,
 * recalculate sets the coordinate to start minus |start - end| * progress / max, in integer math
 * with the multiply done first. Example: start (100, 200), end (40, 80), max 10, progress 5 gives
 * (70, 140).
 */
package com.teltario.maxxaudio.audiowizard;

import android.graphics.Point;

final class CurvePoint {
    Point currentPoint;
    final CurveView curveView;
    int id = 0;
    int max;
    int progress;
    Point endPoint;
    Point startPoint;

    public CurvePoint(CurveView curveView, int id, Point start, Point end, int max, int progress) {
        this.curveView = curveView;
        this.id = id;
        this.startPoint = new Point(start);
        this.endPoint = new Point(end);
        this.max = max;
        this.progress = progress;
        recalculate();
    }

    private void recalculate() {
        // A max of 0 is stored as 1 to avoid division by zero, and setProgress then checks against
        // 1.
        if (this.max == 0) {
            this.max = 1;
        }
        // The existing Point is updated in place, so anyone holding currentPoint sees the change.
        if (this.currentPoint != null) {
            this.currentPoint.x = this.startPoint.x - ((Math.abs(this.startPoint.x - this.endPoint.x) * this.progress) / this.max);
            this.currentPoint.y = this.startPoint.y - ((Math.abs(this.startPoint.y - this.endPoint.y) * this.progress) / this.max);
            return;
        }
        this.currentPoint = new Point(this.startPoint.x - ((Math.abs(this.startPoint.x - this.endPoint.x) * this.progress) / this.max), this.startPoint.y - ((Math.abs(this.startPoint.y - this.endPoint.y) * this.progress) / this.max));
    }

    public final boolean setProgress(int progress) {
        // Out-of-range values are rejected and nothing changes; with max 10, progress 0 to 10 is
        // accepted.
        if (progress > this.max || progress < 0) {
            return false;
        }
        this.progress = progress;
        recalculate();
        return true;
    }
}
