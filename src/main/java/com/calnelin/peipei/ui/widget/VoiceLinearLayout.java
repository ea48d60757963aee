package com.calnelin.peipei.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The hold-to-talk panel: a circle behind its content grows with the microphone's level.
 */
public class VoiceLinearLayout extends LinearLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float amplitude;

    public VoiceLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x334A90E2);
        setWillNotDraw(false);
    }

    /** The circle's radius beyond the content, in px. */
    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (amplitude > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, amplitude, paint);
        }
    }
}
