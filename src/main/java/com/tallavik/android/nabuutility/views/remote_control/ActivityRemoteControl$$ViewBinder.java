/*
 * Connects ActivityRemoteControl to its layout: four views are bound into fields, switch check
 * changes are routed to onControlChanged with the new checked state, and taps on the rlAction row
 * go to onActionClicked through a debouncing listener. unbind clears the four fields.
 */
package com.tallavik.android.nabuutility.views.remote_control;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityRemoteControl$$ViewBinder<T extends com.tallavik.android.nabuutility.views.remote_control.ActivityRemoteControl> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvStatus, "field 'tvRCStatus'");
    target.tvRCStatus = finder.castView(view, R.id.tvStatus, "field 'tvRCStatus'");
    // One lookup serves both the field and the checked-change listener.
    view = finder.findRequiredView(source, R.id.swRemoteControl, "field 'swRemoteControl' and method 'onControlChanged'");
    target.swRemoteControl = finder.castView(view, R.id.swRemoteControl, "field 'swRemoteControl'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          target.onControlChanged(p1);
        }
      });
    view = finder.findRequiredView(source, R.id.tvAction, "field 'tvAction'");
    target.tvAction = finder.castView(view, R.id.tvAction, "field 'tvAction'");
    view = finder.findRequiredView(source, R.id.imgAction, "field 'imgAction'");
    target.imgAction = finder.castView(view, R.id.imgAction, "field 'imgAction'");
    // rlAction is only given a click listener; it is not stored in a field.
    view = finder.findRequiredView(source, R.id.rlAction, "method 'onActionClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onActionClicked();
        }
      });
  }

  /**
   * Listeners set in bind are not removed here; only the field references are nulled.
   */
  @Override public void unbind(T target) {
    target.tvRCStatus = null;
    target.swRemoteControl = null;
    target.tvAction = null;
    target.imgAction = null;
  }
}
