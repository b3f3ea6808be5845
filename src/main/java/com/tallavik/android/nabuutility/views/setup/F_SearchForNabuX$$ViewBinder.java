/*
 * Connects F_SearchForNabuX to its layout: seven views are looked up by id, cast to their field
 * types and stored, and unbind nulls all seven. The R.id.rlAction view fills btnAction and gets a
 * debounced click that calls nextStep, while the R.id.btnAction view fills tvAction. img1 and img2
 * are cast to AnimatedImageView and img3 to a plain ImageView, so the layout must use those widget
 * types under those ids.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;

public class F_SearchForNabuX$$ViewBinder<T extends F_SearchForNabuX> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rlAction, "field 'btnAction' and method 'nextStep'");
    target.btnAction = finder.castView(view, R.id.rlAction, "field 'btnAction'");
    // Debouncing drops taps that arrive in quick succession, so a rapid double tap cannot start
    // two fragment transactions.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.nextStep();
      }
    });
    view = finder.findRequiredView(source, R.id.btnAction, "field 'tvAction'");
    target.tvAction = finder.castView(view, R.id.btnAction, "field 'tvAction'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tvTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.img2, "field 'imgView2'");
    target.imgView2 = finder.castView(view, R.id.img2, "field 'imgView2'");
    view = finder.findRequiredView(source, R.id.img1, "field 'imgView1'");
    target.imgView1 = finder.castView(view, R.id.img1, "field 'imgView1'");
    view = finder.findRequiredView(source, R.id.img3, "field 'imgView3'");
    target.imgView3 = finder.castView(view, R.id.img3, "field 'imgView3'");
  }

  @Override public void unbind(T target) {
    target.btnAction = null;
    target.tvAction = null;
    target.progressBar = null;
    target.tvTitle = null;
    target.imgView2 = null;
    target.imgView1 = null;
    target.imgView3 = null;
  }
}
