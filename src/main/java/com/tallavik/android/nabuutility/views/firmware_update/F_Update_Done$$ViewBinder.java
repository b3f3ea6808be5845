/*
 * Connects F_Update_Done to its layout. bind finds the subtitle, the next button and the image by
 * id, fails on any missing view, assigns them to the fragment's fields, and sends debounced
 * next-button clicks to onNext. unbind nulls the three fields.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_Update_Done$$ViewBinder<T extends F_Update_Done> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvSubTitle, "field 'tvSubTitle'");
    target.tvSubTitle = finder.castView(view, R.id.tvSubTitle, "field 'tvSubTitle'");
    view = finder.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'onNext'");
    target.btnNext = finder.castView(view, R.id.btnNext, "field 'btnNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNext();
      }
    });
    // The view with id imageView2 is stored in the field named imgView.
    view = finder.findRequiredView(source, R.id.imageView2, "field 'imgView'");
    target.imgView = finder.castView(view, R.id.imageView2, "field 'imgView'");
  }

  @Override public void unbind(T target) {
    target.tvSubTitle = null;
    target.btnNext = null;
    target.imgView = null;
  }
}
