/*
 * Connects the notification settings screen's fields and click handlers to its inflated layout,
 * then clears those references when unbound. bind looks up each view by id in source through the
 * Finder, casts it to the field's declared type and stores it on target. Three views also get
 * click listeners that call back into the activity. unbind nulls the same eleven fields, so the
 * activity must not use them after unbinding. Both methods must stay in step with the @Bind and
 * @OnClick annotations in the activity.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.Non_Scroll_ListView;
import com.tallavik.android.nabuutility.views.custom_ui.NotifView;

public class ActivityNotificationSettingsX$$ViewBinder<T extends com.tallavik.android.nabuutility.views.settings.ActivityNotificationSettingsX> implements ButterKnife.ViewBinder<T> {
  @Override
  @SuppressWarnings("unchecked")
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from the layout, so every view here must
    // exist in the activity's layout; the quoted string only feeds that error message.
    view = finder.findRequiredView(source, R.id.swDND, "field 'swDND'");
    target.swDND = finder.castView(view, R.id.swDND, "field 'swDND'");
    view = finder.findRequiredView(source, R.id.tvDND_status, "field 'tvDNDStatus'");
    target.tvDNDStatus = finder.castView(view, R.id.tvDND_status, "field 'tvDNDStatus'");
    view = finder.findRequiredView(source, R.id.nfIncoming, "field 'nfIncoming'");
    target.nfIncoming = finder.castView(view, R.id.nfIncoming, "field 'nfIncoming'");
    view = finder.findRequiredView(source, R.id.pgBar, "field 'pgBar'");
    target.pgBar = finder.castView(view, R.id.pgBar, "field 'pgBar'");
    view = finder.findRequiredView(source, R.id.tvBrightnessValue, "field 'tvBrightnessValue'");
    target.tvBrightnessValue = finder.castView(view, R.id.tvBrightnessValue, "field 'tvBrightnessValue'");
    view = finder.findRequiredView(source, R.id.lvAppList, "field 'lvAppList'");
    target.lvAppList = finder.castView(view, R.id.lvAppList, "field 'lvAppList'");
    view = finder.findRequiredView(source, R.id.tvCustomisedNotificationsText, "field 'tvCustomisedNotificationsText'");
    target.tvCustomisedNotificationsText = finder.castView(view, R.id.tvCustomisedNotificationsText, "field 'tvCustomisedNotificationsText'");
    view = finder.findRequiredView(source, R.id.svBase, "field 'svBase'");
    target.svBase = finder.castView(view, R.id.svBase, "field 'svBase'");
    // vDisableIncomingCall is declared as a plain View, so it is stored without a cast.
    view = finder.findRequiredView(source, R.id.vDisableIncomingCall, "field 'vDisableIncomingCall'");
    target.vDisableIncomingCall = view;
    // btnAddApp is both a bound field and a click target, so the missing-view message names both.
    view = finder.findRequiredView(source, R.id.btnAddApp, "field 'btnAddApp' and method 'onAddClick'");
    target.btnAddApp = finder.castView(view, R.id.btnAddApp, "field 'btnAddApp'");
    // DebouncingOnClickListener ignores further clicks until the main thread has run once more, so
    // a quick double tap calls onAddClick only once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View p0
      ) {
        target.onAddClick();
      }
    });
    view = finder.findRequiredView(source, R.id.vDisable, "field 'vDisable'");
    target.vDisable = view;
    // llBrightness and rlIncomingCall carry only click handlers, so they are looked up but not
    // stored, and unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.llBrightness, "method 'onBrightnessClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View p0
      ) {
        target.onBrightnessClick();
      }
    });
    view = finder.findRequiredView(source, R.id.rlIncomingCall, "method 'onIncomingCall'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View p0
      ) {
        target.onIncomingCall();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Clears each bound field so the activity keeps no views after unbinding; the click listeners
    // set in bind are not removed here.
    target.swDND = null;
    target.tvDNDStatus = null;
    target.nfIncoming = null;
    target.pgBar = null;
    target.tvBrightnessValue = null;
    target.lvAppList = null;
    target.tvCustomisedNotificationsText = null;
    target.svBase = null;
    target.vDisableIncomingCall = null;
    target.btnAddApp = null;
    target.vDisable = null;
  }
}
