/*
 * Connects a FragmentGoals instance to its inflated layout through ButterKnife: bind looks up each
 * view by id, casts it into the matching fragment field, and attaches click handlers that call
 * save and mainGoal on the fragment. unbind clears the view fields again. The fields are only
 * usable after binding has run.
 */
package com.tallavik.android.nabuutility.views.main;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.RangedEditText;

public class FragmentGoals$$ViewBinder<T extends FragmentGoals> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description in its message when the id is absent from
    // the layout, so a missing view stops binding at once instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.etSteps, "field 'etSteps'");
    target.etSteps = (RangedEditText) finder.castView(view, R.id.etSteps, "field 'etSteps'");
    view = finder.findRequiredView(source, R.id.etDistance, "field 'etDistance'");
    target.etDistance = (RangedEditText) finder.castView(view, R.id.etDistance, "field 'etDistance'");
    view = finder.findRequiredView(source, R.id.etCalories, "field 'etCalories'");
    target.etCalories = (RangedEditText) finder.castView(view, R.id.etCalories, "field 'etCalories'");
    view = finder.findRequiredView(source, R.id.etActiveMinutes, "field 'etActiveMinutes'");
    target.etActiveMinutes = (RangedEditText) finder.castView(view, R.id.etActiveMinutes, "field 'etActiveMinutes'");
    view = finder.findRequiredView(source, R.id.tvDistanceUnit, "field 'tvDistanceUnit'");
    target.tvDistanceUnit = (TextView) finder.castView(view, R.id.tvDistanceUnit, "field 'tvDistanceUnit'");
    view = finder.findRequiredView(source, R.id.tvMainGoalValue, "field 'tvMainGoalValue'");
    target.tvMainGoalValue = (TextView) finder.castView(view, R.id.tvMainGoalValue, "field 'tvMainGoalValue'");
    view = finder.findRequiredView(source, R.id.btnSave, "method 'save'");
    // The debouncing listener ignores clicks that arrive in quick succession, so a fast double tap
    // on Save does not start two saves.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.save();
      }
    });
    view = finder.findRequiredView(source, R.id.llMainGoal, "method 'mainGoal'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.mainGoal();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the view fields are cleared, dropping the fragment's references to the views; the click
    // listeners set in bind are left on the views.
    target.etSteps = null;
    target.etDistance = null;
    target.etCalories = null;
    target.etActiveMinutes = null;
    target.tvDistanceUnit = null;
    target.tvMainGoalValue = null;
  }
}
