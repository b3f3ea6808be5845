/*
 * Wires the unverified-account screen's views to its activity. The resend text view is stored in a
 * field and, like the continue button, gets a debounced click listener that calls the matching
 * handler. unbind clears only tvResendEmail, because the continue button is never stored in a
 * field.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityUnverifiedAccount$$ViewBinder<T extends com.tallavik.android.nabuutility.views.signin.ActivityUnverifiedAccount> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvResend, "field 'tvResendEmail' and method 'resendEmail'");
    target.tvResendEmail = (TextView) finder.castView(view, R.id.tvResend, "field 'tvResendEmail'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.resendEmail();
      }
    });
    view = finder.findRequiredView(source, R.id.btnContinue, "method 'onContinue'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContinue();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.tvResendEmail = null;
  }
}
