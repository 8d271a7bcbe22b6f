/*
 * Draws a pill-shaped bar: a full rounded track in the line colour, the same rounded shape in the
 * accent colour clipped to progress/max of the width, and the rounded percentage centred on top.
 * setMax and setProgress only store values and invalidate; the ratio and its clamping are worked
 * out in onDraw.
 */
package com.android.bt.scale.widget.roundprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.android.bt.rc.R;

/**
 * Rounded horizontal progress bar with the percentage written in its middle.
 */
public class RxTextRoundProgressBar extends View {

    /**
     * The default of 100 makes progress read directly as a percentage; a max of 0 or less draws
     * 0%.
     */
    private float max = 100f;
    private float progress;

    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Screen density converts the dp sizes used below, 12 for the text and 18 for the height.
     */
    private final float density;

    public RxTextRoundProgressBar(Context context) {
        this(context, null);
    }

    public RxTextRoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RxTextRoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        backPaint.setColor(context.getResources().getColor(R.color.line_color));
        progressPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        textPaint.setColor(context.getResources().getColor(R.color.text));
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    /**
     * Clamped to 0..max when drawn.
     */
    public void setProgress(float progress) {
        // Negative values become 0 here; values above max are kept and only limited when drawn.
        this.progress = Math.max(0, progress);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the layout; height defaults to 18dp plus vertical padding unless the
        // parent fixes it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (18 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Half the height gives fully rounded ends.
        float radius = rect.height() / 2;
        canvas.drawRoundRect(rect, radius, radius, backPaint);
        // Example: progress 150 with max 100 gives ratio 1, a full bar and 100%; progress 33.4
        // gives 0.334, shown as 33%.
        float ratio = max > 0 ? Math.min(progress, max) / max : 0;
        if (ratio > 0) {
            canvas.save();
            // Clipping the full rounded shape keeps the fill's left end rounded like the track and
            // cuts its right edge straight at the ratio.
            canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * ratio, rect.bottom);
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
            canvas.restore();
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Subtracting half of ascent plus descent puts the text's vertical middle on the bar's
        // centre line.
        canvas.drawText(Math.round(ratio * 100) + "%", rect.centerX(),
                rect.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
