/*
 * Stand-in for the MPAndroidChart library, which no package registry serves. It carries only the
 * members this app calls, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Bar chart view. Draws one bar per entry in x-index slots, the x labels under them and the values
 * over them. zoom() widens the slots so only part of the bars fit; the rest are reached by
 * dragging. A tap on a bar is reported to the OnChartValueSelectedListener. In animateXY the bars
 * grow from the left over xMillis and upwards over yMillis.
 */
public class BarChart extends Chart {

    private static final int AXIS_LABEL_COUNT = 5;

    private BarData mData;
    private String mNoDataTextDescription;
    private boolean mDrawBorders;
    private String mDescription = "";
    private float mDescX;
    private float mDescY;
    private boolean mDescPositionSet;
    private int mDescColor = Color.BLACK;
    private float mDescTextSize = 9f;
    private boolean mDrawGridBackground = true;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean mDrawBarShadow;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mDoubleTapToZoom = true;
    private boolean mDrawValueAboveBar = true;

    private Legend mLegend = new Legend();
    private XAxis mXAxis = new XAxis();
    private YAxis mAxisLeft = new YAxis();
    private YAxis mAxisRight = new YAxis();
    private OnChartValueSelectedListener mListener;

    /** Horizontal zoom, 1 shows every slot. */
    private float mScaleX = 1f;
    /** How far the bars are dragged to the left, in px. */
    private float mOffsetX;
    private int mHighlightIndex = -1;

