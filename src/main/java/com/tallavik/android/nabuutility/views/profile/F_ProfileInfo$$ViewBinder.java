/*
 * Wires the profile fragment's fields to views in a layout and its handler methods to user events.
 * bind looks up each view by id in the source, casts it to the field's type and stores it on the
 * target. It also attaches click and item-selection listeners that forward to the target's
 * methods. unbind clears every field that bind set, so the fields are null before bind runs and
 * again after unbind.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.RangedEditTextWithErrorIcon;

/**
 * T is the profile fragment or a subclass of it, so the fields and handlers it reaches are those
 * declared on F_ProfileInfo.
 */
public class F_ProfileInfo$$ViewBinder<T extends F_ProfileInfo> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is not in the source, so each
    // of these views must exist in the layout; castView then casts the found view to the field's
    // declared type.
    view = finder.findRequiredView(source, R.id.etWeight_kg, "field 'etWeightKg'");
    target.etWeightKg = finder.castView(view, R.id.etWeight_kg, "field 'etWeightKg'");
    view = finder.findRequiredView(source, R.id.etWeight_lb, "field 'etWeightLb'");
    target.etWeightLb = finder.castView(view, R.id.etWeight_lb, "field 'etWeightLb'");
    // The view with id btnBirthDate fills the etBirthDate field and also gets a click handler.
    // DebouncingOnClickListener ignores a click that arrives while a previous one is still being
    // handled, so a fast double tap calls birthDate once.
    view = finder.findRequiredView(source, R.id.btnBirthDate, "field 'etBirthDate' and method 'birthDate'");
    target.etBirthDate = finder.castView(view, R.id.btnBirthDate, "field 'etBirthDate'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.birthDate();
      }
    });
    view = finder.findRequiredView(source, R.id.spnHeightUnit, "field 'spnHeightUnit' and method 'heightSpinnerChange'");
    target.spnHeightUnit = finder.castView(view, R.id.spnHeightUnit, "field 'spnHeightUnit'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.heightSpinnerChange(p2);
      }

      // Clearing the selection needs no handling, so this callback is left empty.
      @Override public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.spnWeightUnit, "field 'spnWeightUnit' and method 'weightSpinnerChange'");
    target.spnWeightUnit = finder.castView(view, R.id.spnWeightUnit, "field 'spnWeightUnit'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.weightSpinnerChange(p2);
      }

      @Override public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    // Tapping the gender field opens the target's gender dialog rather than the keyboard.
    view = finder.findRequiredView(source, R.id.etGender, "field 'etGender' and method 'GenderClick'");
    target.etGender = finder.castView(view, R.id.etGender, "field 'etGender'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.GenderClick();
      }
    });
    view = finder.findRequiredView(source, R.id.etFirstName, "field 'etFirstName'");
    target.etFirstName = finder.castView(view, R.id.etFirstName, "field 'etFirstName'");
    view = finder.findRequiredView(source, R.id.etLastName, "field 'etLastName'");
    target.etLastName = finder.castView(view, R.id.etLastName, "field 'etLastName'");
    view = finder.findRequiredView(source, R.id.etHeight_cm, "field 'etHeight_cm'");
    target.etHeight_cm = finder.castView(view, R.id.etHeight_cm, "field 'etHeight_cm'");
    view = finder.findRequiredView(source, R.id.etHeight_ft, "field 'etHeight_ft'");
    target.etHeight_ft = finder.castView(view, R.id.etHeight_ft, "field 'etHeight_ft'");
    view = finder.findRequiredView(source, R.id.etHeight_in, "field 'etHeight_in'");
    target.etHeight_in = finder.castView(view, R.id.etHeight_in, "field 'etHeight_in'");
    // The save button both fills btnSave and triggers target.save.
    view = finder.findRequiredView(source, R.id.btnSave, "field 'btnSave' and method 'save'");
    target.btnSave = finder.castView(view, R.id.btnSave, "field 'btnSave'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.save();
      }
    });
    view = finder.findRequiredView(source, R.id.tvNameText, "field 'tvNameText'");
    target.tvNameText = finder.castView(view, R.id.tvNameText, "field 'tvNameText'");
    view = finder.findRequiredView(source, R.id.tvBirthday, "field 'tvBirthday'");
    target.tvBirthday = finder.castView(view, R.id.tvBirthday, "field 'tvBirthday'");
  }

  @Override
  public void unbind(T target) {
    // Nulls each view field set in bind so the target no longer holds the views; the listeners
    // attached in bind stay on the views themselves.
    target.etWeightKg = null;
    target.etWeightLb = null;
    target.etBirthDate = null;
    target.spnHeightUnit = null;
    target.spnWeightUnit = null;
    target.etGender = null;
    target.etFirstName = null;
    target.etLastName = null;
    target.etHeight_cm = null;
    target.etHeight_ft = null;
    target.etHeight_in = null;
    target.btnSave = null;
    target.tvNameText = null;
    target.tvBirthday = null;
  }
}
