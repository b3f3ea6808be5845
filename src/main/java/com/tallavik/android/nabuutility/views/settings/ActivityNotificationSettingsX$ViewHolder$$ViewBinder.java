/*
 * Binds the four views of one app-list cell to a ViewHolder and clears them again. bind finds each
 * view by id in source, the inflated cell, casts it to the holder's field type and stores it;
 * unbind nulls the same fields. There are no click handlers here, because row clicks go through
 * the list's item listener.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.NotifView;

public class ActivityNotificationSettingsX$ViewHolder$$ViewBinder<T extends ActivityNotificationSettingsX.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  @SuppressWarnings("unchecked")
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nfApp, "field 'nfApp'");
    target.nfApp = finder.castView(view, R.id.nfApp, "field 'nfApp'");
    view = finder.findRequiredView(source, R.id.tvAppName, "field 'tvAppName'");
    target.tvAppName = finder.castView(view, R.id.tvAppName, "field 'tvAppName'");
    view = finder.findRequiredView(source, R.id.imgApp, "field 'imgApp'");
    target.imgApp = finder.castView(view, R.id.imgApp, "field 'imgApp'");
    view = finder.findRequiredView(source, R.id.vDisable, "field 'vDisable'");
    target.vDisable = view;
  }

  @Override
  public void unbind(T target) {
    target.nfApp = null;
    target.tvAppName = null;
    target.imgApp = null;
    target.vDisable = null;
  }
}
