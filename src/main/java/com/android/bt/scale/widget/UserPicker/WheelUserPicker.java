/*
 * Draws a scrolling column of text items and tracks how far it has scrolled in scrollOffset, where
 * item i sits in the middle row at i times the row height. A drag moves the offset directly, a
 * release starts a Scroller fling that is made to end on a row, and a short tap scrolls the tapped
 * row into the middle. computeScroll copies the Scroller into the offset each frame; settle,
 * reached from it or from a direct setCurrentPosition, snaps the offset to a row, stores the
 * position and tells the listener when it changed. setDataList moves the position without telling
 * the listener.
 */
package com.android.bt.scale.widget.UserPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items. The item in the middle row is the selected one; it is drawn over a
 * curtain band in its own colour, with the indicator text (a unit such as "kg") beside it. A drag
 * or fling always comes to rest on an item, and the listener is then told which one.
 */
public class WheelUserPicker extends View {

    /** Rows shown at once; the middle one is selected. */
    private static final int VISIBLE_ITEMS = 5;

    /**
     * Never null, since setDataList turns null into an empty list. With no items the wheel draws
     * only the curtain and ignores touches.
     */
    private List<String> dataList = new ArrayList<>();
    /**
     * When null, items are shown as they are.
     */
    private NumberFormat dataFormat;
    private String itemMaximumWidthText;
    private String indicatorText;
    private OnWheelChangeListener onWheelChangeListener;

    private int textColor = Color.GRAY;
    private int selectedItemTextColor = Color.BLACK;
    private int indicatorTextColor = Color.BLACK;
    private int curtainColor = Color.TRANSPARENT;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curtainPaint = new Paint();
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Row height, 40 dp; at rest the offset is a multiple of it.
     */
    private final int itemHeight;
    /**
     * Vertical movement of up to 4 dp still counts as a tap.
     */
    private final int touchSlop;

    /** Distance scrolled from the first item, in px. Item i is selected at i * itemHeight. */
    private int scrollOffset;
    private int currentPosition;
    private float lastTouchY;
    private float downY;
    /**
     * Set once the finger moves past touchSlop; decides between tap and fling on release.
     */
    private boolean isDragging;

