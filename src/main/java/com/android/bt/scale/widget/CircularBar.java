/*
 * Draws a 270-degree arc in the accent colour and, while running, redraws it on every animation
 * frame turned a further 8 degrees, so it spins. startAnimation and stopAnimation only set the
 * running flag and ask for a redraw; onDraw itself keeps the frame loop going.
 */
package com.android.bt.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.android.bt.rc.R;

/**
 * Spinning arc used as a busy indicator. It turns only between startAnimation() and
 * stopAnimation().
 */
public class CircularBar extends View {

    /** Degrees turned per frame. */
    private static final int STEP = 8;
    /** Length of the drawn arc in degrees. */
    private static final int SWEEP = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Where the arc begins, in degrees, kept below 360.
     */
    private int startAngle;
    private boolean isRunning;

    public CircularBar(Context context) {
        this(context, null);
    }

    public CircularBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(context.getResources().getColor(R.color.colorAccent));
    }

    public void startAnimation() {
        isRunning = true;
        invalidate();
    }

    public void stopAnimation() {
        isRunning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc fits the largest square inside the padding, centred in it, and the stroke is a
        // tenth of that square. Each bound is inset by half the stroke because a stroke is drawn
        // centred on the oval's edge. For a 100 by 100 view without padding the stroke is 10 and
        // the oval runs from 5 to 95.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(oval, startAngle, SWEEP, false, paint);
        if (isRunning) {
            startAngle = (startAngle + STEP) % 360;
            // Schedules the next frame only while running, so after stopAnimation the loop ends at
            // the next draw.
            postInvalidateOnAnimation();
        }
    }
}
