/*
 * Wires an ActivityAbout's views to its field and click handlers. bind finds the version text view
 * and stores it on the target, then attaches debounced click listeners that forward taps on the
 * feedback, privacy and terms views to the matching target methods. unbind clears only the stored
 * field.
 */
package com.tallavik.android.nabuutility.views.about_app;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityAbout$$ViewBinder<T extends ActivityAbout> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error if the id is missing from source; the description string
    // names the member in that error.
    view = finder.findRequiredView(source, R.id.tvVersion, "field 'tvVersion'");
    target.tvVersion = finder.castView(view, R.id.tvVersion, "field 'tvVersion'");
    view = finder.findRequiredView(source, R.id.btnFeedback, "method 'sendFeedBack'");
    // Debouncing ignores further clicks until the current one has been handled, so a quick double
    // tap starts at most one screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendFeedBack();
      }
    });
    view = finder.findRequiredView(source, R.id.tvPrivacyPolicy, "method 'onPrivacyPolicy'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrivacyPolicy();
      }
    });
    view = finder.findRequiredView(source, R.id.tvTermsCondition, "method 'onTermsOfService'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTermsOfService();
      }
    });
  }

  /**
   * The click listeners set in bind are not removed here and still hold the target.
   */
  @Override public void unbind(T target) {
    target.tvVersion = null;
  }
}
