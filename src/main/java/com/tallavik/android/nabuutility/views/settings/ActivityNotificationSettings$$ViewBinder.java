/*
 * Binds the settings screen's views and click handlers onto an ActivityNotificationSettings
 * instance and later releases them. bind looks up each view by resource id in the source, stores
 * seven of them in the target's fields, and attaches click listeners that call the target's
 * handler methods. unbind clears the same seven fields. bind must run before the target touches
 * any of those fields.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityNotificationSettings$$ViewBinder<T extends ActivityNotificationSettings> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field or method name if the id is missing from the
    // source, so every view listed here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.rlDND, "field 'rlDND'");
    target.rlDND = finder.castView(view, R.id.rlDND, "field 'rlDND'");
    view = finder.findRequiredView(source, R.id.swDND, "field 'swDND'");
    target.swDND = finder.castView(view, R.id.swDND, "field 'swDND'");
    view = finder.findRequiredView(source, R.id.tvDND_status, "field 'tvDNDStatus'");
    target.tvDNDStatus = finder.castView(view, R.id.tvDND_status, "field 'tvDNDStatus'");
    // This view is both stored in a field and given a click listener, so its description names the
    // field and the method together.
    view = finder.findRequiredView(source, R.id.rlSendTestNotification, "field 'rlSendTestNotification' and method 'sendTestNotification'");
    target.rlSendTestNotification = finder.castView(view, R.id.rlSendTestNotification, "field 'rlSendTestNotification'");
    // The debouncing listener drops a click that comes right after another one, so a quick double
    // tap sends one test notification, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendTestNotification();
      }
    });
    view = finder.findRequiredView(source, R.id.tvVibrationStatus, "field 'tvVibrationStatus'");
    target.tvVibrationStatus = finder.castView(view, R.id.tvVibrationStatus, "field 'tvVibrationStatus'");
    view = finder.findRequiredView(source, R.id.tvScrollSpeedStatus, "field 'tvScrollSpeedStatus'");
    target.tvScrollSpeedStatus = finder.castView(view, R.id.tvScrollSpeedStatus, "field 'tvScrollSpeedStatus'");
    view = finder.findRequiredView(source, R.id.tvShakeToDismissStatus, "field 'tvActionToDismissStatus'");
    target.tvActionToDismissStatus = finder.castView(view, R.id.tvShakeToDismissStatus, "field 'tvActionToDismissStatus'");
    // The four rows from here on only get click listeners and are not kept in fields, which is why
    // unbind leaves them alone.
    view = finder.findRequiredView(source, R.id.rlFilterNotification, "method 'filterNotification'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.filterNotification();
      }
    });
    view = finder.findRequiredView(source, R.id.rlVibration, "method 'vibration'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.vibration();
      }
    });
    view = finder.findRequiredView(source, R.id.rlScrollSpeed, "method 'scrollingSpeed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.scrollingSpeed();
      }
    });
    view = finder.findRequiredView(source, R.id.rlShake, "method 'actionToDismiss'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionToDismiss();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.rlDND = null;
    target.swDND = null;
    target.tvDNDStatus = null;
    target.rlSendTestNotification = null;
    target.tvVibrationStatus = null;
    target.tvScrollSpeedStatus = null;
    target.tvActionToDismissStatus = null;
  }
}
