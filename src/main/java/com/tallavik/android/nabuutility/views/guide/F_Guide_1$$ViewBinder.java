/*
 * Binds F_Guide_1's views from an inflated layout and wires its Next button to next(). btnNext
 * must exist or binding fails. aImg1 and imgBackground are looked up as optional and end up null
 * when the inflated layout lacks them.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;

public class F_Guide_1$$ViewBinder<T extends com.tallavik.android.nabuutility.views.guide.F_Guide_1> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'next'");
    target.btnNext = finder.castView(view, R.id.btnNext, "field 'btnNext'");
    // The debouncing listener ignores further clicks until the current one is handled, so a quick
    // double tap does not push two steps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.next();
      }
    });
    view = finder.findOptionalView(source, R.id.aimg1, null);
    target.aImg1 = finder.castView(view, R.id.aimg1, "field 'aImg1'");
    view = finder.findOptionalView(source, R.id.imgBackground, null);
    target.imgBackground = finder.castView(view, R.id.imgBackground, "field 'imgBackground'");
  }

  @Override public void unbind(T target) {
    target.btnNext = null;
    target.aImg1 = null;
    target.imgBackground = null;
  }
}
