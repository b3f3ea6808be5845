/*
 * Connects the two clickable rows of the watch help screen to their handlers on ActivityWatchHelp.
 * bind looks up each required view by id and gives it a debouncing click listener that calls the
 * target method. unbind has nothing to clear because no view is stored on the target.
 */
package com.tallavik.android.nabuutility.views.main;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityWatchHelp$$ViewBinder<T extends com.tallavik.android.nabuutility.views.main.ActivityWatchHelp> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names the handler in the error raised when the layout has no view
        // with this id.
        view = finder.findRequiredView(source, R.id.llFaq, "method 'onFAQClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFAQClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.llWatch, "method 'onWatchClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onWatchClicked();
            }
        });
    }

    @Override
    public void unbind(T target) {

    }
}
