/*
 * Binds tvAction and progressBar into F_Migrate_Firmware from the inflated view, casting each to
 * its widget type. unbind nulls both, so the fragment keeps no stale views.
 */
package com.tallavik.android.nabuutility.views.nabux_migration;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class F_Migrate_Firmware$$ViewBinder<T extends F_Migrate_Firmware> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with an exception naming the field if the id is missing from the
        // layout.
        view = (View) finder.findRequiredView(source, R.id.tvAction, "field 'tvAction'");
        target.tvAction = (TextView) finder.castView(view, R.id.tvAction, "field 'tvAction'");
        view = (View) finder.findRequiredView(source, R.id.progressBar1, "field 'progressBar'");
        target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar1, "field 'progressBar'");
    }

    @Override public void unbind(T target) {
        target.tvAction = null;
        target.progressBar = null;
    }
}
