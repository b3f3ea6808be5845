/*
 * Wires the feedback screen's views into an ActivityFeedback instance. bind looks up each required
 * view in the source by resource id and casts it into the matching field. It also gives the submit
 * button a click listener that calls onSendButtonClicked. unbind nulls the same four fields.
 */
package com.tallavik.android.nabuutility.views.feedback;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityFeedback$$ViewBinder<T extends ActivityFeedback> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.radioGroup1, "field 'rdGroup'");
    target.rdGroup = finder.castView(view, R.id.radioGroup1, "field 'rdGroup'");
    view = finder.findRequiredView(source, R.id.etComment, "field 'etComment'");
    target.etComment = finder.castView(view, R.id.etComment, "field 'etComment'");
    // The submit view is kept in view so the click listener below attaches to the same button
    // stored in btnSend.
    view = finder.findRequiredView(source, R.id.btnSubmit, "field 'btnSend' and method 'onSendButtonClicked'");
    target.btnSend = finder.castView(view, R.id.btnSubmit, "field 'btnSend'");
    // Debounced, so rapid repeated taps are collapsed before they reach onSendButtonClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onSendButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
  }

  @Override public void unbind(T target) {
    target.rdGroup = null;
    target.etComment = null;
    target.btnSend = null;
    target.tvMessage = null;
  }
}
