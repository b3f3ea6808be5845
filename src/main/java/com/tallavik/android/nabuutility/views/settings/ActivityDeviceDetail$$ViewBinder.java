/*
 * Fills the device-detail activity's view fields from views found by id in the given source, and
 * hooks two rows to the activity's firmware-update and unpair handlers. bind must run before the
 * activity reads those fields. unbind then sets all seven view fields to null but leaves the click
 * listeners on the views.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityDeviceDetail$$ViewBinder<T extends ActivityDeviceDetail> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so every view here
    // must exist in the layout. The ids tvVersion and tvBattery feed fields named tvFWVersion and
    // tvBatteryLevel.
    view = finder.findRequiredView(source, R.id.tvStatus, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tvStatus, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.tvVersion, "field 'tvFWVersion'");
    target.tvFWVersion = finder.castView(view, R.id.tvVersion, "field 'tvFWVersion'");
    view = finder.findRequiredView(source, R.id.tvHWVersion, "field 'tvHWVersion'");
    target.tvHWVersion = finder.castView(view, R.id.tvHWVersion, "field 'tvHWVersion'");
    view = finder.findRequiredView(source, R.id.tvSerialNumber, "field 'tvSerialNumber'");
    target.tvSerialNumber = finder.castView(view, R.id.tvSerialNumber, "field 'tvSerialNumber'");
    view = finder.findRequiredView(source, R.id.tvBattery, "field 'tvBatteryLevel'");
    target.tvBatteryLevel = finder.castView(view, R.id.tvBattery, "field 'tvBatteryLevel'");
    view = finder.findRequiredView(source, R.id.swBGSync, "field 'swBGSync'");
    target.swBGSync = finder.castView(view, R.id.swBGSync, "field 'swBGSync'");
    view = finder.findRequiredView(source, R.id.imgWarning, "field 'imgWarning'");
    target.imgWarning = finder.castView(view, R.id.imgWarning, "field 'imgWarning'");
    view = finder.findRequiredView(source, R.id.rlUpdateFirmware, "method 'updateFirmware'");
    // The debouncing listener drops a click that arrives before the main thread has run again, so
    // a double tap on the row opens the firmware screen only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.updateFirmware();
      }
    });
    view = finder.findRequiredView(source, R.id.rlUnpair, "method 'onRemoveBand'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onRemoveBand();
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvStatus = null;
    target.tvFWVersion = null;
    target.tvHWVersion = null;
    target.tvSerialNumber = null;
    target.tvBatteryLevel = null;
    target.swBGSync = null;
    target.imgWarning = null;
  }
}
