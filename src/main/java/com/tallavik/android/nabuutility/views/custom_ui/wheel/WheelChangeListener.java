package com.tallavik.android.nabuutility.views.custom_ui.wheel;

/**
 * Told when a {@link WheelView}'s current item changes and when a scroll of the wheel ends.
 */
public interface WheelChangeListener {

    /** The current item changed (also while the wheel is still being dragged). */
    void onChanged(WheelView wheel);

    /** A scroll ended; the wheel rests on its current item. */
    default void onScrollFinished(WheelView wheel) {
    }
}
