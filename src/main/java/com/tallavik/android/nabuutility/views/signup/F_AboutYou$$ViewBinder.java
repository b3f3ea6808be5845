/*
 * Connects the about-you layout to its fragment: bind looks up each view by id in source, casts it
 * to the declared field type, stores it on the target, and attaches listeners that forward clicks
 * and spinner selections to the target's handler methods. Views that serve as both field and
 * trigger, such as the birth date box and the two unit spinners, are looked up once and given both
 * roles. bind must run before the target touches any of these fields, and unbind sets them back to
 * null afterwards.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.RangedEditTextWithErrorIcon;

public class F_AboutYou$$ViewBinder<T extends com.tallavik.android.nabuutility.views.signup.F_AboutYou> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView reports an error naming the description string when the id is not found in
    // source, so every id used here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.etWeight_kg, "field 'etWeightKg'");
    target.etWeightKg = finder.castView(view, R.id.etWeight_kg, "field 'etWeightKg'");
    view = finder.findRequiredView(source, R.id.etWeight_lb, "field 'etWeightLb'");
    target.etWeightLb = finder.castView(view, R.id.etWeight_lb, "field 'etWeightLb'");
    // The single btnBirthDate view fills the etBirthDate field and also receives the click that
    // opens the date picker.
    view = finder.findRequiredView(source, R.id.btnBirthDate, "field 'etBirthDate' and method 'birthDate'");
    target.etBirthDate = finder.castView(view, R.id.btnBirthDate, "field 'etBirthDate'");
    // DebouncingOnClickListener drops a click that arrives before it re-enables itself, so a quick
    // double tap reaches birthDate only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.birthDate();
        }
      });
    // Only the selected position is forwarded; the target compares it with the position it stored
    // earlier to decide whether a unit change really happened.
    view = finder.findRequiredView(source, R.id.spnHeightUnit, "field 'spnHeightUnit' and method 'heightSpinnerChange'");
    target.spnHeightUnit = finder.castView(view, R.id.spnHeightUnit, "field 'spnHeightUnit'");
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
          target.heightSpinnerChange(position);
        }
        // Clearing the selection is ignored on purpose; neither unit handler needs to run when
        // nothing is selected.
        @Override
        public void onNothingSelected(
          AdapterView<?> parent
        ) {
        }
      });
    view = finder.findRequiredView(source, R.id.spnWeightUnit, "field 'spnWeightUnit' and method 'weightSpinnerChange'");
    target.spnWeightUnit = finder.castView(view, R.id.spnWeightUnit, "field 'spnWeightUnit'");
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
          target.weightSpinnerChange(position);
        }
        @Override
        public void onNothingSelected(
          AdapterView<?> parent
        ) {
        }
      });
    view = finder.findRequiredView(source, R.id.etGender, "field 'etGender' and method 'GenderClick'");
    target.etGender = finder.castView(view, R.id.etGender, "field 'etGender'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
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
    // This button and btnSave get click handlers but no fields, so unbind has nothing to clear for
    // them.
    view = finder.findRequiredView(source, R.id.btnWhyYouAsk, "method 'whyAreYouAskingThis'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.whyAreYouAskingThis();
        }
      });
    view = finder.findRequiredView(source, R.id.btnSave, "method 'saveProfile'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View v
        ) {
          target.saveProfile();
        }
      });
  }

  /**
   * Clears exactly the eleven view fields assigned in bind; the click and selection listeners are
   * not removed from the views.
   */
  @Override
  public void unbind(T target) {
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
  }
}
