/*
 * Picasso transformation that returns a copy of the image with rounded corners whose radius is a
 * tenth of the shorter side, for example 20px for a 300×200 image.
 */
package com.android.bt.scale.widget.uitls;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso图片变换：把图片裁成圆角
 */
public class CircleCornerForm implements Transformation {
    // 圆角半径占图片短边的比例
    private static final float RADIUS_RATIO = 0.1f;

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        float radius = Math.min(width, height) * RADIUS_RATIO;

        // ARGB_8888 keeps the cut-off corners transparent.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // With CLAMP tiling and an equal-sized target, the shader paints each source pixel at the
        // same coordinates inside the round rect.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso uses this key in its cache; it is fixed, as the radius ratio is.
        return "CircleCornerForm";
    }
}
