/*
 * Finds the search box and toolbar by id in the given source, assigns them to the activity's
 * search and toolbar fields, and clears both fields on unbind.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.quinny898.library.persistentsearch.SearchBox;
import com.tallavik.android.nabuutility.R;

public class ActivityFilterNotification$$ViewBinder<T extends ActivityFilterNotification> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted field description when the id is absent from source,
   * and castView checks the view's type against the field before the cast.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.searchbox, "field 'search'");
    target.search = (SearchBox) finder.castView(view, R.id.searchbox, "field 'search'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  /**
   * Nulling both fields drops the activity's references to the views.
   */
  @Override public void unbind(T target) {
    target.search = null;
    target.toolbar = null;
  }
}