    private final RectF mContent = new RectF();
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performHighlight(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mDragEnabled) {
                    return false;
                }
                // A sideways drag keeps the touch from a scrolling parent.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setOffset(mOffsetX + distanceX);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapToZoom) {
                    zoomAround(1.4f, e.getX());
                    return true;
                }
                return false;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(detector.getScaleFactor(), detector.getFocusX());
                return true;
            }
        });
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
    }

    /**
     * Where the description's right end sits, in px. Without it the description sits in the
     * bottom right corner.
     */
    public void setDescriptionPosition(float x, float y) {
        mDescX = x;
        mDescY = y;
        mDescPositionSet = true;
    }

    public void setDescriptionColor(int color) {
        mDescColor = color;
    }

    /**
     * Size in dp.
     */
    public void setDescriptionTextSize(float size) {
        mDescTextSize = size;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /**
     * Whether a pinch zooms the chart sideways.
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /**
     * Both axes scale together when true. Only the x axis is ever scaled here, since the bars
     * always fit the height, so this is kept for the setting alone.
     */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoom = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(BarData data) {
        mData = data;
        mHighlightIndex = -1;
        setOffset(mOffsetX);
        invalidate();
    }

    /**
     * Zooms in by the given factors, on top of the zoom already set: x 2 makes every slot twice as
     * wide. The y factor is not used, as the bars always fit the height. The point (x, y) in px
     * stays where it is.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        zoomAround(scaleX, x);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        if (mScaleEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomAround(float factor, float focusX) {
        if (factor <= 0) {
            return;
        }
        float old = mScaleX;
        mScaleX = Math.max(1f, mScaleX * factor);
        float applied = mScaleX / old;
        // The point under focusX keeps its place on the screen.
        float fromLeft = focusX - mContent.left + mOffsetX;
        setOffset(fromLeft * applied - (focusX - mContent.left));
        invalidate();
    }

    private void setOffset(float offset) {
        float max = getSlotWidth() * getSlotCount() - mContent.width();
        if (offset > max) {
            offset = max;
        }
        if (offset < 0) {
            offset = 0;
        }
        mOffsetX = offset;
        invalidate();
    }

    private int getSlotCount() {
        return mData == null ? 0 : mData.getXValCount();
    }

    private float getSlotWidth() {
        int count = getSlotCount();
        return count == 0 ? 0 : mContent.width() * mScaleX / count;
    }

    private void performHighlight(float x, float y) {
        int index = -1;
        BarEntry picked = null;
        if (mContent.contains(x, y) && getSlotWidth() > 0) {
            index = (int) ((x - mContent.left + mOffsetX) / getSlotWidth());
            BarDataSet set = mData.getDataSet();
            if (set != null && set.isVisible()) {
                for (BarEntry e : set.getEntries()) {
                    if (e.getXIndex() == index) {
                        picked = e;
                        break;
                    }
                }
            }
        }
        if (picked != null) {
            mHighlightIndex = index;
            invalidate();
            if (mListener != null) {
                mListener.onValueSelected(picked, 0, new Highlight(index, 0));
            }
        } else {
            mHighlightIndex = -1;
            invalidate();
            if (mListener != null) {
                mListener.onNothingSelected();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setOffset(mOffsetX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarDataSet set = mData == null ? null : mData.getDataSet();
        if (set == null || set.getEntries().isEmpty()) {
            drawNoData(canvas, mNoDataTextDescription);
            return;
        }
        List<BarEntry> entries = set.getEntries();
        float yMin = 0f;
        float yMax = 0f;
        for (BarEntry e : entries) {
            yMin = Math.min(yMin, e.getVal());
            yMax = Math.max(yMax, e.getVal());
        }
        if (yMax == yMin) {
            yMax = yMin + 1f;
        }

        // Room for the axis labels, the values over the bars and the legend.
        float pad = 4 * mDensity;
        float left = getPaddingLeft() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        float top = getPaddingTop() + pad;
        float bottom = getHeight() - getPaddingBottom() - pad;
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            mTextPaint.setTextSize(mAxisLeft.getTextSize() * mDensity);
            left += mTextPaint.measureText(mFormat.format(yMax)) + pad;
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            mTextPaint.setTextSize(mAxisRight.getTextSize() * mDensity);
            right -= mTextPaint.measureText(mFormat.format(yMax)) + pad;
        }
        if (set.isDrawValuesEnabled() && mDrawValueAboveBar) {
            top += set.getValueTextSize() * mDensity + pad;
        }
        float xLabelHeight = mXAxis.getTextSize() * mDensity + mXAxis.getYOffset() * mDensity;
        if (mXAxis.isDrawLabelsEnabled()) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += xLabelHeight;
            } else {
                bottom -= xLabelHeight;
            }
        }
        if (mLegend.isEnabled()) {
            bottom -= 12 * mDensity + pad;
        }
        mContent.set(left, top, right, bottom);
        if (mOffsetX > 0) {
            float max = getSlotWidth() * getSlotCount() - mContent.width();
            if (mOffsetX > max) {
                mOffsetX = Math.max(0, max);
            }
        }

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mGridBackgroundColor);
            canvas.drawRect(mContent, mPaint);
        }
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity);
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(mContent, mPaint);
        }

        float range = yMax - yMin;
        float zeroY = mContent.bottom - (0 - yMin) / range * mContent.height();
        drawYAxis(canvas, mAxisLeft, yMin, yMax, true);
        drawYAxis(canvas, mAxisRight, yMin, yMax, false);

        float slot = getSlotWidth();
        int slotCount = getSlotCount();
        float space = slot * set.getBarSpacePercent() / 100f;

        canvas.save();
        canvas.clipRect(mContent.left, 0, mContent.right, getHeight());

        if (mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity / 2);
            mPaint.setColor(Color.rgb(200, 200, 200));
            for (int i = 0; i <= slotCount; i++) {
                float x = mContent.left + i * slot - mOffsetX;
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
        }

        if (set.isVisible()) {
            int shown = (int) Math.ceil(slotCount * mPhaseX);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (BarEntry e : entries) {
                if (e.getXIndex() >= shown) {
                    continue;
                }
                float barLeft = mContent.left + e.getXIndex() * slot - mOffsetX + space / 2;
                float barRight = barLeft + slot - space;
                if (barRight < mContent.left || barLeft > mContent.right) {
                    continue;
                }
                if (mDrawBarShadow) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(barLeft, mContent.top, barRight, mContent.bottom, mPaint);
                }
                float valueY = mContent.bottom - (e.getVal() * mPhaseY - yMin) / range * mContent.height();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(e.getXIndex() == mHighlightIndex ? set.getHighLightColor() : set.getColor());
                canvas.drawRect(barLeft, Math.min(valueY, zeroY), barRight, Math.max(valueY, zeroY), mPaint);

                if (set.isDrawValuesEnabled()) {
                    mTextPaint.setTextSize(set.getValueTextSize() * mDensity);
                    mTextPaint.setColor(set.getValueTextColor());
                    String text = mFormat.format(e.getVal());
                    float textY;
                    if (mDrawValueAboveBar) {
                        textY = Math.min(valueY, zeroY) - pad;
                    } else {
                        textY = Math.min(valueY, zeroY) + mTextPaint.getTextSize() + pad;
                    }
                    canvas.drawText(text, (barLeft + barRight) / 2, textY, mTextPaint);
                }
            }
        }

        if (mXAxis.isDrawLabelsEnabled()) {
            mTextPaint.setTextSize(mXAxis.getTextSize() * mDensity);
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            List<String> labels = mData.getXVals();
            float labelY;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                labelY = mContent.top - mXAxis.getYOffset() * mDensity;
            } else {
                labelY = mContent.bottom + mXAxis.getYOffset() * mDensity + mTextPaint.getTextSize() * 0.8f;
            }
            for (int i = 0; i < labels.size(); i += mXAxis.getLabelsToSkip() + 1) {
                float x = mContent.left + i * slot + slot / 2 - mOffsetX;
                canvas.drawText(labels.get(i), x, labelY, mTextPaint);
            }
        }
        canvas.restore();

        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity);
            mPaint.setColor(Color.GRAY);
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? mContent.top : mContent.bottom;
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }

        if (mLegend.isEnabled()) {
            float box = 8 * mDensity;
            float y = getHeight() - getPaddingBottom() - pad - box;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor());
            canvas.drawRect(mContent.left, y, mContent.left + box, y + box, mPaint);
            if (set.getLabel() != null) {
                mTextPaint.setTextSize(10 * mDensity);
                mTextPaint.setColor(Color.BLACK);
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel(), mContent.left + box + pad, y + box, mTextPaint);
            }
        }

        if (mDescription.length() > 0) {
            mTextPaint.setTextSize(mDescTextSize * mDensity);
            mTextPaint.setColor(mDescColor);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            if (mDescPositionSet) {
                canvas.drawText(mDescription, mDescX, mDescY, mTextPaint);
            } else {
                canvas.drawText(mDescription, getWidth() - getPaddingRight() - pad,
                        getHeight() - getPaddingBottom() - pad, mTextPaint);
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float yMin, float yMax, boolean isLeft) {
        if (!axis.isEnabled()) {
            return;
        }
        float x = isLeft ? mContent.left : mContent.right;
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity);
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        }
        if (axis.isDrawLabelsEnabled()) {
            mTextPaint.setTextSize(axis.getTextSize() * mDensity);
            mTextPaint.setColor(axis.getTextColor());
            mTextPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float gap = 4 * mDensity;
            for (int i = 0; i < AXIS_LABEL_COUNT; i++) {
                float value = yMin + (yMax - yMin) * i / (AXIS_LABEL_COUNT - 1);
                float y = mContent.bottom - mContent.height() * i / (AXIS_LABEL_COUNT - 1);
                canvas.drawText(mFormat.format(value), isLeft ? x - gap : x + gap,
                        y + mTextPaint.getTextSize() / 3, mTextPaint);
            }
        }
    }
}
