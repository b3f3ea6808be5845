/*
 * Connects the views of ActivityWorldTime's layout to its fields and click handlers for Butter
 * Knife. bind looks up each view by id in the given source and casts it into the matching field of
 * the target. It then attaches debounced click listeners that call onCurrentCityClick and
 * onOtherCityClicked, and unbind clears the fields again. bind must run after the layout is set,
 * because every lookup is required.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityWorldTime$$ViewBinder<T extends ActivityWorldTime> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that names the description string when the id is
    // absent, and castView reports a type mismatch with the same string, so a layout change that
    // drops or retypes one of these views breaks binding at startup.
    view = finder.findRequiredView(source, R.id.tvCurrentCity, "field 'tvCurrentCity'");
    target.tvCurrentCity = finder.castView(view, R.id.tvCurrentCity, "field 'tvCurrentCity'");
    view = finder.findRequiredView(source, R.id.tvCurrentTimeZone, "field 'tvCurrentTimeZone'");
    target.tvCurrentTimeZone = finder.castView(view, R.id.tvCurrentTimeZone, "field 'tvCurrentTimeZone'");
    view = finder.findRequiredView(source, R.id.tvCurrentClock, "field 'tvCurrentClock'");
    target.tvCurrentClock = finder.castView(view, R.id.tvCurrentClock, "field 'tvCurrentClock'");
    view = finder.findRequiredView(source, R.id.imgCurrentFlag, "field 'imgCurrentFlag'");
    target.imgCurrentFlag = finder.castView(view, R.id.imgCurrentFlag, "field 'imgCurrentFlag'");
    view = finder.findRequiredView(source, R.id.lvRecentCities, "field 'lvRecentCities'");
    target.lvRecentCities = finder.castView(view, R.id.lvRecentCities, "field 'lvRecentCities'");
    view = finder.findRequiredView(source, R.id.rlCurrentCity, "field 'rlCurrentCity' and method 'onCurrentCityClick'");
    target.rlCurrentCity = finder.castView(view, R.id.rlCurrentCity, "field 'rlCurrentCity'");
    // The debouncing listener drops a click that comes too soon after an earlier one, so a quick
    // double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCurrentCityClick();
      }
    });
    view = finder.findRequiredView(source, R.id.svBase, "field 'svBase'");
    target.svBase = finder.castView(view, R.id.svBase, "field 'svBase'");
    // tvOtherCity gets only a click handler and no field, which is why unbind has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.tvOtherCity, "method 'onOtherCityClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOtherCityClicked();
      }
    });
  }

  /**
   * Only the fields are set back to null; the click listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.tvCurrentCity = null;
    target.tvCurrentTimeZone = null;
    target.tvCurrentClock = null;
    target.imgCurrentFlag = null;
    target.lvRecentCities = null;
    target.rlCurrentCity = null;
    target.svBase = null;
  }
}
