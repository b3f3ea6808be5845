/*
 * Collects a user's name, gender, birth date, height and weight, and lets each measure switch
 * between imperial fields (feet and inches, pounds) and metric fields (centimetres, kilograms).
 * The host activity must implement AboutYouListener; onReady tells it the views are bound, it may
 * then call populate to fill the form from stored UserDataV7, and saveProfile validates the input,
 * writes it into that same object and passes it back through onSaveProfile. Each unit spinner
 * keeps its last position in a view tag under R.id.spinner_pos, and the selection handlers compare
 * against it so that only a real unit switch converts the entered value. Weight is always stored
 * in kilograms and height in centimetres, whatever unit is shown.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.tallavik.android.nabu.controller.models.IntPair;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.custom_ui.RangedEditTextWithErrorIcon;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.UserDataV7;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class F_AboutYou extends Fragment
{
    /**
     * The host activity implements this, and onAttach casts it; onReady fires from
     * onActivityCreated once the views are bound, and onSaveProfile receives the filled userData
     * only after validate passes.
     */
    public interface AboutYouListener
    {
        void onSaveProfile(UserDataV7 userData);
        void onReady();
    }

    /**
     * Only one height input set is visible at a time, either feet plus inches or centimetres,
     * chosen by heightUnit.
     */
    @Bind(R.id.etHeight_cm) RangedEditTextWithErrorIcon etHeight_cm;
    @Bind(R.id.etHeight_in) RangedEditTextWithErrorIcon etHeight_in;
    @Bind(R.id.etHeight_ft) RangedEditTextWithErrorIcon etHeight_ft;

    @Bind(R.id.etWeight_kg) RangedEditTextWithErrorIcon etWeightKg;
    @Bind(R.id.etWeight_lb) RangedEditTextWithErrorIcon etWeightLb;

    @Bind(R.id.btnBirthDate) EditText etBirthDate;

    @Bind(R.id.spnHeightUnit) Spinner spnHeightUnit;

    @Bind(R.id.spnWeightUnit) Spinner spnWeightUnit;

    @Bind(R.id.etGender) EditText etGender;

    @Bind(R.id.etFirstName) EditText etFirstName;
    @Bind(R.id.etLastName) EditText etLastName;

    // Set once a height field receives text; the height is only converted on a unit switch then.
    boolean heightEdited = false;

    AboutYouListener listener;

    /**
     * These track which input is showing and are written into userData on save; populate and the
     * spinner handlers change them.
     */
    FitnessUnit weightUnit = FitnessUnit.Imperial;
    FitnessUnit heightUnit = FitnessUnit.Imperial;

    LayoutInflater layoutInflater;

    /**
     * Each pattern keeps at most one decimal, so 72.46 becomes "72.5"; onCreateView forces '.' as
     * the separator so the text does not depend on the device locale.
     */
    DecimalFormat weightFormat = new DecimalFormat("#.#");
    DecimalFormat heightFormat = new DecimalFormat("#.#");

    Gender gender;
    Date birthday;

    /**
     * populate swaps in the caller's object, so after that saveProfile writes into the caller's
     * own instance and not into a new copy.
     */
    UserDataV7 userData;

    public F_AboutYou()
    {
        userData = new UserDataV7();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.f_about_you, container, false);

        ButterKnife.bind(this, view);

        layoutInflater = inflater;

        // -2 marks a spinner as not yet seen, so isSpinnerChanged treats the spinner's first
        // selection event as setup and performs no unit conversion.
        spnWeightUnit.setTag(R.id.spinner_pos, -2);
        spnHeightUnit.setTag(R.id.spinner_pos, -2);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        weightFormat.setDecimalFormatSymbols(symbols);
        heightFormat.setDecimalFormatSymbols(symbols);

        // Default birth date is January 1, 1990; Calendar months start at 0. birthDate needs
        // birthday to be non-null, and this call guarantees it.
        setBirthDate(1990, 0, 1);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (listener != null)
        {
            // onReady fires before the text watchers below are added, so any text that populate
            // sets during this call does not set heightEdited.
            listener.onReady();
        }

        // input ranges
        etWeightLb.setRange(0, 2202.4f);

        etWeightKg.setRange(0, 999);

        etHeight_ft.setRange(0, 9);
        // Inches stop at 11 because 12 inches make a foot.
        etHeight_in.setRange(0, 11);

        etHeight_cm.setRange(0, 300);

        etHeight_in.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only non-empty text sets the flag, and nothing here clears it, so emptying a
                // field afterwards leaves it true.
                if (! TextUtils.isEmpty(etHeight_in.getText().toString()))
                {
                    heightEdited = true;
                }
            }
        });

        etHeight_ft.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (! TextUtils.isEmpty(etHeight_ft.getText().toString()))
                {
                    heightEdited = true;
                }
            }
        });

        etHeight_cm.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!TextUtils.isEmpty(etHeight_cm.getText().toString()))
                {
                    heightEdited = true;
                }
            }
        });
    }

    public void populate(UserDataV7 existingData)
    {
        // A null argument leaves both the form and userData unchanged.
        if (existingData != null)
        {
            userData = existingData;

            DateFormat longDateFormat = AppUtils.getLongDateFormat();

            if (!TextUtils.isEmpty(userData.GetFirstName()))
            {
                etFirstName.setText(userData.GetFirstName());
            }

            if (!TextUtils.isEmpty(userData.GetLastName()))
            {
                etLastName.setText(userData.GetLastName());
            }

            // read gender, keep the current one if none is stored
            String strGender;
            // A stored gender replaces the current one, but a null stored gender keeps whatever
            // was already chosen. Any value other than female, including null, shows the male
            // label, while validate still rejects a null gender.
            if (userData.GetGender() != null)
            {
                gender = userData.GetGender();
            }
            if (gender == Gender.female)
            {
                strGender = getString(R.string.female);
            }
            else
            {
                strGender = getString(R.string.male);
            }

            birthday = userData.GetBirthdate();
            // A missing birth date falls back to January 1, 1990, keeping the current time of day
            // from Calendar.getInstance.
            if (birthday == null)
            {
                Calendar birthcal = Calendar.getInstance();
                birthcal.set(Calendar.YEAR, 1990);
                birthcal.set(Calendar.MONTH, 0);
                birthcal.set(Calendar.DAY_OF_MONTH, 1);

                birthday = new Date();
                birthday.setTime(birthcal.getTimeInMillis());
            }
            String strBirthday = longDateFormat.format(birthday);

            etBirthDate.setText(strBirthday);
            etGender.setText(strGender);

            weightUnit = userData.GetWeightFitnessUnit();
            heightUnit = userData.GetHeightFitnessUnit();

            float kg = userData.GetWeight();
            float cm = userData.GetHeight();

            if (weightUnit == FitnessUnit.Imperial)
            {
                // A zero weight leaves the field empty so the user sees no number; stored
                // kilograms are converted to pounds for display.
                if (kg != 0)
                {
                    etWeightLb.setText("" + weightFormat.format(AppUtils.kilogramsToPounds(kg)));
                }

                // The tag is set to the same position as the selection, so the selection event
                // that follows sees no change and does not convert the value just loaded.
                spnWeightUnit.setTag(R.id.spinner_pos, 0);
                spnWeightUnit.setSelection(0);

                etWeightLb.setVisibility(View.VISIBLE);
                etWeightKg.setVisibility(View.GONE);
            }
            else
            {
                if (kg != 0)
                {
                    etWeightKg.setText(weightFormat.format(kg));
                }

                spnWeightUnit.setTag(R.id.spinner_pos, 1);
                spnWeightUnit.setSelection(1);

                etWeightLb.setVisibility(View.GONE);
                etWeightKg.setVisibility(View.VISIBLE);
            }

            if (heightUnit == FitnessUnit.Imperial)
            {
                if (cm != 0)
                {
                    // first is used as feet and second as inches.
                    IntPair intPair = AppUtils.centimetersToFeetInches(cm);
                    etHeight_in.setText("" + intPair.second);
                    etHeight_ft.setText("" + intPair.first);
                }

                spnHeightUnit.setTag(R.id.spinner_pos, 0);
                spnHeightUnit.setSelection(0);

                etHeight_ft.setVisibility(View.VISIBLE);
                etHeight_cm.setVisibility(View.GONE);
                etHeight_in.setVisibility(View.VISIBLE);
            }
            else
            {
                spnHeightUnit.setTag(R.id.spinner_pos, 1);
                spnHeightUnit.setSelection(1);

                if (cm != 0)
                {
                    etHeight_cm.setText(heightFormat.format(cm));
                }

                etHeight_ft.setVisibility(View.GONE);
                etHeight_cm.setVisibility(View.VISIBLE);
                etHeight_in.setVisibility(View.GONE);
            }
        }
    }

    @OnClick(R.id.btnWhyYouAsk)
    public void whyAreYouAskingThis()
    {
        DialogHelper.showTitledMessage(getActivity(), R.string.why_are_we_asking_this, R.string.why_are_we_asking_this_message_);
    }

    @OnClick(R.id.btnBirthDate)
    public void birthDate()
    {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on the current birthday.
        calendar.setTime(birthday);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.CalendarDialogTheme, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                setBirthDate(year, month, day);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The picker allows dates from 110 years ago (less one second) up to now.
        dialog.getDatePicker().setMaxDate(new Date().getTime());

        Calendar minCal;
        minCal = Calendar.getInstance();
        minCal.add(Calendar.YEAR, -110);
        dialog.getDatePicker().setMinDate(minCal.getTimeInMillis() - 1000);

        dialog.show();
    }

    private void setBirthDate(int year, int month, int day)
    {
        DateFormat longDateFormat = AppUtils.getLongDateFormat();

        Calendar newCal = Calendar.getInstance();
        // set changes only the date; the hour, minute and second keep the values from
        // Calendar.getInstance.
        newCal.set(year, month, day);

        etBirthDate.setText(longDateFormat.format(newCal.getTime()));
        birthday = newCal.getTime();
    }

    /**
     * Stores the current selection as the new old position and returns true only when a previous
     * position exists and differs. Example: tag -2 and selection 0 gives false and stores 0; the
     * user then picks 1, which gives true and stores 1. Because the tag is updated on every call,
     * a second call with no new selection returns false.
     */
    public boolean isSpinnerChanged(Spinner spinner)
    {
        int oldPos = (int)spinner.getTag(R.id.spinner_pos);
        int newPos = spinner.getSelectedItemPosition();

        spinner.setTag(R.id.spinner_pos, newPos);

        return (oldPos != -2 && oldPos != newPos);
    }

    @SuppressWarnings("unused")
    @OnItemSelected(R.id.spnHeightUnit)
    public void heightSpinnerChange(int position)
    {
        // heightVal is always in centimetres: from the cm field when switching to imperial, or
        // converted from feet and inches when switching to metric.
        float heightVal = 0;
        if (isSpinnerChanged(spnHeightUnit))
        {
            if (position == 0)
            {
                heightUnit = FitnessUnit.Imperial;

                etHeight_cm.setVisibility(View.GONE);
                etHeight_in.setVisibility(View.VISIBLE);
                etHeight_ft.setVisibility(View.VISIBLE);

                if (! TextUtils.isEmpty(etHeight_cm.getText().toString()))
                {

                    heightVal = AppUtils.parseNumber(etHeight_cm.getText().toString());
                }
            }
            else
            {
                heightUnit = FitnessUnit.Metric;

                etHeight_cm.setVisibility(View.VISIBLE);
                etHeight_ft.setVisibility(View.GONE);
                etHeight_in.setVisibility(View.GONE);

                int feet = 0;
                float inches = 0.0f;

                if (! TextUtils.isEmpty(etHeight_ft.getText().toString()))
                {

                    try
                    {
                        feet = Integer.parseInt(etHeight_ft.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (! TextUtils.isEmpty(etHeight_in.getText().toString()))
                {

                    try
                    {
                        inches = Float.parseFloat(etHeight_in.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }

                heightVal = AppUtils.feetInchesToCentimeters(feet, inches);
                // A converted height above 300 cm is clamped to 300, the cm field's upper range.
                if (heightVal > 300)
                {
                    heightVal = 300;
                }
            }

            // If no height was typed since the last switch, the fields are left unchanged rather
            // than filled with a converted 0.
            if (heightEdited)
            {
                displayHeight(heightVal);
            }

            // This reset must come after displayHeight, because its setText calls fire the
            // watchers and would set the flag back to true.
            heightEdited = false;

            // This writes the spinner's plain tag, which is separate from the R.id.spinner_pos tag
            // read by isSpinnerChanged.
            spnHeightUnit.setTag(position);
        }
    }

    private void displayHeight(float heightCm)
    {
        // Zero clears every height field; any other value fills both the metric and the imperial
        // fields, so each unit already shows text when selected.
        if (heightCm == 0)
        {
            etHeight_cm.setText("");
            etHeight_ft.setText("");
            etHeight_in.setText("");
        }
        else
        {
            DecimalFormat format = new DecimalFormat("#");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format.setDecimalFormatSymbols(symbols);

            IntPair intPair = AppUtils.centimetersToFeetInches(heightCm);

            etHeight_cm.setText(heightFormat.format(heightCm));
            etHeight_ft.setText("" + intPair.first);
            etHeight_in.setText("" + intPair.second);
        }
    }

    private float getHeight()
    {
        // Returns centimetres for whichever unit is active; an empty or unparsable part counts as
        // 0, so "5" feet with empty inches is converted as 5 ft 0 in.
        float heightCm = 0;
        if (heightUnit == FitnessUnit.Imperial)
        {
            int foot = 0;
            float inch = 0;
            if (! TextUtils.isEmpty(etHeight_ft.getText().toString().trim()))
            {
                try
                {
                    foot = Integer.parseInt(etHeight_ft.getText().toString().trim());
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }

            if (! TextUtils.isEmpty(etHeight_in.getText().toString().trim()))
            {
                try
                {
                    inch = Float.parseFloat(etHeight_in.getText().toString().trim());
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }

            heightCm = AppUtils.feetInchesToCentimeters(foot, inch);
        }
        else
        {
            heightCm = AppUtils.parseNumber(etHeight_cm.getText().toString().trim());
        }

        return heightCm;
    }

    @SuppressWarnings("unused")
    @OnItemSelected(R.id.spnWeightUnit)
    public void weightSpinnerChange(int position)
    {
        // Unlike height, weight is always redisplayed on a real switch, and any value entered
        // earlier is carried over in kilograms.
        float weight = 0;

        if (isSpinnerChanged(spnWeightUnit))
        {
            if (position == 0)
            {
                etWeightKg.setVisibility(View.GONE);
                etWeightLb.setVisibility(View.VISIBLE);

                weightUnit = FitnessUnit.Imperial;

                if (! TextUtils.isEmpty(etWeightKg.getText().toString()))
                {

                    weight = AppUtils.parseNumber(etWeightKg.getText().toString());
                }
            }
            else
            {
                etWeightKg.setVisibility(View.VISIBLE);
                etWeightLb.setVisibility(View.GONE);

                weightUnit = FitnessUnit.Metric;

                if (! TextUtils.isEmpty(etWeightLb.getText().toString()))
                {
                    float pounds = AppUtils.parseNumber(etWeightLb.getText().toString());

                    weight = AppUtils.poundsToKilograms(pounds);
                }
            }

            displayWeight(weight);
        }
    }

    private void displayWeight(float weight)
    {
        if (weight == 0)
        {
            etWeightKg.setText("");
            etWeightLb.setText("");
        }
        else
        {
            DecimalFormat format = new DecimalFormat("#.#");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format.setDecimalFormatSymbols(symbols);

            // Rounds to one decimal: 70.26 × 10 = 702.6, which rounds to 703, and 703 / 10 gives
            // 70.3. The pound field is then derived from the rounded kilograms.
            weight = (float) Math.round(weight * 10) / 10;

            etWeightKg.setText(format.format(weight));
            etWeightLb.setText(format.format(AppUtils.kilogramsToPounds(weight)));
        }
    }


    private float getWeight()
    {
        if (weightUnit == FitnessUnit.Imperial)
        {
            // An empty pound field gives 0, which validate rejects.
            if (! TextUtils.isEmpty(etWeightLb.getText().toString().trim()))
            {
                float pounds = AppUtils.parseNumber(etWeightLb.getText().toString().trim());
                return AppUtils.poundsToKilograms(pounds);
            }
            return 0;
        }

        return AppUtils.parseNumber(etWeightKg.getText().toString().trim());
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.etGender)
    public void GenderClick()
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.d_gender);

        RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.rgGender);
        RadioButton rbMale = (RadioButton)dialog.findViewById(R.id.rbMale);
        RadioButton rbFemale = (RadioButton)dialog.findViewById(R.id.rbFemale);
        TextView tvDone = (TextView)dialog.findViewById(R.id.tvDone);

        // The matching radio button is pre-checked; with no gender chosen, neither button is
        // checked.
        if (gender == Gender.female)
        {
            rbFemale.setChecked(true);
        }
        else if (gender == Gender.male)
        {
            rbMale.setChecked(true);
        }

        tvDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Done with nothing checked leaves both the gender and its label unchanged, but
                // still closes the dialog.
                if (radioGroup.getCheckedRadioButtonId() == R.id.rbFemale)
                {
                    etGender.setText(R.string.female);

                    gender = Gender.female;
                }
                else if (radioGroup.getCheckedRadioButtonId() == R.id.rbMale)
                {
                    etGender.setText(R.string.male);

                    gender = Gender.male;
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnSave)
    public void saveProfile()
    {
        // Invalid input, or no attached listener, ends the save silently apart from the errors
        // that validate shows.
        if (!validate() || listener == null)
        {
            return;
        }

        String firstName = AppUtils.identity(etFirstName.getText().toString().trim());
        String lastName = AppUtils.identity(etLastName.getText().toString().trim());
        // Weight goes in as kilograms and height as centimetres, with the chosen units stored
        // beside them so populate can show the same fields again.
        float weightKg = getWeight();
        float heightCm = getHeight();

        userData.SetFirstName(firstName);
        userData.SetLastName(lastName);
        userData.SetWeightFitnessUnit(weightUnit);
        userData.SetHeightFitnessUnit(heightUnit);
        userData.SetWeight(weightKg);
        userData.SetHeight(heightCm);
        userData.SetBirthdate(birthday);
        userData.SetGender(gender);
        // Location, timezone and push notifications are always turned on here, and country and
        // timezone come from the device.
        userData.SetAutoLocation(true);
        userData.SetAutoTimezone(true);
        userData.SetPushNotification(true);
        userData.SetCountry(AppUtils.getDeviceCountry(getActivity()));
        userData.SetTimezone(TimeZone.getDefault().getID());

        listener.onSaveProfile(userData);
    }

    private boolean validate()
    {
        // Every check runs instead of stopping at the first failure, so all bad fields show errors
        // together; the single dialog uses the general message unless a future birth date replaces
        // it.
        String message = getString(R.string.please_fill_all_fields_correctly_);
        boolean isValid = true;

        if (TextUtils.isEmpty(etFirstName.getText().toString().trim()) ||
                TextUtils.isEmpty(AppUtils.identity(etFirstName.getText().toString().trim())))
        {
            etFirstName.setError(getString(R.string.you_need_to_enter_your_name_));
            isValid = false;
        }

        if (TextUtils.isEmpty(etLastName.getText().toString().trim()) ||
                TextUtils.isEmpty(AppUtils.identity(etLastName.getText().toString().trim())))
        {
            etLastName.setError(getString(R.string.you_need_to_enter_your_name_));
            isValid = false;
        }

        if (birthday.getTime() > System.currentTimeMillis())
        {
            etBirthDate.setError(getString(R.string.date_not_be_future_));
            message = getString(R.string.date_not_be_future_);
            isValid = false;
        }

        // A height error goes on the inch field or the cm field, whichever unit is active; a valid
        // height clears only the inch field's error.
        if (getHeight() <= 0)
        {
            if (heightUnit == FitnessUnit.Imperial)
            {
                etHeight_in.setError(getString(R.string.height_entry_validation_error));
            }
            else
            {
                etHeight_cm.setError(getString(R.string.height_entry_validation_error));
            }
            isValid = false;
        }
        else
        {
            etHeight_in.setError(null);
        }

        // This error is shown only when the inch field is visible; in metric the form is still
        // marked invalid, with no field error.
        if (getHeight() > 300)
        {
            if (etHeight_in.getVisibility() == View.VISIBLE)
            {
                etHeight_in.setError(getString(R.string.high_more_than_300));
            }
            isValid = false;
        }

        if (getWeight() <= 0)
        {
            if (weightUnit == FitnessUnit.Imperial)
            {
                etWeightLb.setError(getString(R.string.weight_entry_validation_error));
            }
            else
            {
                etWeightKg.setError(getString(R.string.weight_entry_validation_error));
            }
            isValid = false;
        }

        if (gender == null)
        {
            etGender.setError(getString(R.string.gender_field_validation_error));
            isValid = false;
        }

        if (!isValid)
        {
            DialogHelper.showMessage(getActivity(), message);
        }

        return isValid;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement AboutYouListener.
        listener = (AboutYouListener) activity;
    }

    @Override
    public void onDetach()
    {
        // Clearing the listener makes saveProfile a no-op once the fragment is detached.
        listener = null;

        super.onDetach();
    }
}
