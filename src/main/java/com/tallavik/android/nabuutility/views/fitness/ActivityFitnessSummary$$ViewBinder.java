/*
 * Looks up the required view with id listview in the bound source, casts it into the target's
 * listview field, and sets that field back to null on unbind.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class ActivityFitnessSummary$$ViewBinder<T extends ActivityFitnessSummary> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
    target.listview = finder.castView(view, R.id.listview, "field 'listview'");
  }

  @Override public void unbind(T target) {
    target.listview = null;
  }
}
