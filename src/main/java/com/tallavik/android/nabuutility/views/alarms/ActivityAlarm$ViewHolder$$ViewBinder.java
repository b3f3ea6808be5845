/*
 * Fills the six view fields of one alarm list cell holder by finding each id inside the given cell
 * view and casting it to the field's type. unbind nulls the same six fields. The activity's
 * ViewHolder constructor triggers bind through ButterKnife.bind(this, v). Any missing id in the
 * cell layout makes findRequiredView fail, and its message names the field.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.tallavik.android.nabuutility.R;

public class ActivityAlarm$ViewHolder$$ViewBinder<T extends ActivityAlarm.ViewHolder> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgAlarmType, "field 'imgType'");
    target.imgType = finder.castView(view, R.id.imgAlarmType, "field 'imgType'");
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tvTime, "field 'tvTime'");
    target.tvTime = finder.castView(view, R.id.tvTime, "field 'tvTime'");
    view = finder.findRequiredView(source, R.id.tvRepeat, "field 'tvRepeat'");
    target.tvRepeat = finder.castView(view, R.id.tvRepeat, "field 'tvRepeat'");
    view = finder.findRequiredView(source, R.id.tvSyncing, "field 'tvSyncing'");
    target.tvSyncing = finder.castView(view, R.id.tvSyncing, "field 'tvSyncing'");
    view = finder.findRequiredView(source, R.id.tbAlarm, "field 'tbAlarm'");
    target.tbAlarm = finder.castView(view, R.id.tbAlarm, "field 'tbAlarm'");
  }

  @Override public void unbind(T target) {
    target.imgType = null;
    target.tvName = null;
    target.tvTime = null;
    target.tvRepeat = null;
    target.tvSyncing = null;
    target.tbAlarm = null;
  }
}
