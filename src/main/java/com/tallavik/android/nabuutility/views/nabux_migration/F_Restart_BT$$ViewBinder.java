/*
 * Wires F_Restart_BT's views to its fields: bind looks up btnNext and rlAction by id in the source
 * and stores them on the target. Clicks on btnNext go through a DebouncingOnClickListener to
 * onNextClicked. unbind nulls both fields, but the click listener stays on the view.
 */
package com.tallavik.android.nabuutility.views.nabux_migration;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_Restart_BT$$ViewBinder<T extends F_Restart_BT> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the message text names the field and
    // method in that failure.
    view = finder.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'onNextClicked'");
    target.btnNext = finder.castView(view, R.id.btnNext, "field 'btnNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.rlAction, "field 'rlAction'");
    target.rlAction = view;
  }

  @Override public void unbind(T target) {
    target.btnNext = null;
    target.rlAction = null;
  }
}
