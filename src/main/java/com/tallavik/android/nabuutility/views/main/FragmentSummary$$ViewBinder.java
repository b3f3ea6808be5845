/*
 * Connects each view field of FragmentSummary to the view with the matching id in the fragment's
 * layout, and wires that fragment's tap handlers to those views. bind looks up every view by id
 * and casts it to the field's type where the field is narrower than View. It then attaches a click
 * listener that calls the target's handler method. unbind clears the same fields so the fragment
 * no longer holds its views.
 */
package com.tallavik.android.nabuutility.views.main;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

/**
 * ButterKnife finds this binder for FragmentSummary and calls it with a FragmentSummary or a
 * subclass as the target.
 */
public class FragmentSummary$$ViewBinder<T extends FragmentSummary> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // A single local is reused for each lookup; each listener captures target, not view, so
    // reusing the local is harmless.
    View view;
    view = finder.findRequiredView(source, R.id.srLayout, "field 'swipeLayout'");
    target.swipeLayout = finder.castView(view, R.id.srLayout, "field 'swipeLayout'");
    // One view can be both stored in a field and given a click handler, as tvDate is here.
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate' and method 'onDateClicked'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    // DebouncingOnClickListener filters rapid repeated taps so a double tap reaches the handler
    // once; every handler below is wrapped the same way.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDateClicked();
      }
    });
    // rlNoDevice, rlDevice and the bg* fields are typed as plain View, so the found view is stored
    // without a castView check.
    view = finder.findRequiredView(source, R.id.rlNoDevice, "field 'rlNoDevice' and method 'addNewDevice'");
    target.rlNoDevice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addNewDevice();
      }
    });
    view = finder.findRequiredView(source, R.id.rlDevice, "field 'rlDevice' and method 'onDeviceClicked'");
    target.rlDevice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeviceClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.imgDevice, "field 'imgDevice'");
    target.imgDevice = finder.castView(view, R.id.imgDevice, "field 'imgDevice'");
    view = finder.findRequiredView(source, R.id.tvDeviceName, "field 'tvDeviceName'");
    target.tvDeviceName = finder.castView(view, R.id.tvDeviceName, "field 'tvDeviceName'");
    view = finder.findRequiredView(source, R.id.tvConnectionStatus, "field 'tvConnectionStatus'");
    target.tvConnectionStatus = finder.castView(view, R.id.tvConnectionStatus, "field 'tvConnectionStatus'");
    view = finder.findRequiredView(source, R.id.imgSync, "field 'imgSync'");
    target.imgSync = finder.castView(view, R.id.imgSync, "field 'imgSync'");
    // Tapping the status icon runs onSyncBtnClicked, the same path the swipe-to-refresh gesture
    // uses in FragmentSummary.
    view = finder.findRequiredView(source, R.id.imgServerStatus, "field 'imgServerStatus' and method 'onSyncBtnClicked'");
    target.imgServerStatus = finder.castView(view, R.id.imgServerStatus, "field 'imgServerStatus'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSyncBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pgBar, "field 'pgBar'");
    target.pgBar = finder.castView(view, R.id.pgBar, "field 'pgBar'");
    view = finder.findRequiredView(source, R.id.rlError, "field 'rlError'");
    target.rlError = finder.castView(view, R.id.rlError, "field 'rlError'");
    // The field name and the layout id differ here (tvError for tvErrorMessage), as they also do
    // for tvDistanceUnit and tvSleepGoals below; renaming either side must keep the pair in step.
    view = finder.findRequiredView(source, R.id.tvErrorMessage, "field 'tvError'");
    target.tvError = finder.castView(view, R.id.tvErrorMessage, "field 'tvError'");
    view = finder.findRequiredView(source, R.id.imgError, "field 'imgError' and method 'onErrorIconClicked'");
    target.imgError = finder.castView(view, R.id.imgError, "field 'imgError'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onErrorIconClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.imgSteps, "field 'imgSteps'");
    target.imgSteps = finder.castView(view, R.id.imgSteps, "field 'imgSteps'");
    view = finder.findRequiredView(source, R.id.tvSteps, "field 'tvSteps'");
    target.tvSteps = finder.castView(view, R.id.tvSteps, "field 'tvSteps'");
    view = finder.findRequiredView(source, R.id.sbSteps, "field 'sbSteps'");
    target.sbSteps = finder.castView(view, R.id.sbSteps, "field 'sbSteps'");
    view = finder.findRequiredView(source, R.id.tvStepGoals, "field 'tvStepGoals'");
    target.tvStepGoals = finder.castView(view, R.id.tvStepGoals, "field 'tvStepGoals'");
    view = finder.findRequiredView(source, R.id.imgDistance, "field 'imgDistance'");
    target.imgDistance = finder.castView(view, R.id.imgDistance, "field 'imgDistance'");
    view = finder.findRequiredView(source, R.id.tvDistance, "field 'tvDistance'");
    target.tvDistance = finder.castView(view, R.id.tvDistance, "field 'tvDistance'");
    view = finder.findRequiredView(source, R.id.tvDistanceGoals, "field 'tvDistanceGoals'");
    target.tvDistanceGoals = finder.castView(view, R.id.tvDistanceGoals, "field 'tvDistanceGoals'");
    view = finder.findRequiredView(source, R.id.tvDistanceGoal, "field 'tvDistanceUnit'");
    target.tvDistanceUnit = finder.castView(view, R.id.tvDistanceGoal, "field 'tvDistanceUnit'");
    view = finder.findRequiredView(source, R.id.sbDistance, "field 'sbDistance'");
    target.sbDistance = finder.castView(view, R.id.sbDistance, "field 'sbDistance'");
    view = finder.findRequiredView(source, R.id.imgCalories, "field 'imgCalories'");
    target.imgCalories = finder.castView(view, R.id.imgCalories, "field 'imgCalories'");
    view = finder.findRequiredView(source, R.id.tvCalories, "field 'tvCalories'");
    target.tvCalories = finder.castView(view, R.id.tvCalories, "field 'tvCalories'");
    view = finder.findRequiredView(source, R.id.tvCaloriesGoals, "field 'tvCaloriesGoals'");
    target.tvCaloriesGoals = finder.castView(view, R.id.tvCaloriesGoals, "field 'tvCaloriesGoals'");
    view = finder.findRequiredView(source, R.id.sbCalories, "field 'sbCalories'");
    target.sbCalories = finder.castView(view, R.id.sbCalories, "field 'sbCalories'");
    view = finder.findRequiredView(source, R.id.imgActive, "field 'imgActive'");
    target.imgActive = finder.castView(view, R.id.imgActive, "field 'imgActive'");
    view = finder.findRequiredView(source, R.id.tvActive, "field 'tvActive'");
    target.tvActive = finder.castView(view, R.id.tvActive, "field 'tvActive'");
    view = finder.findRequiredView(source, R.id.tvActiveGoals, "field 'tvActiveGoals'");
    target.tvActiveGoals = finder.castView(view, R.id.tvActiveGoals, "field 'tvActiveGoals'");
    view = finder.findRequiredView(source, R.id.sbActive, "field 'sbActive'");
    target.sbActive = finder.castView(view, R.id.sbActive, "field 'sbActive'");
    view = finder.findRequiredView(source, R.id.tvSleep, "field 'tvSleep'");
    target.tvSleep = finder.castView(view, R.id.tvSleep, "field 'tvSleep'");
    view = finder.findRequiredView(source, R.id.tvSleepError, "field 'tvSleepError'");
    target.tvSleepError = finder.castView(view, R.id.tvSleepError, "field 'tvSleepError'");
    view = finder.findRequiredView(source, R.id.tvSleepGoal, "field 'tvSleepGoals'");
    target.tvSleepGoals = finder.castView(view, R.id.tvSleepGoal, "field 'tvSleepGoals'");
    // The four coloured backgrounds behind the metric rows are kept only so updateProgress can
    // recolour them.
    view = finder.findRequiredView(source, R.id.bgSteps, "field 'bgSteps'");
    target.bgSteps = view;
    view = finder.findRequiredView(source, R.id.bgDistance, "field 'bgDistance'");
    target.bgDistance = view;
    view = finder.findRequiredView(source, R.id.bgCalories, "field 'bgCalories'");
    target.bgCalories = view;
    view = finder.findRequiredView(source, R.id.bgActiveMin, "field 'bgActiveMin'");
    target.bgActiveMin = view;
    view = finder.findRequiredView(source, R.id.tvBattery, "field 'tvBattery'");
    target.tvBattery = finder.castView(view, R.id.tvBattery, "field 'tvBattery'");
    // The five row containers from here on get click handlers but no field, so unbind has nothing
    // of theirs to clear.
    view = finder.findRequiredView(source, R.id.rlSteps, "method 'onStepsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStepsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.rlCalories, "method 'onCaloriesClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCaloriesClick();
      }
    });
    view = finder.findRequiredView(source, R.id.rlDistance, "method 'onDistanceClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDistanceClick();
      }
    });
    view = finder.findRequiredView(source, R.id.rlActiveMins, "method 'onActiveMinsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActiveMinsClick();
      }
    });
    // The sleep row opens the sleep details screen through onSleepClick.
    view = finder.findRequiredView(source, R.id.rlSleep, "method 'onSleepClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSleepClick();
      }
    });
  }

  /**
   * unbind sets each bound field to null but does not remove the click listeners, which keep a
   * reference to target until their views are released.
   */
  @Override
  public void unbind(T target) {
    // The fields are cleared in the same order bind assigned them; a new bound field needs a
    // matching line here.
    target.swipeLayout = null;
    target.tvDate = null;
    target.rlNoDevice = null;
    target.rlDevice = null;
    target.imgDevice = null;
    target.tvDeviceName = null;
    target.tvConnectionStatus = null;
    target.imgSync = null;
    target.imgServerStatus = null;
    target.pgBar = null;
    target.rlError = null;
    target.tvError = null;
    target.imgError = null;
    target.imgSteps = null;
    target.tvSteps = null;
    target.sbSteps = null;
    target.tvStepGoals = null;
    target.imgDistance = null;
    target.tvDistance = null;
    target.tvDistanceGoals = null;
    target.tvDistanceUnit = null;
    target.sbDistance = null;
    target.imgCalories = null;
    target.tvCalories = null;
    target.tvCaloriesGoals = null;
    target.sbCalories = null;
    target.imgActive = null;
    target.tvActive = null;
    target.tvActiveGoals = null;
    target.sbActive = null;
    target.tvSleep = null;
    target.tvSleepError = null;
    target.tvSleepGoals = null;
    target.bgSteps = null;
    target.bgDistance = null;
    target.bgCalories = null;
    target.bgActiveMin = null;
    target.tvBattery = null;
  }
}
