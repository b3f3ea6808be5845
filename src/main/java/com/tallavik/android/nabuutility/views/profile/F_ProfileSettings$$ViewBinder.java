/*
 * Wires an F_ProfileSettings instance to its inflated layout. bind looks up each required view in
 * source, casts it into the matching target field and, for the three switches and four rows,
 * attaches listeners that forward events to the fragment's handler methods. unbind clears the same
 * fields. bind must run before any handler or field is used, and the switch listeners are live
 * from that point on, so setChecked calls made by the fragment itself also reach its handlers.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

/**
 * A view binder for binding profile settings fragment views
 */
public class F_ProfileSettings$$ViewBinder<T extends F_ProfileSettings>
        implements ButterKnife.ViewBinder<T> {

  /** {@inheritDoc} */
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One scratch reference is reused for every lookup; each block overwrites it before the cast
    // and listener calls that follow.
    View view;

    // The description string is used in the error that findRequiredView raises when the id is
    // missing from source, naming both the field and the handler that depend on it.
    view = finder.findRequiredView(source, R.id.swPushNotifications, "field 'swPushNotifications' and method 'onPushNotification'");
    // The field is assigned before the listener is attached, so the fragment can already read the
    // switch through its field when the handler runs.
    target.swPushNotifications = finder.castView(view, R.id.swPushNotifications, "field 'swPushNotifications'");
    ((CompoundButton) view).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
              // Only the new checked state is forwarded and the button argument is ignored, so
              // each switch needs its own listener to reach its own handler.
              @Override
              public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                target.onPushNotification(isChecked);
              }
            });

    view = finder.findRequiredView(source, R.id.swAutoTimeZone, "field 'swAutoTimeZone' and method 'onAutoTimeZone'");
    target.swAutoTimeZone = finder.castView(view, R.id.swAutoTimeZone, "field 'swAutoTimeZone'");
    ((CompoundButton) view).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                target.onAutoTimeZone(isChecked);
              }
            });

    view = finder.findRequiredView(source, R.id.swAutoLocation, "field 'swAutoLocation' and method 'onAutoLocation'");
    target.swAutoLocation = finder.castView(view, R.id.swAutoLocation, "field 'swAutoLocation'");
    ((CompoundButton) view).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                target.onAutoLocation(isChecked);
              }
            });

    // Rows get a DebouncingOnClickListener rather than a plain one, which collapses rapid repeated
    // clicks so a quick double tap opens the dialog once.
    view = finder.findRequiredView(source, R.id.rlSetTimeZone, "field 'rlSetTimeZone' and method 'setTimeZone'");
    target.rlSetTimeZone = finder.castView(view, R.id.rlSetTimeZone, "field 'rlSetTimeZone'");
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override
              public void doClick(View v) {
                target.setTimeZone();
              }
            });

    view = finder.findRequiredView(source, R.id.rlSetLocation, "field 'rlSetLocation' and method 'setLocation'");
    target.rlSetLocation = finder.castView(view, R.id.rlSetLocation, "field 'rlSetLocation'");
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override
              public void doClick(View v) {
                target.setLocation();
              }
            });

    view = finder.findRequiredView(source, R.id.rlLengthUnits, "field 'rlLengthUnits' and method 'setLengthUnits'");
    target.rlLengthUnits = finder.castView(view, R.id.rlLengthUnits, "field 'rlLengthUnits'");
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override
              public void doClick(View v) {
                target.setLengthUnits();
              }
            });

    view = finder.findRequiredView(source, R.id.rlWeightUnits, "field 'rlWeightUnits' and method 'setWeightUnits'");
    target.rlWeightUnits = finder.castView(view, R.id.rlWeightUnits, "field 'rlWeightUnits'");
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override
              public void doClick(View v) {
                target.setWeightUnits();
              }
            });

    // The status and label text views are bound as fields only; they get no listeners and are
    // updated by the fragment itself.
    view = finder.findRequiredView(source, R.id.tvWeightUnitStatus, "field 'tvWeightUnitStatus'");
    target.tvWeightUnitStatus = finder.castView(view, R.id.tvWeightUnitStatus, "field 'tvWeightUnitStatus'");

    view = finder.findRequiredView(source, R.id.tvLengthUnitStatus, "field 'tvLengthUnitStatus'");
    target.tvLengthUnitStatus = finder.castView(view, R.id.tvLengthUnitStatus, "field 'tvLengthUnitStatus'");

    view = finder.findRequiredView(source, R.id.tvSetLocationStatus, "field 'tvSetLocationStatus'");
    target.tvSetLocationStatus = finder.castView(view, R.id.tvSetLocationStatus, "field 'tvSetLocationStatus'");

    view = finder.findRequiredView(source, R.id.tvSetLocation, "field 'tvSetLocation'");
    target.tvSetLocation = finder.castView(view, R.id.tvSetLocation, "field 'tvSetLocation'");

    // The view id here is tvSetTimeZoneStatus while the field it fills is tvTimeZoneStatus,
    // matching the @Bind annotation in the fragment; renaming either side means changing both
    // places.
    view = finder.findRequiredView(source, R.id.tvSetTimeZoneStatus, "field 'tvTimeZoneStatus'");
    target.tvTimeZoneStatus = finder.castView(view, R.id.tvSetTimeZoneStatus, "field 'tvTimeZoneStatus'");

    view = finder.findRequiredView(source, R.id.tvSetTimeZone, "field 'tvSetTimeZone'");
    target.tvSetTimeZone = finder.castView(view, R.id.tvSetTimeZone, "field 'tvSetTimeZone'");
    view = finder.findRequiredView(source, R.id.tvPushNotification, "field 'tvPushNotification'");
    target.tvPushNotification = finder.castView(view, R.id.tvPushNotification, "field 'tvPushNotification'");
    view = finder.findRequiredView(source, R.id.tvPushNotificationStatus, "field 'tvPushNotificationStatus'");
    target.tvPushNotificationStatus = finder.castView(view, R.id.tvPushNotificationStatus, "field 'tvPushNotificationStatus'");
  }

  /** {@inheritDoc} */
  @Override public void unbind(T target) {
    // Clears all fifteen fields set in bind; the listeners are not removed here, only the
    // fragment's references to the views are dropped.
    target.swPushNotifications = null;
    target.swAutoTimeZone = null;
    target.swAutoLocation = null;
    target.rlSetTimeZone = null;
    target.rlSetLocation = null;
    target.rlLengthUnits = null;
    target.rlWeightUnits = null;
    target.tvWeightUnitStatus = null;
    target.tvLengthUnitStatus = null;
    target.tvSetLocationStatus = null;
    target.tvSetLocation = null;
    target.tvTimeZoneStatus = null;
    target.tvSetTimeZone = null;
    target.tvPushNotification=null;
    target.tvPushNotificationStatus=null;
  }
}
