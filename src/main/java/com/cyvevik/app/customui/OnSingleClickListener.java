package com.cyvevik.app.customui;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a tap coming too soon after the one before, so a double tap runs
 * onSingleClick once.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 600;    // ms

    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onSingleClick(v);
    }
}
