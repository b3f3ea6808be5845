/*
 * Binds the imgAction, tvAction and tvInstruction views found in the fragment's root into
 * F_Camera's differently named fields, and sends debounced taps on the rlAction row to onClick.
 * The same ids as in the activity layout are resolved within the source view passed in, so they
 * refer to the fragment's own views.
 */
package com.tallavik.android.nabuutility.views.remote_control;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_Camera$$ViewBinder<T extends com.tallavik.android.nabuutility.views.remote_control.F_Camera> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgAction, "field 'imgSnapPhoto'");
    target.imgSnapPhoto = finder.castView(view, R.id.imgAction, "field 'imgSnapPhoto'");
    view = finder.findRequiredView(source, R.id.tvAction, "field 'tvSnapPhoto'");
    target.tvSnapPhoto = finder.castView(view, R.id.tvAction, "field 'tvSnapPhoto'");
    view = finder.findRequiredView(source, R.id.tvInstruction, "field 'tvInstruction'");
    target.tvInstruction = finder.castView(view, R.id.tvInstruction, "field 'tvInstruction'");
    // rlAction gets only a click listener and is not kept in a field.
    view = finder.findRequiredView(source, R.id.rlAction, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick();
        }
      });
  }

  /**
   * Only the three fields are nulled; the click listener stays on the view.
   */
  @Override public void unbind(T target) {
    target.imgSnapPhoto = null;
    target.tvSnapPhoto = null;
    target.tvInstruction = null;
  }
}
