/*
 * Connects the PIN entry fragment's fields to views in its inflated layout, looked up by id, and
 * routes clicks on tvNotWorking to the fragment's notWorking method through a debounced listener.
 * bind collects the four PIN boxes in the order p1, p2, p3, p4, so index 0 is p1; the fragment's
 * index-based focus and parsing code depends on that order. unbind only nulls the fields and
 * leaves the click listener on its view.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.PinView;

public class F_SetupPinEntry$$ViewBinder<T extends F_SetupPinEntry> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
    view = finder.findRequiredView(source, R.id.tvNotWorking, "field 'tvNotWorking' and method 'notWorking'");
    target.tvNotWorking = finder.castView(view, R.id.tvNotWorking, "field 'tvNotWorking'");
    // A DebouncingOnClickListener ignores further clicks arriving in quick succession, so a double
    // tap does not push the device-not-found screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.notWorking();
      }
    });
    view = finder.findRequiredView(source, R.id.rlAction, "field 'rlAction'");
    target.rlAction = finder.castView(view, R.id.rlAction, "field 'rlAction'");
    view = finder.findRequiredView(source, R.id.tvAction, "field 'tvAction'");
    target.tvAction = finder.castView(view, R.id.tvAction, "field 'tvAction'");
    // The list order fixes the indexes the fragment uses: get(0) is p1 and get(3) is p4.
    target.pinViews = finder.listOf(
        finder.<PinView>findRequiredView(source, R.id.p1, "field 'pinViews'"), 
        finder.<PinView>findRequiredView(source, R.id.p2, "field 'pinViews'"), 
        finder.<PinView>findRequiredView(source, R.id.p3, "field 'pinViews'"), 
        finder.<PinView>findRequiredView(source, R.id.p4, "field 'pinViews'"));
  }

  @Override public void unbind(T target) {
    target.tvMessage = null;
    target.tvNotWorking = null;
    target.rlAction = null;
    target.tvAction = null;
    target.pinViews = null;
  }
}
