/*
 * Fills the display-settings activity's five value labels and gesture switch from views found by
 * id in the given source, and wires five setting rows to the activity's dialog-opening methods.
 * Each row uses a debouncing listener, so a rapid second tap is dropped until the main thread has
 * run again. unbind sets the six view fields to null and leaves the row listeners in place.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityDisplaySettings$$ViewBinder<T extends ActivityDisplaySettings> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every id is required: findRequiredView fails with the quoted description when the inflated
    // layout lacks the view, so each of these must exist in the activity's layout.
    view = finder.findRequiredView(source, R.id.tvClockStyleValue, "field 'tvClockStyleValue'");
    target.tvClockStyleValue = finder.castView(view, R.id.tvClockStyleValue, "field 'tvClockStyleValue'");
    view = finder.findRequiredView(source, R.id.tvBrightnessValue, "field 'tvBrightnessValue'");
    target.tvBrightnessValue = finder.castView(view, R.id.tvBrightnessValue, "field 'tvBrightnessValue'");
    view = finder.findRequiredView(source, R.id.tvScreenTimeoutValue, "field 'tvScreenTimeoutValue'");
    target.tvScreenTimeoutValue = finder.castView(view, R.id.tvScreenTimeoutValue, "field 'tvScreenTimeoutValue'");
    view = finder.findRequiredView(source, R.id.tvWristplacementValue, "field 'tvWristplacementValue'");
    target.tvWristplacementValue = finder.castView(view, R.id.tvWristplacementValue, "field 'tvWristplacementValue'");
    view = finder.findRequiredView(source, R.id.tvWakeOnValue, "field 'tvWakeOnValue'");
    target.tvWakeOnValue = finder.castView(view, R.id.tvWakeOnValue, "field 'tvWakeOnValue'");
    view = finder.findRequiredView(source, R.id.swGesture, "field 'swGesture'");
    target.swGesture = finder.castView(view, R.id.swGesture, "field 'swGesture'");
    // Row-to-handler pairs: llClockStyle opens clockStyle, llBrightness opens screenBrightness,
    // llScreenTimeout opens screenTimeOut, llWristPlacement opens wristPlacement and llWakeOn
    // opens wakeOn. The swGesture switch gets no listener here, because the activity attaches its
    // own.
    view = finder.findRequiredView(source, R.id.llClockStyle, "method 'clockStyle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.clockStyle();
      }
    });
    view = finder.findRequiredView(source, R.id.llBrightness, "method 'screenBrightness'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.screenBrightness();
      }
    });
    view = finder.findRequiredView(source, R.id.llScreenTimeout, "method 'screenTimeOut'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.screenTimeOut();
      }
    });
    view = finder.findRequiredView(source, R.id.llWristPlacement, "method 'wristPlacement'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.wristPlacement();
      }
    });
    view = finder.findRequiredView(source, R.id.llWakeOn, "method 'wakeOn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.wakeOn();
      }
    });
  }

  /**
   * Only the view fields are cleared. The anonymous listeners still hold target until the views
   * themselves are released.
   */
  @Override public void unbind(T target) {
    target.tvClockStyleValue = null;
    target.tvBrightnessValue = null;
    target.tvScreenTimeoutValue = null;
    target.tvWristplacementValue = null;
    target.tvWakeOnValue = null;
    target.swGesture = null;
  }
}
