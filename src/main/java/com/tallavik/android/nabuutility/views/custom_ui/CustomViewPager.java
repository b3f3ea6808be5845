package com.tallavik.android.nabuutility.views.custom_ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that leaves a gesture to the page when it starts on a shown child with the id given to
 * {@link #setChildId(int)} (a chart), so drags on that child do not turn the page.
 */
public class CustomViewPager extends ViewPager {

    private int childId = View.NO_ID;
    private boolean touchOnChild;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOnChild = childId != View.NO_ID && hitsChild(this, ev.getRawX(), ev.getRawY());
        }
        if (touchOnChild) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** True if a shown descendant of group with the child id lies under the screen point. */
    private boolean hitsChild(ViewGroup group, float rawX, float rawY) {
        int[] location = new int[2];
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child.getId() == childId) {
                child.getLocationOnScreen(location);
                if (rawX >= location[0] && rawX < location[0] + child.getWidth()
                        && rawY >= location[1] && rawY < location[1] + child.getHeight()) {
                    return true;
                }
            }
            if (child instanceof ViewGroup && hitsChild((ViewGroup) child, rawX, rawY)) {
                return true;
            }
        }
        return false;
    }
}
