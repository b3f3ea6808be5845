/*
 * Wires the alarm screen's views into an ActivityAlarm. bind looks up each layout id in source,
 * casts the view and stores it in the matching field of target. It also attaches click, item-click
 * and long-click listeners that forward to target's handler methods. unbind clears the same
 * fields, so bind must run first. A missing id makes findRequiredView fail, and the quoted field
 * or method names appear in its message.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityAlarm$$ViewBinder<T extends ActivityAlarm> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // Each lookup names the fields and methods that depend on that id, so a failure message shows
    // which binding broke.
    view = finder.findRequiredView(source, R.id.rlMain, "field 'rlMain'");
    target.rlMain = finder.castView(view, R.id.rlMain, "field 'rlMain'");
    view = finder.findRequiredView(source, R.id.tvEmpty, "field 'tvEmptyAlarm'");
    target.tvEmptyAlarm = finder.castView(view, R.id.tvEmpty, "field 'tvEmptyAlarm'");
    view = finder.findRequiredView(source, R.id.imgSilentAlarm, "field 'imgEmptyAlarm'");
    target.imgEmptyAlarm = finder.castView(view, R.id.imgSilentAlarm, "field 'imgEmptyAlarm'");
    // One lookup serves the list field and both item listeners, which need the AdapterView cast
    // because item listeners are set there.
    view = finder.findRequiredView(source, R.id.lvAlarm, "field 'lvList', method 'onDeviceClicked', and method 'onLongClick'");
    target.lvList = finder.castView(view, R.id.lvAlarm, "field 'lvList'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          target.onDeviceClicked(position);
        }
      });
    ((AdapterView<?>) view).setOnItemLongClickListener(
      new AdapterView.OnItemLongClickListener() {
        @Override public boolean onItemLongClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // The handler's boolean is returned as is, so true consumes the long press and no item
          // click follows it.
          return target.onLongClick(position);
        }
      });
    view = finder.findRequiredView(source, R.id.imgVibration, "field 'imgVibration'");
    target.imgVibration = finder.castView(view, R.id.imgVibration, "field 'imgVibration'");
    view = finder.findRequiredView(source, R.id.llSync, "field 'llSync' and method 'onSyncClicked'");
    // llSync is typed as a plain View in the activity, so no cast is needed.
    target.llSync = view;
    // DebouncingOnClickListener drops taps that arrive before the previous click has been handled,
    // so a double tap starts only one sync.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onSyncClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.pgSync, "field 'pgSync'");
    target.pgSync = finder.castView(view, R.id.pgSync, "field 'pgSync'");
    view = finder.findRequiredView(source, R.id.imgSync, "field 'imgSync'");
    target.imgSync = finder.castView(view, R.id.imgSync, "field 'imgSync'");
    view = finder.findRequiredView(source, R.id.btnAdd, "field 'btnAdd' and method 'onAddClick'");
    target.btnAdd = finder.castView(view, R.id.btnAdd, "field 'btnAdd'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onAddClick();
        }
      });
    view = finder.findRequiredView(source, R.id.llAlarmBase, "field 'llAlarmBase'");
    target.llAlarmBase = finder.castView(view, R.id.llAlarmBase, "field 'llAlarmBase'");
    view = finder.findRequiredView(source, R.id.slot_1, "field 'wv1'");
    target.wv1 = finder.castView(view, R.id.slot_1, "field 'wv1'");
    view = finder.findRequiredView(source, R.id.slot_2, "field 'wv2'");
    target.wv2 = finder.castView(view, R.id.slot_2, "field 'wv2'");
    view = finder.findRequiredView(source, R.id.slot_3, "field 'wv3'");
    target.wv3 = finder.castView(view, R.id.slot_3, "field 'wv3'");
    // These two rows are never stored in a field; only their click listeners are attached, so
    // unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.rlSendTestNotification, "method 'sendTestNotification'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.sendTestNotification();
        }
      });
    view = finder.findRequiredView(source, R.id.rlVibration, "method 'onVibrationClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onVibrationClick();
        }
      });
  }

  /**
   * Only fields are nulled; the listeners stay on the views and still hold target.
   */
  @Override public void unbind(T target) {
    target.rlMain = null;
    target.tvEmptyAlarm = null;
    target.imgEmptyAlarm = null;
    target.lvList = null;
    target.imgVibration = null;
    target.llSync = null;
    target.pgSync = null;
    target.imgSync = null;
    target.btnAdd = null;
    target.llAlarmBase = null;
    target.wv1 = null;
    target.wv2 = null;
    target.wv3 = null;
  }
}
