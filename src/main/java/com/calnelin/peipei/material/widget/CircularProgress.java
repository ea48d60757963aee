/*
 * A progress bar set to indeterminate when it is created, so it spins without a progress value;
 * its only constructor is the one used when it is inflated from a layout.
 */
package com.calnelin.peipei.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate, spinning progress circle.
 */
public class CircularProgress extends ProgressBar {
    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
