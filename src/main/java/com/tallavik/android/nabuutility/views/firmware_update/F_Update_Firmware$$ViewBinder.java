/*
 * Connects F_Update_Firmware to its layout. bind finds the action text and the progress bar by id,
 * fails if either is missing, and stores them in the fragment's fields; unbind nulls both. The
 * view with id progressBar1 fills the field progressBar.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class F_Update_Firmware$$ViewBinder<T extends F_Update_Firmware> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvAction, "field 'tvAction'");
    target.tvAction = finder.castView(view, R.id.tvAction, "field 'tvAction'");
    view = finder.findRequiredView(source, R.id.progressBar1, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar1, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.tvAction = null;
    target.progressBar = null;
  }
}
