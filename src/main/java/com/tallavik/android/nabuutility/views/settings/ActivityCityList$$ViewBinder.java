/*
 * Binds the three views that the city list activity needs into its fields. bind looks up each
 * required view by resource id in the given source and casts it to the field's type. unbind clears
 * those same fields so the activity no longer holds the views.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.quinny898.library.persistentsearch.SearchBox;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.StickyHeaderListView;

public class ActivityCityList$$ViewBinder<T extends com.tallavik.android.nabuutility.views.settings.ActivityCityList> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted field description when the id is absent from source, so
   * bind has to run after the layout has been inflated.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
    target.listview = (StickyHeaderListView) finder.castView(view, R.id.listview, "field 'listview'");
    view = finder.findRequiredView(source, R.id.searchbox, "field 'search'");
    target.search = (SearchBox) finder.castView(view, R.id.searchbox, "field 'search'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  /**
   * Must stay in step with bind, so every field that bind assigns is set back to null here.
   */
  @Override public void unbind(T target) {
    target.listview = null;
    target.search = null;
    target.toolbar = null;
  }
}
