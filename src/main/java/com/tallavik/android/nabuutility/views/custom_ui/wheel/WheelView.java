/*
 * Draws a looping column of images and turns it by touch. onTouchEvent feeds finger movement to
 * turn, which adds it to scrollOffset and moves currentItem one step each time the offset passes
 * half a row. onDraw paints five rows around the current item, shifted by that offset. On release
 * or cancel, settle drops the remaining offset so the current item sits in the middle row.
 * Listeners hear onChanged when a drag, tap or setCurrentItem moves the current item, and
 * onScrollFinished after each gesture ends.
 */
package com.tallavik.android.nabuutility.views.custom_ui.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel of images, like one reel of a slot machine. The item in the middle row is
 * the current item; dragging turns the wheel (it wraps round) and on release it settles on the
 * nearest item. A tap above or below the middle turns it one item.
 */
public class WheelView extends View {

    /**
     * The inner height is split into this many rows; the middle one holds the current item.
     */
    private static final int VISIBLE_ROWS = 3;

    private final List<WheelChangeListener> listeners = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Empty until setImageResource; touch, turning and drawing do nothing while it is empty.
     */
    private Drawable[] images = new Drawable[0];
    private int currentItem;
    /** How far, in pixels, the wheel is turned past the current item (down is positive). */
    private float scrollOffset;
    /**
     * Finger position at the previous event; each move turns the wheel by the difference.
     */
    private float lastY;
    /**
     * Where the gesture began, to tell a drag from a tap.
     */
    private float downY;
    private boolean dragged;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /** The wheel's items: one image per item, in item order. */
    public void setImageResource(int[] resIds) {
        images = new Drawable[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            images[i] = getResources().getDrawable(resIds[i]);
        }
        // Keeps currentItem a valid index: item 5 becomes 0 when only 3 images are set, and
        // listeners are not told.
        if (currentItem >= images.length) {
            currentItem = 0;
        }
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (images.length == 0 || index < 0 || index >= images.length) {
            return;
        }
        // Any partial turn is dropped, so the item lands exactly in the middle row.
        scrollOffset = 0;
        if (index != currentItem) {
            currentItem = index;
            notifyChanged();
        }
        invalidate();
    }

    public void addChangeListener(WheelChangeListener listener) {
        listeners.add(listener);
    }

    /** Makes listener the wheel's only listener. */
    public void setOnWheelChangeListener(WheelChangeListener listener) {
        // A null listener leaves the wheel with none.
        listeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void notifyChanged() {
        // Iterates over a copy, so a listener may add or remove listeners from its callback.
        for (WheelChangeListener listener : new ArrayList<>(listeners)) {
            listener.onChanged(this);
        }
    }

    private void notifyScrollFinished() {
        for (WheelChangeListener listener : new ArrayList<>(listeners)) {
            listener.onScrollFinished(this);
        }
    }

    private float itemHeight() {
        // 300 px of inner height gives 100 px rows.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) VISIBLE_ROWS;
    }

    private int wrap(int index) {
        int n = images.length;
        // Modulo that stays within 0 to n-1 for negative indexes: with 5 images, -1 wraps to 4.
        // Needs n above 0; callers check for an empty array first.
        return ((index % n) + n) % n;
    }

    /** Turns the wheel by dy pixels, moving the current item when a whole row has passed. */
    private void turn(float dy) {
        float h = itemHeight();
        // No height laid out yet or no images: nothing to turn.
        if (h <= 0 || images.length == 0) {
            return;
        }
        scrollOffset += dy;
        int before = currentItem;
        // Keeps scrollOffset within half a row either side: rows of 100, offset 40 and dy 30 give
        // 70, which becomes -30 with the previous item current. Turning down brings earlier items
        // to the middle, and the loops cover moves of several rows at once.
        while (scrollOffset > h / 2) {
            scrollOffset -= h;
            currentItem = wrap(currentItem - 1);
        }
        while (scrollOffset < -h / 2) {
            scrollOffset += h;
            currentItem = wrap(currentItem + 1);
        }
        // One onChanged per call, however many rows passed.
        if (currentItem != before) {
            notifyChanged();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || images.length == 0) {
            // Not taking the touch lets it go to other views.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                downY = lastY;
                dragged = false;
                // Keeps a parent that scrolls from taking over the vertical drag.
                disallowParentIntercept(true);
                // Claiming ACTION_DOWN is needed to receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving more than an eighth of a row from the start (12.5 px with 100 px rows)
                // makes it a drag; smaller moves still turn the wheel, but release then counts as
                // a tap.
                if (Math.abs(event.getY() - downY) > itemHeight() / 8) {
                    dragged = true;
                }
                turn(event.getY() - lastY);
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    float middleTop = getPaddingTop() + itemHeight();
                    if (event.getY() < middleTop) {
                        // A tap in the top row turns a full row down, showing the previous item;
                        // one in the bottom row shows the next; the middle row does not turn.
                        turn(itemHeight());
                    } else if (event.getY() > middleTop + itemHeight()) {
                        turn(-itemHeight());
                    }
                    performClick();
                }
                // Drops the leftover offset of at most half a row, so the wheel rests on the
                // current item.
                settle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void settle() {
        scrollOffset = 0;
        invalidate();
        // Hands touch interception back to the parent for the next gesture.
        disallowParentIntercept(false);
        notifyScrollFinished();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (images.length == 0) {
            return;
        }
        float h = itemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Centre of the middle row, moved by the partial turn.
        float middleCenterY = getPaddingTop() + h * 1.5f + scrollOffset;
        // Square image side: 60% of the smaller of row height and inner width.
        int size = Math.round(Math.min(h, getWidth() - getPaddingLeft() - getPaddingRight()) * 0.6f);

        int save = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Five rows, so rows entering above and below while part-turned are drawn; the clip cuts
        // them at the padding.
        for (int row = -2; row <= 2; row++) {
            Drawable image = images[wrap(currentItem + row)];
            float cy = middleCenterY + row * h;
            // Rows fade away from the middle.
            float distance = Math.min(1f, Math.abs(cy - (getPaddingTop() + h * 1.5f)) / (h * 1.5f));
            // Alpha 255 in the middle, falling to 77 at one and a half rows away or more; a row
            // one full row off gets 255 × (1 - 0.7 × 2/3) = 136.
            image.setAlpha(Math.round(255 * (1f - 0.7f * distance)));
            image.setBounds(Math.round(centerX - size / 2f), Math.round(cy - size / 2f),
                    Math.round(centerX + size / 2f), Math.round(cy + size / 2f));
            image.draw(canvas);
            // The same Drawable serves every row showing that item (with 2 images, rows repeat),
            // so full alpha is put back for its next use.
            image.setAlpha(255);
        }
        canvas.restoreToCount(save);

        // Separators above and below the middle row, drawn after the clip is removed and not moved
        // by scrolling.
        float top = getPaddingTop() + h;
        canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, linePaint);
        canvas.drawLine(getPaddingLeft(), top + h, getWidth() - getPaddingRight(), top + h, linePaint);
    }
}
