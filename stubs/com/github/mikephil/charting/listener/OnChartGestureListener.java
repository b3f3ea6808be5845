/*
 * Stand-in for MPAndroidChart's listener.OnChartGestureListener (the six callbacks this app's
 * charts implement). Written for this app; the library is not served by any registry.
 */
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

public interface OnChartGestureListener {

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    /** The chart was dragged sideways by dX, dY pixels (its visible bars changed). */
    void onChartTranslate(MotionEvent me, float dX, float dY);
}
