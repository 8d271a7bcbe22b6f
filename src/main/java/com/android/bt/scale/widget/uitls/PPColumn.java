/*
 * Draws one bar from the left padding and, 4dp after its end, the value as a yuan amount. The
 * bar's longest length is the width left after padding, gap and label, so at full scale the label
 * ends at the right padding. setData stores the two numbers and invalidates; onDraw does all the
 * scaling.
 */
package com.android.bt.scale.widget.uitls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;

/**
 * One horizontal column of a column chart: its length is value / max of the width, and the amount
 * (value in cents, shown in yuan) is written after it.
 */
public class PPColumn extends View {

    /**
     * Compared only as a ratio with max; also read as cents for the label.
     */
    private long value;
    private long max;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public PPColumn(Context context) {
        this(context, null);
    }

    public PPColumn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PPColumn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        textPaint.setColor(context.getResources().getColor(R.color.text));
        textPaint.setTextSize(12 * density);
    }

    /**
     * A max of 0 or less draws no column.
     */
    public void setData(long value, long max) {
        this.value = value;
        this.max = max;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (20 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cents are divided by 100 to two places before formatting, so 12345 becomes 123.45.
        String text = "¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(value, 100.0, 2), "#.##");
        float textWidth = textPaint.measureText(text);
        float gap = 4 * density;
        float left = getPaddingLeft();
        // The label and gap are taken out first so the text still fits after a full-length bar.
        float room = getWidth() - getPaddingRight() - left - textWidth - gap;
        // The fraction is clamped to 0..1: value 500 of max 2000 with 200px of room gives 50px; a
        // negative value draws no bar and one above max a full bar.
        float length = max > 0 ? room * Math.min(1f, Math.max(0f, value / (float) max)) : 0;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, top, left + length, bottom, barPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The font metrics centre the text vertically on the bar's span.
        canvas.drawText(text, left + length + gap, (top + bottom) / 2 - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
