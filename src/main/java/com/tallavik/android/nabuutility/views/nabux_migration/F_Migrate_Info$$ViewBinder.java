/*
 * Connects btnNext to F_Migrate_Info.onNext with a debouncing click listener, so a burst of taps
 * yields one call. findRequiredView fails if btnNext is missing from the layout.
 */
package com.tallavik.android.nabuutility.views.nabux_migration;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_Migrate_Info$$ViewBinder<T extends F_Migrate_Info> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.btnNext, "method 'onNext'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onNext();
            }
        });
    }

    /**
     * Empty because no views are kept as fields.
     */
    @Override public void unbind(T target) {
    }
}
