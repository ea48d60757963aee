/*
 * Draws three fading rings behind the layout's children while a repeating 2-second animator moves
 * a shared progress value from 0 to 1. startRipple creates the animator once, and each of its
 * updates stores progress and redraws. stopRipple cancels and drops the animator, and since onDraw
 * draws rings only while an animator exists, the rings disappear on the next draw.
 */
package com.calnelin.peipei.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Rings that spread out from the middle of this layout and fade, behind its content, while the
 * ripple runs.
 */
public class RippleBackground extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF6F8E);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        // A layout skips onDraw by default; this turns drawing on so that the rings appear.
        setWillNotDraw(false);
    }

    public void startRipple() {
        // A second call while the ripple is running returns early, so only one animator ever
        // drives progress.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Children are drawn after onDraw, so the rings always sit behind the layout's content.
        if (animator != null) {
            float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
            for (int ring = 0; ring < 3; ring++) {
                // The rings are a third of a cycle apart: at progress 0.5 their phases are 0.5,
                // 0.833 and 0.167. Each ring's radius grows with its phase while its alpha falls,
                // from 255 at phase 0 to near 0 as the phase nears 1.
                float phase = (progress + ring / 3f) % 1f;
                paint.setAlpha((int) (255 * (1 - phase)));
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * phase, paint);
            }
        }
    }
}
