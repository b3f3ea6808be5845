/*
 * Shows an editable user profile form (name, birth date, gender, height, weight) and hands the
 * result to the host activity. The host must implement ProfileListener: onActivityCreated asks it
 * to refreshInfo, populateFields fills the form from a UserDataV7 record, and save validates the
 * form. save then passes height in centimetres and weight in kilograms to saveProfile together
 * with the chosen units. The unit spinners swap between metric and imperial fields and convert the
 * typed value, using a position kept in each spinner's tag to ignore selections the code itself
 * made. When the account is WeChat-linked, the name and birth date fields open the linking screen
 * instead of being edited.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.IntPair;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.custom_ui.RangedEditTextWithErrorIcon;
import com.tallavik.android.nabuutility.views.wechat.ActivityWeChatLinkStart;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.UserDataV7;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * The view fields below are filled by ButterKnife in onCreateView and read by every handler, so
 * none of them may be used before onCreateView has run.
 */
public class F_ProfileInfo extends Fragment {

    /**
     * Weight is entered in one of these two fields depending on weightUnit. The other field is
     * hidden, and setWeight writes both.
     */
    @Bind(R.id.etWeight_kg)
    RangedEditTextWithErrorIcon etWeightKg;
    @Bind(R.id.etWeight_lb)
    RangedEditTextWithErrorIcon etWeightLb;
    @Bind(R.id.btnBirthDate)
    EditText etBirthDate;
    @Bind(R.id.spnHeightUnit)
    Spinner spnHeightUnit;
    @Bind(R.id.spnWeightUnit)
    Spinner spnWeightUnit;
    @Bind(R.id.etGender)
    EditText etGender;
    @Bind(R.id.etFirstName)
    EditText etFirstName;
    @Bind(R.id.etLastName)
    EditText etLastName;
    @Bind(R.id.etHeight_cm)
    RangedEditTextWithErrorIcon etHeight_cm;
    @Bind(R.id.etHeight_ft)
    RangedEditTextWithErrorIcon etHeight_ft;
    @Bind(R.id.etHeight_in)
    RangedEditTextWithErrorIcon etHeight_in;
    @Bind(R.id.btnSave)
    Button btnSave;
    @Bind(R.id.tvNameText)
    TextView tvNameText;
    @Bind(R.id.tvBirthday)
    TextView tvBirthday;

    /**
     * #.# prints at most one fractional digit and drops a zero fraction, e.g. 72.46 becomes 72.5
     * and 72.0 becomes 72; onCreateView forces '.' as the separator.
     */
    DecimalFormat weightFormat = new DecimalFormat("#.#");
    DecimalFormat heightFormat = new DecimalFormat("#.#");
    ProfileListener listener;


    /**
     * Selected birth date. populateFields defaults it to 1 January 1990 when the record has none,
     * and the date picker replaces it.
     */
    Date birthDate;
    /**
     * Stays null until a record or the gender dialog supplies one; validateInputs rejects a null
     * gender.
     */
    Gender gender;
    /**
     * Units the user currently sees. getWeight and getHeight read the field that matches them, and
     * both units are sent to saveProfile.
     */
    FitnessUnit weightUnit, heightUnit;
    final int unsetValue = 99999;
    /**
     * Read from preferences in each onResume; when true, the name and birth date fields are not
     * edited here.
     */
    boolean isWeChatLinked = false;
    /**
     * Original label colours, captured in onCreateView so onResume can restore them after the
     * WeChat gray.
     */
    ColorStateList nameTextColors, birthdayTextColors;
    LayoutInflater inflater;
    /**
     * Set when any height field gets non-empty text, including text written by code.
     * heightSpinnerChange converts the height only when this is set, and then clears it.
     */
    boolean heightEdited = false;

