/*
 * Stand-in for the MPAndroidChart library (its 3.0.1 API, repackaged), which no package registry
 * serves. It carries only the members this app calls, written from those callers.
 */
package com.github.mikephil.chart_3_0_1v.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.chart_3_0_1v.components.Description;
import com.github.mikephil.chart_3_0_1v.components.Legend;
import com.github.mikephil.chart_3_0_1v.data.PieData;
import com.github.mikephil.chart_3_0_1v.data.PieDataSet;
import com.github.mikephil.chart_3_0_1v.data.PieEntry;
import com.github.mikephil.charting.charts.Chart;

import java.util.List;

/**
 * Ring chart view: one slice per entry, sized by its share of the sum, starting at the right and
 * running clockwise. The centre is a hole filled with the hole colour, so a transparent hole shows
 * the background. In animateXY the slices sweep round over xMillis and grow outwards over yMillis.
 */
public class PieChart extends Chart {

    /** Hole radius as a share of the ring's outer radius. */
    private static final float HOLE_RADIUS = 0.5f;

    private PieData mData;
    private String mNoDataText = "No chart data available.";
    private Description mDescription = new Description();
    private Legend mLegend = new Legend();
    private int mHoleColor = Color.WHITE;

    private final RectF mOval = new RectF();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieDataSet set = mData == null ? null : mData.getDataSet();
        float sum = mData == null ? 0f : mData.getYValueSum();
        if (set == null || set.getEntries().isEmpty() || sum <= 0f) {
            drawNoData(canvas, mNoDataText);
            return;
        }
        List<PieEntry> entries = set.getEntries();

        float pad = 4 * mDensity;
        float legendHeight = mLegend.isEnabled() ? 12 * mDensity + pad : 0f;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * pad;
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * pad - legendHeight;
        float cx = getPaddingLeft() + pad + width / 2;
        float cy = getPaddingTop() + pad + height / 2;
        float radius = Math.min(width, height) / 2 * mPhaseY;
        if (radius <= 0) {
            return;
        }
        float ring = radius * (1 - HOLE_RADIUS);
        float mid = radius - ring / 2;
        mOval.set(cx - mid, cy - mid, cx + mid, cy + mid);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ring);
        float angle = 0f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / sum * 360f * mPhaseX;
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(mOval, angle, sweep, false, mPaint);
            angle += sweep;
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mHoleColor);
        canvas.drawCircle(cx, cy, radius * HOLE_RADIUS, mPaint);

        if (set.isDrawValuesEnabled()) {
            mTextPaint.setTextSize(12 * mDensity);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            angle = 0f;
            for (PieEntry e : entries) {
                float sweep = e.getValue() / sum * 360f * mPhaseX;
                double middle = Math.toRadians(angle + sweep / 2);
                canvas.drawText(mFormat.format(e.getValue()),
                        cx + (float) (mid * Math.cos(middle)),
                        cy + (float) (mid * Math.sin(middle)) + mTextPaint.getTextSize() / 3, mTextPaint);
                angle += sweep;
            }
        }

        if (mLegend.isEnabled()) {
            float box = 8 * mDensity;
            float x = getPaddingLeft() + pad;
            float y = getHeight() - getPaddingBottom() - pad - box;
            mTextPaint.setTextSize(10 * mDensity);
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < entries.size(); i++) {
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(x, y, x + box, y + box, mPaint);
                x += box + pad;
                String label = entries.get(i).getLabel();
                if (label != null && label.length() > 0) {
                    canvas.drawText(label, x, y + box, mTextPaint);
                    x += mTextPaint.measureText(label) + pad;
                }
            }
        }
    }
}