    public WheelUserPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelUserPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (40 * density);
        touchSlop = (int) (4 * density);
        scroller = new Scroller(context);
    }

    /**
     * The text whose width sets how wide the item column is.
     */
    public void setItemMaximumWidthText(String text) {
        itemMaximumWidthText = text;
        // The column width can come from this text, so the view is measured again.
        requestLayout();
    }

    /**
     * Items that read as numbers are shown through this format (for example two digits: "05").
     */
    public void setDataFormat(NumberFormat format) {
        dataFormat = format;
        invalidate();
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        onWheelChangeListener = listener;
    }

    /**
     * Replaces the items. The selected position is kept when the new list is long enough, else the
     * last item is selected.
     */
    public void setDataList(List<String> list) {
        dataList = list == null ? new ArrayList<String>() : list;
        // Stops any running fling so it cannot carry the old offset over the new items.
        scroller.forceFinished(true);
        // Position 30 with a new list of 29 items becomes 28, the last one; an empty list gives 0.
        int position = Math.min(currentPosition, Math.max(0, dataList.size() - 1));
        currentPosition = position;
        scrollOffset = position * itemHeight;
        requestLayout();
        invalidate();
    }

    public void setIndicatorText(String text) {
        indicatorText = text;
        requestLayout();
        invalidate();
    }

    public void setCurrentPosition(int position) {
        setCurrentPosition(position, false);
    }

    /**
     * Selects the item at position, scrolling to it when smoothScroll is true. The listener is told
     * once the wheel rests there.
     */
    public void setCurrentPosition(int position, boolean smoothScroll) {
        if (dataList.isEmpty()) {
            return;
        }
        // Out-of-range positions are pulled to the nearest end.
        position = Math.max(0, Math.min(position, dataList.size() - 1));
        scroller.forceFinished(true);
        if (smoothScroll) {
            // Scrolls from the current offset by the distance to the target row; computeScroll
            // settles and reports when the Scroller finishes.
            scroller.startScroll(0, scrollOffset, 0, position * itemHeight - scrollOffset);
        } else {
            scrollOffset = position * itemHeight;
            // Without animation the offset jumps to the row and settle reports at once if the
            // position changed.
            settle();
        }
        invalidate();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    public void setIndicatorTextColor(int color) {
        indicatorTextColor = color;
        invalidate();
    }

    /**
     * Colour of the band behind the selected row.
     */
    public void setCurtainColor(int color) {
        curtainColor = color;
        invalidate();
    }

    private String formatItem(String item) {
        if (dataFormat != null) {
            try {
                // Items are read as numbers in the default locale and shown through dataFormat;
                // with a two-digit minimum, "5" shows as "05".
                return dataFormat.format(NumberFormat.getNumberInstance().parse(item));
            } catch (ParseException e) {
                // Not a number: shown as it is.
            }
        }
        return item;
    }

    private float indicatorWidth() {
        if (indicatorText == null || indicatorText.length() == 0) {
            return 0;
        }
        // Room for the indicator: roughly its width at the 0.8 size it is drawn at, plus half the
        // text size.
        return textPaint.measureText(indicatorText) * 0.8f + textPaint.getTextSize() / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float itemWidth;
        // Without a width text, the widest formatted item sets the column width.
        if (itemMaximumWidthText != null) {
            itemWidth = textPaint.measureText(itemMaximumWidthText);
        } else {
            itemWidth = 0;
            for (String item : dataList) {
                itemWidth = Math.max(itemWidth, textPaint.measureText(formatItem(item)));
            }
        }
        // The indicator's room is counted on both sides so the items stay centred while the unit
        // sits to their right.
        int width = (int) (itemWidth + 2 * indicatorWidth()) + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dataList.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastTouchY = event.getY();
                downY = event.getY();
                isDragging = false;
                // Keeps a scrolling parent from taking the vertical drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > touchSlop) {
                    isDragging = true;
                }
                // Moving the finger up makes the offset grow, showing later items; the offset is
                // then held between the first and the last row.
                scrollOffset += (int) (lastTouchY - event.getY());
                scrollOffset = Math.max(0, Math.min(scrollOffset, (dataList.size() - 1) * itemHeight));
                lastTouchY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isDragging && event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap on a row above or below the middle scrolls that row in.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    setCurrentPosition(currentPosition + rows, true);
                } else {
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocity = (int) velocityTracker.getYVelocity();
                    // The velocity is negated because a finger moving up, with negative velocity,
                    // should raise the offset.
                    scroller.fling(0, scrollOffset, 0, -velocity, 0, 0, 0, (dataList.size() - 1) * itemHeight);
                    // The fling ends on a row, not between two.
                    int end = Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight;
                    scroller.setFinalY(Math.max(0, Math.min(end, (dataList.size() - 1) * itemHeight)));
                }
                // The tracker is released after every gesture and obtained anew on the next event.
                velocityTracker.recycle();
                velocityTracker = null;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            if (scroller.isFinished()) {
                settle();
            }
            invalidate();
        }
    }

    /**
     * Rests the wheel on the nearest row and reports it when it changed.
     */
    private void settle() {
        // Offset 130 with 40 px rows gives round(3.25) = 3, and the offset snaps to 120.
        int position = Math.round(scrollOffset / (float) itemHeight);
        position = Math.max(0, Math.min(position, dataList.size() - 1));
        scrollOffset = position * itemHeight;
        if (position != currentPosition) {
            currentPosition = position;
            if (onWheelChangeListener != null) {
                onWheelChangeListener.onWheelSelected(dataList.get(position), position);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        // Equals half the width: the item column is centred, the indicator room on either side
        // cancelling out.
        float centerX = (getWidth() - 2 * indicatorWidth()) / 2f + indicatorWidth();
        // A fully transparent curtain, the default, is not drawn.
        if (Color.alpha(curtainColor) != 0) {
            curtainPaint.setColor(curtainColor);
            canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, curtainPaint);
        }
        if (dataList.isEmpty()) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textOffset = -(fm.ascent + fm.descent) / 2;
        // The row nearest the middle is drawn in the selected colour, also while scrolling.
        int nearest = Math.round(scrollOffset / (float) itemHeight);
        // Three rows on each side of the nearest one, seven in all, so rows partly scrolled in at
        // the top and bottom are drawn too.
        int half = VISIBLE_ITEMS / 2 + 1;
        float itemWidth = 0;
        for (int i = nearest - half; i <= nearest + half; i++) {
            if (i < 0 || i >= dataList.size()) {
                continue;
            }
            // Row i's centre moved up by the scroll offset; at rest the nearest row's centre is
            // the view's centre.
            float y = centerY + i * itemHeight - scrollOffset;
            String text = formatItem(dataList.get(i));
            if (i == nearest) {
                textPaint.setColor(selectedItemTextColor);
                // The selected text's width places the indicator just right of it.
                itemWidth = textPaint.measureText(text);
            } else {
                textPaint.setColor(textColor);
            }
            canvas.drawText(text, centerX, y + textOffset, textPaint);
        }
        if (indicatorText != null && indicatorText.length() > 0) {
            float size = textPaint.getTextSize();
            textPaint.setTextSize(size * 0.8f);
            textPaint.setColor(indicatorTextColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Drawn at 0.8 of the text size, a quarter of the text size right of the selected
            // item, on the middle row's baseline.
            canvas.drawText(indicatorText, centerX + itemWidth / 2 + size / 4, centerY + textOffset, textPaint);
            // Restores alignment and size, since the same paint draws the items on the next frame.
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(size);
        }
    }

    public interface OnWheelChangeListener {
        void onWheelSelected(String item, int position);
    }
}
