/*
 * Fills one list row's holder. bind finds six child views of the row by id and casts each into the
 * matching holder field, and unbind nulls all six.
 */
package com.tallavik.android.nabuutility.views.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class FragmentDevice$ViewHolder$$ViewBinder<T extends FragmentDevice.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Every lookup is required, so a row layout missing any of these six ids fails during bind
    // instead of leaving a null field for getView to hit.
    view = finder.findRequiredView(source, R.id.imgDevice, "field 'imgDevice'");
    target.imgDevice = (ImageView) finder.castView(view, R.id.imgDevice, "field 'imgDevice'");
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = (TextView) finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tvLastSync, "field 'tvLastSync'");
    target.tvLastSync = (TextView) finder.castView(view, R.id.tvLastSync, "field 'tvLastSync'");
    view = finder.findRequiredView(source, R.id.imgBatteryStatus, "field 'imgBatteryStatus'");
    target.imgBatteryStatus = (ImageView) finder.castView(view, R.id.imgBatteryStatus, "field 'imgBatteryStatus'");
    view = finder.findRequiredView(source, R.id.imgSync, "field 'imgSync'");
    target.imgSync = (ImageView) finder.castView(view, R.id.imgSync, "field 'imgSync'");
    view = finder.findRequiredView(source, R.id.pgBar, "field 'pgBar'");
    target.pgBar = (ProgressBar) finder.castView(view, R.id.pgBar, "field 'pgBar'");
  }

  /**
   * Clearing each field drops the holder's references to the row's views once the binding is
   * released.
   */
  @Override public void unbind(T target) {
    target.imgDevice = null;
    target.tvName = null;
    target.tvLastSync = null;
    target.imgBatteryStatus = null;
    target.imgSync = null;
    target.pgBar = null;
  }
}
