/*
 * Wires ActivityPostSetup's views: bind finds the band image and stores it in imgBand, and gives
 * the done button a debounced click listener that calls onSetupDone. unbind clears only imgBand,
 * so the button listener stays attached.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityPostSetup$$ViewBinder<T extends ActivityPostSetup> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the field or method that needs the view, for the message if the id is
    // missing from source.
    view = finder.findRequiredView(source, R.id.imageView, "field 'imgBand'");
    target.imgBand = finder.castView(view, R.id.imageView, "field 'imgBand'");
    view = finder.findRequiredView(source, R.id.btnDone, "method 'onSetupDone'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSetupDone();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.imgBand = null;
  }
}
