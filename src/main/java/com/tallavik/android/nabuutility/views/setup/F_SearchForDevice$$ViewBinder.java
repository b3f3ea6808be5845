/*
 * Connects F_SearchForDevice to its layout: it looks up six views by id, casts each to its field
 * type and stores it, and unbind nulls them all. The field names and ids are crossed. The
 * R.id.rlAction view fills btnAction and receives the debounced click that calls nextStep. The
 * R.id.btnAction view fills tvAction, the text whose label follows the search progress.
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

public class F_SearchForDevice$$ViewBinder<T extends F_SearchForDevice> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description names both uses of this view, so a missing rlAction reports the field and
    // the method together.
    view = finder.findRequiredView(source, R.id.rlAction, "field 'btnAction' and method 'nextStep'");
    target.btnAction = finder.castView(view, R.id.rlAction, "field 'btnAction'");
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
    view = finder.findRequiredView(source, R.id.tvSubTitle, "field 'tvSubTitle'");
    target.tvSubTitle = finder.castView(view, R.id.tvSubTitle, "field 'tvSubTitle'");
    view = finder.findRequiredView(source, R.id.imgDevice, "field 'imgDevice'");
    target.imgDevice = finder.castView(view, R.id.imgDevice, "field 'imgDevice'");
  }

  @Override public void unbind(T target) {
    target.btnAction = null;
    target.tvAction = null;
    target.progressBar = null;
    target.tvTitle = null;
    target.tvSubTitle = null;
    target.imgDevice = null;
  }
}
