/*
 * Binds the sign-up fragment's annotated fields to views in the inflated layout, wires the next
 * button to nextStep, and clears those fields again on unbind.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_Sign_Up$$ViewBinder<T extends F_Sign_Up> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from the source, so each of these views must
    // exist in the layout; castView then converts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.etEmail, "field 'email'");
    target.email = finder.castView(view, R.id.etEmail, "field 'email'");
    view = finder.findRequiredView(source, R.id.etPassword, "field 'password'");
    target.password = finder.castView(view, R.id.etPassword, "field 'password'");
    view = finder.findRequiredView(source, R.id.chkTNC, "field 'chkTNC'");
    target.chkTNC = finder.castView(view, R.id.chkTNC, "field 'chkTNC'");
    view = finder.findRequiredView(source, R.id.tvTNC, "field 'tvTNC'");
    target.tvTNC = finder.castView(view, R.id.tvTNC, "field 'tvTNC'");
    view = finder.findRequiredView(source, R.id.btnNext, "method 'nextStep'");
    // The debouncing listener ignores taps that arrive before its reset runs, so a fast double tap
    // calls nextStep once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextStep();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the four fields are cleared; the click listener on the next button stays attached.
    target.email = null;
    target.password = null;
    target.chkTNC = null;
    target.tvTNC = null;
  }
}
