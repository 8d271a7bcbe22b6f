package com.android.bt.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Picture captcha: draws a random code of letters and digits with crossing lines and dots, so it
 * is read by eye. A tap draws a new code. isEqualsIgnoreCase checks what the user typed.
 */
public class VerifyCode extends View {

    private static final int CODE_LENGTH = 4;
    private static final int LINE_COUNT = 4;
    private static final int DOT_COUNT = 40;
    /** Letters and digits that cannot be mistaken for each other (no 0/O, 1/I/l). */
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String code;
    /** Per character: colour, tilt and vertical shift, fixed until the next refresh. */
    private int[] colors = new int[CODE_LENGTH];
    private float[] skews = new float[CODE_LENGTH];
    private float[] shifts = new float[CODE_LENGTH];
    /** Lines as x0, y0, x1, y1 in fractions of the view size, and dots as x, y. */
    private float[] lines = new float[LINE_COUNT * 4];
    private float[] dots = new float[DOT_COUNT * 2];
    private int[] lineColors = new int[LINE_COUNT];

    public VerifyCode(Context context) {
        this(context, null);
    }

    public VerifyCode(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        refresh();
    }

    /**
     * Draws a new random code.
     */
    public void refresh() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CHARS[random.nextInt(CHARS.length)]);
            colors[i] = randomColor();
            skews[i] = (random.nextFloat() - 0.5f) * 0.6f;
            shifts[i] = (random.nextFloat() - 0.5f) * 0.3f;
        }
        code = sb.toString();
        for (int i = 0; i < lines.length; i++) {
            lines[i] = random.nextFloat();
        }
        for (int i = 0; i < LINE_COUNT; i++) {
            lineColors[i] = randomColor();
        }
        for (int i = 0; i < dots.length; i++) {
            dots[i] = random.nextFloat();
        }
        invalidate();
    }

    /**
     * Whether input is the code shown, letter case aside.
     */
    public boolean isEqualsIgnoreCase(String input) {
        return code.equalsIgnoreCase(input);
    }

    private int randomColor() {
        return Color.rgb(random.nextInt(180), random.nextInt(180), random.nextInt(180));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (90 * density), widthMeasureSpec),
                resolveSize((int) (36 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(Color.rgb(238, 238, 238));

        paint.setTextSize(h * 0.7f);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        float cell = w / (float) CODE_LENGTH;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = h / 2f - (fm.ascent + fm.descent) / 2;
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(colors[i]);
            paint.setTextSkewX(skews[i]);
            canvas.drawText(String.valueOf(code.charAt(i)), cell * i + cell / 2, baseline + shifts[i] * h, paint);
        }
        paint.setTextSkewX(0);

        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(lineColors[i]);
            canvas.drawLine(lines[i * 4] * w, lines[i * 4 + 1] * h, lines[i * 4 + 2] * w, lines[i * 4 + 3] * h, paint);
        }
        paint.setColor(Color.GRAY);
        for (int i = 0; i < DOT_COUNT; i++) {
            canvas.drawCircle(dots[i * 2] * w, dots[i * 2 + 1] * h, paint.getStrokeWidth(), paint);
        }
    }
}
