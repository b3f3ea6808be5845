/*
 * Connects the notification-details screen's layout views to ActivityNotificationDetailsX. bind
 * looks up each view by id through the Finder, casts it to the field's type and assigns it. It
 * also attaches the click and check listeners that call the activity's handler methods. bind must
 * run before the activity reads any of these fields, and unbind clears them again.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.wheel.WheelView;

public class ActivityNotificationDetailsX$$ViewBinder<T extends ActivityNotificationDetailsX> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field or method that needed this id, so a layout without
    // the view fails with a message that identifies the binding.
    view = finder.findRequiredView(source, R.id.slot_1, "field 'wv1'");
    target.wv1 = (WheelView) finder.castView(view, R.id.slot_1, "field 'wv1'");
    view = finder.findRequiredView(source, R.id.slot_2, "field 'wv2'");
    target.wv2 = (WheelView) finder.castView(view, R.id.slot_2, "field 'wv2'");
    view = finder.findRequiredView(source, R.id.slot_3, "field 'wv3'");
    target.wv3 = (WheelView) finder.castView(view, R.id.slot_3, "field 'wv3'");
    view = finder.findRequiredView(source, R.id.imgVibration, "field 'imgVibration'");
    target.imgVibration = (ImageView) finder.castView(view, R.id.imgVibration, "field 'imgVibration'");
    view = finder.findRequiredView(source, R.id.btnSave, "field 'btnSave' and method 'onSaveClick'");
    target.btnSave = (Button) finder.castView(view, R.id.btnSave, "field 'btnSave'");
    // The debouncing listener drops a second tap that arrives before the first is handled, so a
    // double tap on Save does not save and finish twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v
      ) {
        target.onSaveClick();
      }
    });
    view = finder.findRequiredView(source, R.id.swEnable, "field 'swEnable' and method 'onEnableChanged'");
    target.swEnable = (SwitchCompat) finder.castView(view, R.id.swEnable, "field 'swEnable'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton buttonView,
          boolean isChecked
        ) {
          target.onEnableChanged();
        }
      });
    // vDisable is used as a plain View, so only the lookup is needed and no cast.
    view = finder.findRequiredView(source, R.id.vDisable, "field 'vDisable'");
    target.vDisable = view;
    // This row has no field; it is looked up only to attach its click handler.
    view = finder.findRequiredView(source, R.id.rlSendTestNotification, "method 'sendTestNotification'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v
      ) {
        target.sendTestNotification();
      }
    });
    view = finder.findRequiredView(source, R.id.rlVibration, "method 'onVibrationClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v
      ) {
        target.onVibrationClick();
      }
    });
  }

  /**
   * Only the view fields are cleared; the listeners stay attached to the views themselves.
   */
  @Override public void unbind(T target) {
    target.wv1 = null;
    target.wv2 = null;
    target.wv3 = null;
    target.imgVibration = null;
    target.btnSave = null;
    target.swEnable = null;
    target.vDisable = null;
  }
}
