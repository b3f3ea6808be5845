/*
 * Connects the F_Tutorial_2 fragment to its inflated layout. bind looks up the title, subtitle and
 * device image views by id, fails if any is missing, and stores them in the fragment's fields. It
 * also routes debounced clicks on the next button to onNext. unbind clears the three fields so the
 * fragment holds no views once its layout is gone.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_Tutorial_2$$ViewBinder<T extends F_Tutorial_2> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tvTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tvSubTitle, "field 'tvSubTitle'");
    target.tvSubTitle = finder.castView(view, R.id.tvSubTitle, "field 'tvSubTitle'");
    // The layout view with id imageView2 fills the field named imgDevice.
    view = finder.findRequiredView(source, R.id.imageView2, "field 'imgDevice'");
    target.imgDevice = finder.castView(view, R.id.imageView2, "field 'imgDevice'");
    view = finder.findRequiredView(source, R.id.btnNext, "method 'onNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNext();
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvTitle = null;
    target.tvSubTitle = null;
    target.imgDevice = null;
  }
}
