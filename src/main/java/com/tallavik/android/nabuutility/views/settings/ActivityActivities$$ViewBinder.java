/*
 * Connects an ActivityActivities screen to its layout. bind looks up four required views by id,
 * casts each into the matching field of the target, and attaches a click listener to the action
 * row that calls onActionClick; unbind clears those four fields. Because lookups go through
 * findRequiredView, a missing view stops binding, and the description string names the field in
 * that error.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityActivities$$ViewBinder<T extends com.tallavik.android.nabuutility.views.settings.ActivityActivities> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.lvActivities, "field 'lv'");
        target.lv = finder.castView(view, R.id.lvActivities, "field 'lv'");
        view = finder.findRequiredView(source, R.id.imgMusicControl, "field 'imgMusicControl'");
        target.imgMusicControl = finder.castView(view, R.id.imgMusicControl, "field 'imgMusicControl'");
        view = finder.findRequiredView(source, R.id.tvMusicControlText, "field 'tvMusicControlText'");
        target.tvMusicControlText = finder.castView(view, R.id.tvMusicControlText, "field 'tvMusicControlText'");
        view = finder.findRequiredView(source, R.id.swClockActive, "field 'swClockActive'");
        target.swClockActive = finder.castView(view, R.id.swClockActive, "field 'swClockActive'");
        view = finder.findRequiredView(source, R.id.rlAction, "method 'onActionClick'");
        // DebouncingOnClickListener suppresses repeated clicks delivered in quick succession, so a
        // burst of taps on the action row calls onActionClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    android.view.View clicked
            ) {
                target.onActionClick();
            }
        });
    }

    /**
     * Only the four field references are cleared; the click listener stays on the action row.
     */
    @Override public void unbind(T target) {
        target.lv = null;
        target.imgMusicControl = null;
        target.tvMusicControlText = null;
        target.swClockActive = null;
    }
}