    @Override
    public void onPause() {
        // Runs before super.onPause while btnSave is still in its window, since hideSoftKeyboard
        // needs that window's token.
        hideSoftKeyboard();
        super.onPause();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(btnSave.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ProfileListener, otherwise this cast throws ClassCastException
        // when the fragment attaches.
        listener = (ProfileListener) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so a detached fragment no longer calls the activity; populateFields returns
        // early while it is null.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_profile_info, container, false);
        ButterKnife.bind(this, v);
        this.inflater = inflater;
        // Captured before onResume can gray these labels, so the non-WeChat branch can restore
        // them.
        nameTextColors = tvNameText.getTextColors();
        birthdayTextColors = tvBirthday.getTextColors();

        // -2 marks the unit spinners as not yet set. hasSpinnerChanged ignores the first selection
        // event after this, and populateFields replaces the tag with the real position.
        spnWeightUnit.setTag(R.id.spinner_pos, -2);
        spnHeightUnit.setTag(R.id.spinner_pos, -2);

        // Forcing '.' keeps formatted weight and height free of locale decimal commas, e.g. 72.5
        // instead of 72,5.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        weightFormat.setDecimalFormatSymbols(symbols);
        heightFormat.setDecimalFormatSymbols(symbols);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks the host to reload profile data; this is skipped when no host is attached.
        if (listener != null)
            listener.refreshInfo();

        // Allowed input range per field. 999 kg and 300 cm are also the caps that setWeight,
        // setHeight and heightSpinnerChange apply when converting.
        etWeightLb.setRange(0, 2202.4f);
        etWeightKg.setRange(0, 999);
        etHeight_ft.setRange(0, 9);
        etHeight_in.setRange(0, 11);
        etHeight_cm.setRange(0, 300);


        // The three watchers share one rule: any non-empty text in a height field marks the height
        // as edited, while clearing a field never unsets the flag.
        etHeight_in.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(etHeight_in.getText().toString()))
                    heightEdited = true;
            }
        });
        etHeight_ft.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(etHeight_ft.getText().toString()))
                    heightEdited = true;
            }
        });
        etHeight_cm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(etHeight_cm.getText().toString()))
                    heightEdited = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so returning from the WeChat linking screen updates the form.
        isWeChatLinked = NabuPrefs.getBoolean2(getActivity(), "WECHAT_LOGIN");
        // Linked accounts get gray labels, no hints and non-focusable name fields; tapping a name
        // opens ActivityWeChatLinkStart instead of the keyboard.
        if (isWeChatLinked) {
            tvBirthday.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            tvNameText.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            etFirstName.setHint("");
            etLastName.setHint("");
            etFirstName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ActivityWeChatLinkStart.class));
                }
            });
            etLastName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ActivityWeChatLinkStart.class));
                }
            });
            etFirstName.setFocusable(false);
            etLastName.setFocusable(false);
        } else {
            // Undoes the linked state: it removes the redirect and makes the names editable again
            // (setFocusableInTouchMode(true) also makes a view focusable). It then restores the
            // saved colours and hints.
            etFirstName.setOnClickListener(null);
            etLastName.setOnClickListener(null);
            etFirstName.setFocusableInTouchMode(true);
            etLastName.setFocusableInTouchMode(true);
            tvNameText.setTextColor(nameTextColors);
            tvBirthday.setTextColor(birthdayTextColors);
            etFirstName.setHint(R.string.first);
            etLastName.setHint(R.string.last);
        }
    }

    public void populateFields(UserDataV7 userData) {
        // Nothing is shown without a record or without an attached host. The record's weight is
        // treated as kilograms and its height as centimetres by the conversions below.
        if (userData == null || listener == null)
            return;
        DateFormat dateFormat = AppUtils.getLongDateFormat();

        //bday
        birthDate = userData.GetBirthdate();
        // Calendar.getInstance keeps the current time of day, so the default is 1 January 1990
        // (MONTH 0 is January) at the current clock time.
        if (birthDate == null) {
            Calendar bDay = Calendar.getInstance();
            bDay.set(Calendar.YEAR, 1990);
            bDay.set(Calendar.MONTH, 0);
            bDay.set(Calendar.DAY_OF_MONTH, 1);
            birthDate = new Date();
            birthDate.setTime(bDay.getTimeInMillis());
        } // default value when no birthdate is set

        // For WeChat-linked accounts, names and birth date are not written here. Names are only
        // written when non-empty, so blanks in the record don't clear typed text.
        if (!isWeChatLinked) {
            if (!TextUtils.isEmpty(userData.GetFirstName()))
                etFirstName.setText(userData.GetFirstName());
            if (!TextUtils.isEmpty(userData.GetLastName()))
                etLastName.setText(userData.GetLastName());
            etBirthDate.setText(dateFormat.format(birthDate));
        }

        //gender
        if (userData.GetGender() != null)
            gender = userData.GetGender();
        // A null record gender keeps the previously selected one. Only male and female get a
        // label; any other value shows an empty field but still counts as set for validation.
        String genderFormat = "";
        if (gender != null && (gender == Gender.male || gender == Gender.female)) {
            genderFormat = gender == Gender.female ? getString(R.string.female) : getString(R.string.male);
        }
        etGender.setText(genderFormat);


        // The stored units decide which field of each pair is shown and which spinner position is
        // selected.
        weightUnit = userData.GetWeightFitnessUnit();
        heightUnit = userData.GetHeightFitnessUnit();

        float weightInKg = userData.GetWeight();
        float heightInCm = userData.GetHeight();


        // Each branch writes the spinner_pos tag before setSelection, so the selection event that
        // follows finds no change in hasSpinnerChanged and does not convert again. A zero weight
        // leaves the field empty instead of showing 0.
        if (weightUnit == FitnessUnit.Imperial) {
            String pounds = weightInKg == 0 ? "" : weightFormat.format(AppUtils.kilogramsToPounds(weightInKg));
            etWeightLb.setText(pounds + "");
            spnWeightUnit.setTag(R.id.spinner_pos, 0);
            spnWeightUnit.setSelection(0);
            etWeightLb.setVisibility(View.VISIBLE);
            etWeightKg.setVisibility(View.GONE);
        } else {
            etWeightKg.setText(weightInKg != 0 ? weightFormat.format(weightInKg) : "");
            spnWeightUnit.setTag(R.id.spinner_pos, 1);
            spnWeightUnit.setSelection(1);
            etWeightLb.setVisibility(View.GONE);
            etWeightKg.setVisibility(View.VISIBLE);
        }

        if (heightUnit == FitnessUnit.Imperial) {
            // Imperial shows feet and inches and also fills the hidden centimetre field from the
            // same value. Once the watchers from onActivityCreated exist, these setText calls also
            // set heightEdited.
            if (heightInCm != 0) {//show existing height
                IntPair heightImperial = AppUtils.centimetersToFeetInches(heightInCm);
                etHeight_in.setText(heightImperial.second + "");
                etHeight_ft.setText(heightImperial.first + "");
                etHeight_cm.setText(heightFormat.format(heightInCm));
            } else {//leave empty, not 0
                etHeight_in.setText("");
                etHeight_ft.setText("");
            }
            spnHeightUnit.setTag(R.id.spinner_pos, 0);
            spnHeightUnit.setSelection(0);
            etHeight_ft.setVisibility(View.VISIBLE);
            etHeight_cm.setVisibility(View.GONE);
            etHeight_in.setVisibility(View.VISIBLE);
        } else {
            // Metric also fills feet and inches when a height exists, but when the height is zero
            // it clears only the centimetre field.
            spnHeightUnit.setTag(R.id.spinner_pos, 1);
            spnHeightUnit.setSelection(1);
            if (heightInCm != 0) {
                IntPair heightImperial = AppUtils.centimetersToFeetInches(heightInCm);
                etHeight_in.setText(heightImperial.second + "");
                etHeight_ft.setText(heightImperial.first + "");
                etHeight_cm.setText(heightFormat.format(heightInCm));
            } else
                etHeight_cm.setText("");
            etHeight_ft.setVisibility(View.GONE);
            etHeight_cm.setVisibility(View.VISIBLE);
            etHeight_in.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btnSave)
    public void save() {
        // Nothing is sent unless every check in validateInputs passes. Height and weight go out in
        // centimetres and kilograms whatever unit is shown.
        if (validateInputs())
            listener.saveProfile(AppUtils.identity(etFirstName.getText().toString().trim()), AppUtils.identity(etLastName.getText().toString().trim()), birthDate, getHeight(), heightUnit, getWeight(), weightUnit, gender);
    }

    //read weight input depending on the selected unit and return weight in kgs
    private float getWeight() {
        // Imperial treats empty pound text as 0 and otherwise converts pounds to kilograms; metric
        // parses the kilogram text as is. A result of 0 or less fails validation.
        float weight = 0;
        if (weightUnit == FitnessUnit.Imperial) {
            weight = !TextUtils.isEmpty(etWeightLb.getText().toString().trim()) ? AppUtils.poundsToKilograms(AppUtils.parseNumber(etWeightLb.getText().toString().trim())) : 0;
        } else {
            weight = AppUtils.parseNumber(etWeightKg.getText().toString().trim());
        }
        return weight;
    }

    //read height input depending on the selected unit and return height in cm
    private float getHeight() {
        float height_cm = 0;
        if (heightUnit == FitnessUnit.Imperial) {
            // Feet go through Integer.parseInt, so that text must be a whole number; inches go
            // through parseNumber and may have a fraction.
            int height_ft = !TextUtils.isEmpty(etHeight_ft.getText().toString().trim()) ? Integer.parseInt(etHeight_ft.getText().toString().trim()) : 0;
            float height_in = !TextUtils.isEmpty(etHeight_in.getText().toString().trim()) ? AppUtils.parseNumber(etHeight_in.getText().toString().trim()) : 0;
            height_cm = AppUtils.feetInchesToCentimeters(height_ft, height_in);
        } else
            height_cm = AppUtils.parseNumber(etHeight_cm.getText().toString().trim());
        return height_cm;
    }

    /**
     * Stores the spinner's current position in its spinner_pos tag and reports a change only when
     * a real earlier position exists and differs. Example: tag -2, then position 1, gives false
     * and stores 1; a later 0 gives true and stores 0; selecting 0 again gives false.
     */
    public boolean hasSpinnerChanged(Spinner spinner) {
        int currVal = (int) spinner.getTag(R.id.spinner_pos);
        int newVal = spinner.getSelectedItemPosition();
        spinner.setTag(R.id.spinner_pos, newVal);
        return (currVal != -2 && currVal != newVal);
    }

    @OnItemSelected(R.id.spnHeightUnit)
    public void heightSpinnerChange(int pos) {
        // When heightEdited is false, only visibility and heightUnit change, and the newly shown
        // fields keep their existing text.
        if (hasSpinnerChanged(spnHeightUnit)) {
            float finalHeightCm = 0;
            if (pos == 0) {//change to imperial
                heightUnit = FitnessUnit.Imperial;
                etHeight_cm.setVisibility(View.GONE);
                etHeight_in.setVisibility(View.VISIBLE);
                etHeight_ft.setVisibility(View.VISIBLE);
                // Switching to imperial reads the centimetre field; an empty field leaves 0, which
                // setHeight turns into empty fields.
                if (!TextUtils.isEmpty(etHeight_cm.getText().toString()))
                    finalHeightCm = AppUtils.parseNumber(etHeight_cm.getText().toString());
            } else {//change to metric
                heightUnit = FitnessUnit.Metric;
                etHeight_cm.setVisibility(View.VISIBLE);
                etHeight_ft.setVisibility(View.GONE);
                etHeight_in.setVisibility(View.GONE);
                // Switching to metric builds centimetres from feet and inches, with empty parts as
                // 0, e.g. 5 ft and an empty inch field count as 5 ft 0 in.
                int height_ft = !TextUtils.isEmpty(etHeight_ft.getText().toString()) ? Integer.parseInt(etHeight_ft.getText().toString()) : 0;
                float height_in = !TextUtils.isEmpty(etHeight_in.getText().toString()) ? AppUtils.parseNumber(etHeight_in.getText().toString()) : 0;
                finalHeightCm = AppUtils.feetInchesToCentimeters(height_ft, height_in);
                if (finalHeightCm > 300)//trim to max bound (300cm)
                    finalHeightCm = 300;
            }
            if (heightEdited)
                setHeight(finalHeightCm);
            heightEdited = false;
            spnHeightUnit.setTag(pos);
        }
    }

    /**
     * Caps at 300 cm and clears all three fields for 0. Otherwise it writes the same height into
     * the centimetre field and the feet/inch pair, so both unit views agree.
     */
    private void setHeight(float heightInCm) {
        if (heightInCm > 300)
            heightInCm = 300;
        if (heightInCm == 0) {
            etHeight_ft.setText("");
            etHeight_cm.setText("");
            etHeight_in.setText("");
        } else {
            IntPair heightImperial = AppUtils.centimetersToFeetInches(heightInCm);
            etHeight_cm.setText(heightFormat.format(heightInCm));
            etHeight_in.setText(heightImperial.second + "");
            etHeight_ft.setText(heightImperial.first + "");
        }
    }

    @OnItemSelected(R.id.spnWeightUnit)
    public void weightSpinnerChange(int pos) {
        // Unlike height, weight is always rewritten on a real change. The field being hidden is
        // read, converted to kilograms and passed to setWeight, which fills both fields.
        if (hasSpinnerChanged(spnWeightUnit)) {
            float finalWeightInKg = 0;
            if (pos == 0) {//change to imperial
                weightUnit = FitnessUnit.Imperial;
                etWeightKg.setVisibility(View.GONE);
                etWeightLb.setVisibility(View.VISIBLE);
                //converting kg to lb
                if (!TextUtils.isEmpty(etWeightKg.getText().toString()))
                    finalWeightInKg = AppUtils.parseNumber(etWeightKg.getText().toString());
            } else {//change to metric
                weightUnit = FitnessUnit.Metric;
                etWeightKg.setVisibility(View.VISIBLE);
                etWeightLb.setVisibility(View.GONE);
                //converting lb to kg
                if (!TextUtils.isEmpty(etWeightLb.getText().toString()))
                    finalWeightInKg = AppUtils.poundsToKilograms(AppUtils.parseNumber(etWeightLb.getText().toString()));
            }
            setWeight(finalWeightInKg);
        }
    }

    /**
     * Zero clears both fields. Otherwise the weight is capped at 999 kg and rounded to one
     * decimal, e.g. 72.46 gives round(724.6) = 725, so 72.5 kg, and the pound field is derived
     * from that rounded value.
     */
    private void setWeight(float weightKg) {
        if (weightKg == 0) {
            etWeightKg.setText("");
            etWeightLb.setText("");
        } else {
            if (weightKg > 999)//trim to max bound (999kg)
                weightKg = 999;
            float floorKg = Math.round(weightKg * 10.0f) / 10.0f;
            float flooryLb = AppUtils.kilogramsToPounds(floorKg);
            etWeightKg.setText(weightFormat.format(floorKg));
            etWeightLb.setText(weightFormat.format(flooryLb));
        }
    }


    @OnClick(R.id.etGender)
    public void GenderClick() {
        // Builds a title-less dialog from d_gender; the current gender, if male or female, is
        // pre-checked.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.d_gender);


        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rgGender);
        final RadioButton rbMale = (RadioButton) dialog.findViewById(R.id.rbMale);
        final RadioButton rbFemale = (RadioButton) dialog.findViewById(R.id.rbFemale);

        if (gender != null) {
            if (gender == Gender.female)
                rbFemale.setChecked(true);
            else if (gender == Gender.male)
                rbMale.setChecked(true);
        }

        TextView tvDone = (TextView) dialog.findViewById(R.id.tvDone);
        // Done stores the checked choice in gender and the label. With nothing checked both stay
        // unchanged, and the dialog still closes.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radioGroup.getCheckedRadioButtonId() == R.id.rbFemale) {
                    etGender.setText(R.string.female);
                    gender = Gender.female;
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.rbMale) {
                    etGender.setText(R.string.male);
                    gender = Gender.male;
                }
                Logger.e("Gender" + etGender.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @OnClick(R.id.btnBirthDate)
    public void birthDate() {
        // Linked accounts leave the birth date to the WeChat flow and open the linking screen
        // instead.
        if (isWeChatLinked) {
            startActivity(new Intent(getActivity(), ActivityWeChatLinkStart.class));
        } else {
            // The picker opens on the current birthDate, or on today if none is set.
            Calendar calendar = Calendar.getInstance();
            if (birthDate != null)
                calendar.setTime(birthDate);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.CalendarDialogTheme, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    DateFormat dateFormat = AppUtils.getLongDateFormat();
                    // A new Calendar keeps the current time of day, so the stored date carries the
                    // clock time at which it was picked.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, monthOfYear, dayOfMonth);
                    etBirthDate.setText(dateFormat.format(calendar.getTime()));
                    birthDate = calendar.getTime();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());//no dates in the future

            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, -110);//set max age limit to 110
            datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis() - 1000);//pad some millis for the case of a user who is 110 years old

            datePickerDialog.show();
        }
    }


    /**
     * Checks every field instead of stopping at the first failure, so all invalid fields get their
     * error marks, and one message dialog is shown at the end. The general message is used unless
     * a future birth date replaces it.
     */
    private boolean validateInputs() {
        String message = getString(R.string.please_fill_all_fields_correctly_);
        String msgToDisplay = message;
        boolean isValid = true;

        // Names are only required when the account is not WeChat-linked.
        if (!isWeChatLinked) {
            if (TextUtils.isEmpty(AppUtils.identity(etFirstName.getText().toString().trim())) || TextUtils.isEmpty(AppUtils.identity(etFirstName.getText().toString().trim()))) {
                etFirstName.setError(getString(R.string.you_need_to_enter_your_name_));
                isValid = false;
            }

            if (TextUtils.isEmpty(AppUtils.identity(etLastName.getText().toString().trim())) || TextUtils.isEmpty(AppUtils.identity(etLastName.getText().toString().trim()))) {
                etLastName.setError(getString(R.string.you_need_to_enter_your_name_));
                isValid = false;
            }
        }


        // populateFields sets a default date, so birthDate is null only if it never got past its
        // early return.
        if (birthDate == null) {
            etBirthDate.setError(getString(R.string.date_not_be_future_));
            msgToDisplay = message;
            isValid = false;
        }

        if (birthDate != null && birthDate.getTime() > System.currentTimeMillis()) {
            etBirthDate.setError(getString(R.string.date_not_be_future_));
            message = getString(R.string.date_not_be_future_);
            msgToDisplay = message;
            isValid = false;
        }


        // The error goes on the inch field when the imperial fields are shown and on the
        // centimetre field otherwise, and the other field's error is cleared.
        if (getHeight() <= 0) {
            if (etHeight_ft.getVisibility() == View.VISIBLE) {
                etHeight_in.setError(getString(R.string.height_entry_validation_error));
                etHeight_cm.setError(null);
            } else {
                etHeight_cm.setError(getString(R.string.height_entry_validation_error));
                etHeight_in.setError(null);
            }
            isValid = false;
        } else etHeight_in.setError(null);
        // A height above 300 cm fails in either unit, but the error mark is only drawn on the inch
        // field when it is visible; in metric only the dialog reports it.
        if (getHeight() > 300) {
            if (etHeight_in.getVisibility() == View.VISIBLE) {
                etHeight_in.setError(getString(R.string.high_more_than_300));
            }
            isValid = false;
        }

        //Weight
        if (getWeight() <= 0) {
            // The error is placed on whichever weight field is visible, and the hidden one is
            // cleared.
            if (etWeightLb.getVisibility() == View.VISIBLE) {
                etWeightKg.setError(null);
                etWeightLb.setError(getString(R.string.weight_entry_validation_error));
            } else {
                etWeightLb.setError(null);
                etWeightKg.setError(getString(R.string.weight_entry_validation_error));
            }
            isValid = false;
        }

        //gender
        if (gender == null) {
            // Gender must have been set from the record or from the dialog.
            etGender.setError(getString(R.string.gender_field_validation_error));
            isValid = false;
        }

        if (!isValid)
            DialogHelper.showMessage(getActivity(), msgToDisplay);

        return isValid;
    }

    /**
     * Implemented by the host activity. saveProfile receives height in centimetres and weight in
     * kilograms along with the units the user chose, and refreshInfo is called from
     * onActivityCreated.
     */
    public interface ProfileListener {
        void saveProfile(String firstName, String lastName, Date birthday, float height, FitnessUnit heightUnit, float weight, FitnessUnit weightUnit, Gender gender);

        void refreshInfo();
    }
}
