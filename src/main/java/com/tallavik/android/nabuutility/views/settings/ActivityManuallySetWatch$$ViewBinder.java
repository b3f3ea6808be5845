/*
 * Wires the manual watch-setting screen's layout into its activity. bind looks up each required
 * view by id in source, casts it into the matching field of target, and attaches debounced click
 * listeners that call the target's handler methods. unbind clears the view fields again. The
 * description string passed with each lookup names the field or method that needed the view, so
 * the finder's error for a missing view can say which binding failed.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

/**
 * Generic over T so the same binder also serves subclasses of ActivityManuallySetWatch.
 */
public class ActivityManuallySetWatch$$ViewBinder<T extends ActivityManuallySetWatch> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup; each find overwrites it before it is cast or given
        // a listener.
        View view;
        view = finder.findRequiredView(source, R.id.tvWatchDate, "field 'tvWatchDate'");
        target.tvWatchDate = finder.castView(view, R.id.tvWatchDate, "field 'tvWatchDate'");
        view = finder.findRequiredView(source, R.id.tvWatchTime, "field 'tvWatchTime'");
        target.tvWatchTime = finder.castView(view, R.id.tvWatchTime, "field 'tvWatchTime'");
        view = finder.findRequiredView(source, R.id.tvTimeFormatStatus, "field 'tvTimeFormatStatus'");
        target.tvTimeFormatStatus = finder.castView(view, R.id.tvTimeFormatStatus, "field 'tvTimeFormatStatus'");
        view = finder.findRequiredView(source, R.id.tvWatchTimeZone, "field 'tvWatchTimeZone'");
        target.tvWatchTimeZone = finder.castView(view, R.id.tvWatchTimeZone, "field 'tvWatchTimeZone'");
        view = finder.findRequiredView(source, R.id.tvWorldTime, "field 'tvWorldTime'");
        target.tvWorldTime = finder.castView(view, R.id.tvWorldTime, "field 'tvWorldTime'");
        // btnSave is both a field and a click target, so the description names both, and the same
        // view receives the cast and the listener.
        view = finder.findRequiredView(source, R.id.btnSave, "field 'btnSave' and method 'onSaveClicked'");
        target.btnSave = finder.castView(view, R.id.btnSave, "field 'btnSave'");
        // DebouncingOnClickListener routes clicks to doClick and drops repeat clicks that arrive
        // while an earlier one is still being debounced, so a double tap on Save sends once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSaveClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.pgBar, "field 'pgBar'");
        target.pgBar = finder.castView(view, R.id.pgBar, "field 'pgBar'");
        // The five row layouts from here on are click targets only, so no field is assigned, just
        // a listener.
        view = finder.findRequiredView(source, R.id.rlSetWatchTime, "method 'onWatchTimeClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onWatchTimeClick();
            }
        });
        view = finder.findRequiredView(source, R.id.rlSetWatchDate, "method 'onWatchDateClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onWatchDateClick();
            }
        });
        view = finder.findRequiredView(source, R.id.rlTimeFormat, "method 'onTimeFormatClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTimeFormatClick();
            }
        });
        view = finder.findRequiredView(source, R.id.rlSetWorldTime, "method 'onWorldTimeClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onWorldTimeClick();
            }
        });
        view = finder.findRequiredView(source, R.id.rlSetWatchTimeZone, "method 'onWatchTimeZoneClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onWatchTimeZoneClick();
            }
        });
    }

    /**
     * Only the seven view fields are nulled; the click listeners set in bind stay attached to
     * their views.
     */
    @Override
    public void unbind(T target) {
        target.tvWatchDate = null;
        target.tvWatchTime = null;
        target.tvTimeFormatStatus = null;
        target.tvWatchTimeZone = null;
        target.tvWorldTime = null;
        target.btnSave = null;
        target.pgBar = null;
    }
}
