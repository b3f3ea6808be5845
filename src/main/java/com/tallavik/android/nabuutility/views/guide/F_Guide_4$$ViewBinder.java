/*
 * Binds F_Guide_4's optional more-info text and animated image from the inflated layout, and
 * routes Next button clicks to next(). The button must be present. tvMoreInfo and aImg1 become
 * null when the model's layout lacks them.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;

public class F_Guide_4$$ViewBinder<T extends com.tallavik.android.nabuutility.views.guide.F_Guide_4> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.tvMoreInfo, null);
    target.tvMoreInfo = finder.castView(view, R.id.tvMoreInfo, "field 'tvMoreInfo'");
    view = finder.findOptionalView(source, R.id.aImg1, null);
    target.aImg1 = finder.castView(view, R.id.aImg1, "field 'aImg1'");
    view = finder.findRequiredView(source, R.id.btnNext, "method 'next'");
    // The debouncing listener drops quick repeat taps, so next() does not start ActivityPostSetup
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.next();
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvMoreInfo = null;
    target.aImg1 = null;
  }
}
