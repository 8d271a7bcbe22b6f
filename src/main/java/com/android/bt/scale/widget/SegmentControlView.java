/*
 * Draws a row of equal segments inside a rounded accent-coloured border, with the selected one
 * filled and its text in white. The segment texts are split from the layout's android:text once,
 * in the constructor; with none given, the view draws nothing and ignores touches. A finished tap
 * picks the segment under the finger, redraws and reports the new index to the listener; tapping
 * the current segment again does nothing.
 */
package com.android.bt.scale.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.bt.rc.R;

/**
 * A row of equal segments of which exactly one is selected, starting with the first. The segment
 * texts come from android:text in the layout, separated by "|" (for example "日|月|年"). Tapping
 * another segment selects it and reports its index.
 */
public class SegmentControlView extends View {

    /**
     * Its length is the segment count used by both touch and drawing.
     */
    private String[] texts = new String[0];
    private int selectedIndex;
    private OnSegmentChangedListener listener;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int color;
    private final float density;

    public SegmentControlView(Context context) {
        this(context, null);
    }

    public SegmentControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        color = context.getResources().getColor(R.color.colorAccent);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        if (text != null && text.length() > 0) {
            // split takes a regular expression, so the bar is escaped; "日|月|年" gives three
            // segments.
            texts = text.toString().split("\\|");
        }
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        linePaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSegmentChangedListener(OnSegmentChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is 32 dp plus padding unless the parent fixes it; the width follows the parent's
        // spec.
        int height = (int) (32 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (texts.length == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            // The segment is the touch position in the content area divided by one segment's
            // width: in a 300 px content area with three segments, x = 250 gives 250 / 100 = 2.5,
            // cut to index 2.
            int index = (int) ((event.getX() - getPaddingLeft()) / (width / texts.length));
            // A touch beyond the last segment gives an index out of range and is ignored.
            if (index >= 0 && index < texts.length && index != selectedIndex) {
                selectedIndex = index;
                invalidate();
                if (listener != null) {
                    listener.onSegmentChanged(index);
                }
            }
        }
        // Returning true keeps the view receiving the gesture, so the ACTION_UP arrives.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (texts.length == 0) {
            return;
        }
        // The border rectangle is inset by half of the 1 dp line width so the stroke stays inside
        // the padding.
        float half = density / 2;
        rect.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        float radius = 4 * density;
        float segment = rect.width() / texts.length;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Centres the text vertically: ascent is negative, so this puts the middle of the glyphs
        // on the rectangle's centre line.
        float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2;
        for (int i = 0; i < texts.length; i++) {
            float left = rect.left + i * segment;
            if (i == selectedIndex) {
                canvas.save();
                // The whole rounded rectangle is filled but clipped to the selected segment, so
                // only the end segments show the rounded outer corners.
                canvas.clipRect(left, rect.top, left + segment, rect.bottom);
                canvas.drawRoundRect(rect, radius, radius, fillPaint);
                canvas.restore();
                textPaint.setColor(Color.WHITE);
            } else {
                textPaint.setColor(color);
            }
            if (i > 0) {
                // A divider is drawn at the left edge of every segment after the first.
                canvas.drawLine(left, rect.top, left, rect.bottom, linePaint);
            }
            canvas.drawText(texts[i], left + segment / 2, baseline, textPaint);
        }
        // Drawn last so the border lies over the selected fill.
        canvas.drawRoundRect(rect, radius, radius, linePaint);
    }

    public interface OnSegmentChangedListener {
        void onSegmentChanged(int newSelectedIndex);
    }
}
