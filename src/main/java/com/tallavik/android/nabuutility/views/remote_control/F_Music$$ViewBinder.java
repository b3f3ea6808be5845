/*
 * Connects the music fragment to its inflated layout. bind looks up each required view by id in
 * source, casts it into the matching field on target, and attaches debouncing click listeners that
 * forward to the fragment's handlers. unbind later clears the stored view fields. bind must run
 * before the fragment reads any of these fields, because until then they are null.
 */
package com.tallavik.android.nabuutility.views.remote_control;

import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class F_Music$$ViewBinder<T extends F_Music> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgAction1, "field 'imgAction1'");
    target.imgAction1 = finder.castView(view, R.id.imgAction1, "field 'imgAction1'");
    view = finder.findRequiredView(source, R.id.tvAction1, "field 'tvAction1'");
    target.tvAction1 = finder.castView(view, R.id.tvAction1, "field 'tvAction1'");
    view = finder.findRequiredView(source, R.id.imgAction2, "field 'imgAction2'");
    target.imgAction2 = finder.castView(view, R.id.imgAction2, "field 'imgAction2'");
    view = finder.findRequiredView(source, R.id.tvAction2, "field 'tvAction2'");
    target.tvAction2 = finder.castView(view, R.id.tvAction2, "field 'tvAction2'");
    view = finder.findRequiredView(source, R.id.imgAction3, "field 'imgAction3'");
    target.imgAction3 = finder.castView(view, R.id.imgAction3, "field 'imgAction3'");
    view = finder.findRequiredView(source, R.id.tvAction3, "field 'tvAction3'");
    target.tvAction3 = finder.castView(view, R.id.tvAction3, "field 'tvAction3'");
    // The instruction text is both stored in a field and given a click listener. The same view
    // reference is used for setOnClickListener before the variable is reassigned.
    view = finder.findRequiredView(source, R.id.tvInstruction, "field 'tvInstruction' and method 'onInstructionClicked'");
    target.tvInstruction = finder.castView(view, R.id.tvInstruction, "field 'tvInstruction'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.onInstructionClicked();
      }
    });
    // The three action rows are not kept in fields; they only get listeners. Each of them calls
    // the same onClick with the clicked view, so the target has to tell them apart by view id.
    view = finder.findRequiredView(source, R.id.rlAction1, "method 'onClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.onClick(
          v
        );
      }
    });
    view = finder.findRequiredView(source, R.id.rlAction2, "method 'onClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.onClick(
          v
        );
      }
    });
    view = finder.findRequiredView(source, R.id.rlAction3, "method 'onClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.onClick(
          v
        );
      }
    });
  }

  /**
   * Only the seven view fields are nulled here. The click listeners set in bind stay attached to
   * their views.
   */
  @Override public void unbind(T target) {
    target.imgAction1 = null;
    target.tvAction1 = null;
    target.imgAction2 = null;
    target.tvAction2 = null;
    target.imgAction3 = null;
    target.tvAction3 = null;
    target.tvInstruction = null;
  }
}
