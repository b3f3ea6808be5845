/*
 * Connects ActivitySleepSetting to its layout. bind looks up the auto-sleep switch and the status
 * text view in the source, stores them in the target's fields, and routes switch changes to
 * onAutoSleepCheckedChanged. unbind clears both fields.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class ActivitySleepSetting$$ViewBinder<T extends ActivitySleepSetting> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with this description if the layout lacks the view, so the id must
    // exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.swAutoSleep, "field 'swAutoSleep' and method 'onAutoSleepCheckedChanged'");
    target.swAutoSleep = finder.castView(view, R.id.swAutoSleep, "field 'swAutoSleep'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          target.onAutoSleepCheckedChanged(isChecked);
        }
      });
    view = finder.findRequiredView(source, R.id.tvSleep_status, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tvSleep_status, "field 'tvStatus'");
  }

  @Override public void unbind(T target) {
    target.swAutoSleep = null;
    target.tvStatus = null;
  }
}
