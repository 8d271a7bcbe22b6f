/*
 * Evaluates a cubic or quadratic Bezier curve at parameter t and returns the point as a new
 * PointF, leaving the input points unchanged.
 */
package com.android.bt.scale.widget.uitls;

import android.graphics.PointF;

public class BezierCurve {

    public static PointF bezier(float t, PointF point0, PointF point1,
                                PointF point2, PointF point3) {
        // Cubic Bernstein weights u³, 3u²t, 3ut², t³ sum to 1, so t=0 gives point0 and t=1 gives
        // point3; t outside 0..1 extrapolates past the end points.
        float u = 1 - t;
        PointF finalPoint = new PointF();
        finalPoint.x = u * u * u * point0.x + 3 * u * u * t * point1.x + 3
                * u * t * t * point2.x + t * t * t * point3.x;
        finalPoint.y = u * u * u * point0.y + 3 * u * u * t * point1.y + 3
                * u * t * t * point2.y + t * t * t * point3.y;
        return finalPoint;
    }

    public static PointF bezier(float t, PointF point0, PointF point1,
                                PointF point2) {
        // Quadratic weights u², 2ut, t²; for example, t=0.5 gives 0.25, 0.5 and 0.25, which is a
        // point pulled halfway toward the control point1.
        float u = 1 - t;
        PointF finalPoint = new PointF();
        finalPoint.x = u * u * point0.x + 2 * u
                * t * point1.x + t * t * point2.x;
        finalPoint.y = u * u * point0.y + 2 * u * t * point1.y + t * t * point2.y;
        return finalPoint;
    }

}
