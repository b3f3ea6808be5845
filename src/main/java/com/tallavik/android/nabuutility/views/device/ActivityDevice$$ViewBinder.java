/*
 * Connects ActivityDevice's view fields and click handlers to views found in source. bind stores
 * each looked-up view on target and wraps each clickable row in a DebouncingOnClickListener that
 * calls the matching target method. Views looked up as required must exist in the layout; optional
 * ones may be absent and then get no listener. bind must run after the layout is set, and unbind
 * later clears the stored fields.
 */
package com.tallavik.android.nabuutility.views.device;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class ActivityDevice$$ViewBinder<T extends ActivityDevice> implements ButterKnife.ViewBinder<T> {
  /**
   * Required lookups pass a text naming the field or method that needs the view, which Butter
   * Knife puts in the error it throws when the id is missing. Optional lookups pass null and may
   * return null, which is why only their listener blocks check view first.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvAlarmSub, "field 'tvAlarmStatus'");
    target.tvAlarmStatus = finder.castView(view, R.id.tvAlarmSub, "field 'tvAlarmStatus'");
    // With an optional lookup, tvDoubleTapStatus can be left null on a layout without
    // tvDoubleTapSub.
    view = finder.findOptionalView(source, R.id.tvDoubleTapSub, null);
    target.tvDoubleTapStatus = finder.castView(view, R.id.tvDoubleTapSub, "field 'tvDoubleTapStatus'");
    view = finder.findRequiredView(source, R.id.tvSleepSub, "field 'tvSleepStatus'");
    target.tvSleepStatus = finder.castView(view, R.id.tvSleepSub, "field 'tvSleepStatus'");
    // The same view is both stored in llwatchSettings and given a click listener, so view is
    // reused before the null check.
    view = finder.findOptionalView(source, R.id.llWatchSettings, null);
    target.llwatchSettings = finder.castView(view, R.id.llWatchSettings, "field 'llwatchSettings'");
    if (view != null) {
      // DebouncingOnClickListener drops clicks that come in quick succession, so a fast double tap
      // opens the next screen once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.showWatchSettings();
        }
      });
    }
    view = finder.findRequiredView(source, R.id.rlNotification, "method 'onNotificationClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNotificationClicked();
      }
    });
    view = finder.findOptionalView(source, R.id.llActivities, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.showActivity();
        }
      });
    }
    // Five rows route to onBtnClicked and pass the clicked view, because that method picks its
    // screen from v.getId().
    view = finder.findRequiredView(source, R.id.rlDetail, "method 'onBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rlSleep, "method 'onBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rlAlarm, "method 'onBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rlSocilaSettings, "method 'onBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rlConnectedApps, "method 'onBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnClicked(v);
      }
    });
    view = finder.findOptionalView(source, R.id.rlDisplaySettings, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onDisplaySettingsClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.rlDoubleTap, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onDoubleTapClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.rlRemoteControl, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onRemoteControlClicked();
        }
      });
    }
    // Collects three required title TextViews in a fixed order; a missing one fails the whole
    // bind.
    target.titleList = ButterKnife.Finder.listOf(
        finder.<TextView>findRequiredView(source, R.id.tvNotification, "field 'titleList'"),
        finder.<TextView>findRequiredView(source, R.id.tvSocialSettings, "field 'titleList'"),
        finder.<TextView>findRequiredView(source, R.id.tvConnectedApps, "field 'titleList'"));
  }

  /**
   * Only the fields are cleared; listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.tvAlarmStatus = null;
    target.tvDoubleTapStatus = null;
    target.tvSleepStatus = null;
    target.llwatchSettings = null;
    target.titleList = null;
  }
}
