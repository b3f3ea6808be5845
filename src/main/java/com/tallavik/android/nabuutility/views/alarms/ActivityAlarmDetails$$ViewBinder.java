/*
 * Connects the alarm-details activity to its layout and its handler methods. bind looks up each
 * required view in source, stores it in a field of target, and attaches listeners that forward to
 * the activity. Switch and radio changes are forwarded with the new checked state; the clock, the
 * save view, the daily sub-label and the seven weekly toggles get debounced click listeners.
 * unbind nulls the stored fields again. The activity calls ButterKnife.bind(this) right after
 * setContentView, which runs bind, so no handler can fire before the fields are set.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityAlarmDetails$$ViewBinder<T extends com.tallavik.android.nabuutility.views.alarms.ActivityAlarmDetails> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, which throws with the quoted description if the id is
   * absent from source. A layout missing any of these ids therefore fails here, not later with a
   * null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One view both fills swAlarm and carries the listener. The cast to CompoundButton is what
    // exposes setOnCheckedChangeListener.
    view = finder.findRequiredView(source, R.id.swAlarm, "field 'swAlarm' and method 'onSWAlarmCheckedChanged'");
    target.swAlarm = finder.castView(view, R.id.swAlarm, "field 'swAlarm'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton buttonView,
          boolean isChecked
        ) {
          // This fires both for user taps and for programmatic setChecked calls. The activity
          // screens out the programmatic ones with its listenersEnabled flag.
          target.onSWAlarmCheckedChanged(isChecked);
        }
      });
    // Only the field is set for swRepeats; its checked-change listener is installed in the
    // activity's onCreate.
    view = finder.findRequiredView(source, R.id.swRepeats, "field 'swRepeats'");
    target.swRepeats = finder.castView(view, R.id.swRepeats, "field 'swRepeats'");
    view = finder.findRequiredView(source, R.id.tvClock, "field 'tvClock' and method 'onClockClick'");
    target.tvClock = finder.castView(view, R.id.tvClock, "field 'tvClock'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          // The debouncing listener drops clicks that arrive in rapid succession, so a fast double
          // tap does not open two time pickers.
          target.onClockClick();
        }
      });
    view = finder.findRequiredView(source, R.id.llSilentAlarm, "field 'llSilentAlarm'");
    target.llSilentAlarm = finder.castView(view, R.id.llSilentAlarm, "field 'llSilentAlarm'");
    view = finder.findRequiredView(source, R.id.llWatchAlarm, "field 'llWatchAlarm'");
    target.llWatchAlarm = finder.castView(view, R.id.llWatchAlarm, "field 'llWatchAlarm'");
    view = finder.findRequiredView(source, R.id.tvLegend, "field 'tvLegend'");
    target.tvLegend = finder.castView(view, R.id.tvLegend, "field 'tvLegend'");
    // Both repeat radio buttons forward to the same handler with only the boolean. That handler
    // cannot tell which button changed, so it decides from its own mode flag.
    view = finder.findRequiredView(source, R.id.rdRepeatEveryday, "field 'rdRepeatEveryday' and method 'onRepeatDaillyClicked'");
    target.rdRepeatEveryday = finder.castView(view, R.id.rdRepeatEveryday, "field 'rdRepeatEveryday'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton buttonView,
          boolean isChecked
        ) {
          target.onRepeatDaillyClicked(isChecked);
        }
      });
    // The layout id rdRepeatEveryWeek fills the field named rdRepeatWeekly.
    view = finder.findRequiredView(source, R.id.rdRepeatEveryWeek, "field 'rdRepeatWeekly' and method 'onRepeatDaillyClicked'");
    target.rdRepeatWeekly = finder.castView(view, R.id.rdRepeatEveryWeek, "field 'rdRepeatWeekly'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton buttonView,
          boolean isChecked
        ) {
          target.onRepeatDaillyClicked(isChecked);
        }
      });
    // tvRepeatEverydaySub is kept in no field; it only gets a click handler.
    view = finder.findRequiredView(source, R.id.tvRepeatEverydaySub, "method 'onRepeatDailySubClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onRepeatDailySubClicked();
        }
      });
    // Each weekly toggle passes the clicked view to onRepeatWeeklyClicked. castParam casts it to
    // ToggleButton and throws, naming doClick and the target method, if the view is not one. The
    // handler needs that exact instance to find the day's position in repeatWeekly.
    view = finder.findRequiredView(source, R.id.tbSun2, "method 'onRepeatWeeklyClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onRepeatWeeklyClicked(
            finder.<ToggleButton>castParam(clicked, "doClick", 0, "onRepeatWeeklyClicked", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.tbMon2, "method 'onRepeatWeeklyClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onRepeatWeeklyClicked(
            finder.<ToggleButton>castParam(clicked, "doClick", 0, "onRepeatWeeklyClicked", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.tbTue2, "method 'onRepeatWeeklyClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onRepeatWeeklyClicked(
            finder.<ToggleButton>castParam(clicked, "doClick", 0, "onRepeatWeeklyClicked", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.tbWed2, "method 'onRepeatWeeklyClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onRepeatWeeklyClicked(
            finder.<ToggleButton>castParam(clicked, "doClick", 0, "onRepeatWeeklyClicked", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.tbThu2, "method 'onRepeatWeeklyClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onRepeatWeeklyClicked(
            finder.<ToggleButton>castParam(clicked, "doClick", 0, "onRepeatWeeklyClicked", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.tbFri2, "method 'onRepeatWeeklyClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onRepeatWeeklyClicked(
            finder.<ToggleButton>castParam(clicked, "doClick", 0, "onRepeatWeeklyClicked", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.tbSat2, "method 'onRepeatWeeklyClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onRepeatWeeklyClicked(
            finder.<ToggleButton>castParam(clicked, "doClick", 0, "onRepeatWeeklyClicked", 0));
        }
      });
    // Save is debounced like the other clicks, so a double tap runs onSaveClicked once.
    view = finder.findRequiredView(source, R.id.tvSave, "method 'onSaveClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onSaveClicked();
        }
      });
    // Both lists run Sunday first through Saturday. The activity relies on that order: position i
    // in repeatViews maps to alarm.Repeat[i].
    target.repeatViews = ButterKnife.Finder.listOf(
        finder.<ToggleButton>findRequiredView(source, R.id.tbSun, "field 'repeatViews'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbMon, "field 'repeatViews'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbTue, "field 'repeatViews'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbWed, "field 'repeatViews'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbThu, "field 'repeatViews'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbFri, "field 'repeatViews'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbSat, "field 'repeatViews'")
    );
    // These are the same view instances that got click listeners above. That is why
    // repeatWeekly.indexOf(tb) in the handler finds the clicked toggle.
    target.repeatWeekly = ButterKnife.Finder.listOf(
        finder.<ToggleButton>findRequiredView(source, R.id.tbSun2, "field 'repeatWeekly'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbMon2, "field 'repeatWeekly'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbTue2, "field 'repeatWeekly'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbWed2, "field 'repeatWeekly'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbThu2, "field 'repeatWeekly'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbFri2, "field 'repeatWeekly'"), 
        finder.<ToggleButton>findRequiredView(source, R.id.tbSat2, "field 'repeatWeekly'")
    );
  }

  /**
   * Only the field references are cleared; the listeners attached in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.swAlarm = null;
    target.swRepeats = null;
    target.tvClock = null;
    target.llSilentAlarm = null;
    target.llWatchAlarm = null;
    target.tvLegend = null;
    target.rdRepeatEveryday = null;
    target.rdRepeatWeekly = null;
    target.repeatViews = null;
    target.repeatWeekly = null;
  }
}
