/*
 * Binds F_Guide_3's optional images and background from the inflated layout and attaches the Next
 * button's click to next(). The button is looked up as required but is not stored in a field, so
 * unbind only clears the three image references.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;

public class F_Guide_3$$ViewBinder<T extends com.tallavik.android.nabuutility.views.guide.F_Guide_3> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.aImg1, null);
    target.aImg1 = finder.castView(view, R.id.aImg1, "field 'aImg1'");
    view = finder.findOptionalView(source, R.id.aImg2, null);
    target.aImg2 = finder.castView(view, R.id.aImg2, "field 'aImg2'");
    view = finder.findOptionalView(source, R.id.imgBackground, null);
    target.imgBackground = finder.castView(view, R.id.imgBackground, "field 'imgBackground'");
    // Binding fails here if the layout lacks btnNext, because the click handler has to be attached
    // to it.
    view = finder.findRequiredView(source, R.id.btnNext, "method 'next'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.next();
      }
    });
  }

  @Override public void unbind(T target) {
    target.aImg1 = null;
    target.aImg2 = null;
    target.imgBackground = null;
  }
}
