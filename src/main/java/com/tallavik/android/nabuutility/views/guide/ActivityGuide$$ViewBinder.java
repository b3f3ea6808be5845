/*
 * Connects ActivityGuide's llHolder field to the flHolder view when ButterKnife binds the
 * activity, and clears it on unbind. A missing flHolder view makes binding fail rather than leave
 * the field null.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class ActivityGuide$$ViewBinder<T extends com.tallavik.android.nabuutility.views.guide.ActivityGuide> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.flHolder, "field 'llHolder'");
    target.llHolder = finder.castView(view, R.id.flHolder, "field 'llHolder'");
  }

  @Override public void unbind(T target) {
    target.llHolder = null;
  }
}
