/*
 * Binds the landscape day activity's viewPager field to the R.id.viewpager view through the
 * ButterKnife finder, using a required lookup so that a layout without that id fails at bind time,
 * and clears the field again on unbind.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.CustomViewPager;

public class ActivityFitnessDay_Land$$ViewBinder<T extends ActivityFitnessDay_Land> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.viewpager, "field 'viewPager'");
  }

  @Override
  public void unbind(T target) {
    target.viewPager = null;
  }
}
