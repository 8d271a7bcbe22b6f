package com.android.bt.scale.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.bt.scale.widget.uitls.BezierCurve;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

/**
 * Transparent layer laid over a screen, in which an "add to cart" picture flies along a curve from
 * the tapped good to the cart icon. Touches pass through it.
 */
public class BezierAnim extends FrameLayout {

    public BezierAnim(Context context) {
        this(context, null);
    }

    public BezierAnim(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezierAnim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates moveLayout into this layer over startView and moves it to the middle of cartView
     * along a curve that rises above both, over duration ms, then removes it. When imageUrl is
     * given, the first ImageView of the layout shows that good's picture.
     */
    public void startCartAnim(View startView, ImageView cartView, int moveLayout, String imageUrl, int duration) {
        final View moveView = LayoutInflater.from(getContext()).inflate(moveLayout, this, false);
        if (imageUrl != null) {
            ImageView image = findImageView(moveView);
            if (image != null) {
                PicassoImageViewUtil.showGoodImage(getContext(), imageUrl, image);
            }
        }
        addView(moveView);

        int[] layer = new int[2];
        int[] start = new int[2];
        int[] end = new int[2];
        getLocationInWindow(layer);
        startView.getLocationInWindow(start);
        cartView.getLocationInWindow(end);

        // Positions of the moving view's centre, relative to this layer.
        final PointF from = new PointF(start[0] - layer[0] + startView.getWidth() / 2f,
                start[1] - layer[1] + startView.getHeight() / 2f);
        final PointF to = new PointF(end[0] - layer[0] + cartView.getWidth() / 2f,
                end[1] - layer[1] + cartView.getHeight() / 2f);
        final PointF control = new PointF((from.x + to.x) / 2,
                Math.min(from.y, to.y) - Math.abs(to.x - from.x) / 3);

        moveView.setVisibility(INVISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                PointF point = BezierCurve.bezier(t, from, control, to);
                moveView.setX(point.x - moveView.getWidth() / 2f);
                moveView.setY(point.y - moveView.getHeight() / 2f);
                // Shrinks a little as it nears the cart.
                float scale = 1f - 0.5f * t;
                moveView.setScaleX(scale);
                moveView.setScaleY(scale);
                moveView.setVisibility(VISIBLE);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(moveView);
            }
        });
        animator.start();
    }

    private ImageView findImageView(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImageView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
