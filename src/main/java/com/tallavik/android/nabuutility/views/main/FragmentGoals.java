/*
 * Lets the user view and edit four fitness goals (steps, distance, calories, active minutes) and
 * pick which one is the main goal. onActivityCreated loads the stored Goals and sets input ranges,
 * onResume fills the fields from them, and save validates the input, stores it through
 * PairingManager, notifies the hosting activity through GoalsChangeListener and sends it to the
 * server when a network is present. Distance is kept in goals in meters but edited in kilometers
 * or miles depending on the user's unit. selectedGoalIndex is shared by the mainGoal dialog and
 * save, and is zero-based while Goals.mainGoal is one-based.
 */
package com.tallavik.android.nabuutility.views.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.Menu;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.custom_ui.RangedEditText;
import com.tallavik.synapsesdk.FitnessUnit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;

public class FragmentGoals extends Fragment {

    /**
     * Implemented by the hosting activity; onAttach obtains it by casting the activity, and save
     * calls it after the goals or the device menu settings change.
     */
    public interface GoalsChangeListener {
        void onGoalsChanged(Goals goals);
        void onSettingsChanged(NabuSettings settings);
    }

    /**
     * Null when the activity does not implement GoalsChangeListener or after onDetach, so every
     * call through it is guarded.
     */
    GoalsChangeListener listener;

    @Bind(R.id.etSteps)
    RangedEditText etSteps;

    @Bind(R.id.etDistance)
    RangedEditText etDistance;

    @Bind(R.id.etCalories)
    RangedEditText etCalories;

    @Bind(R.id.etActiveMinutes)
    RangedEditText etActiveMinutes;

    @Bind(R.id.tvDistanceUnit)
    TextView tvDistanceUnit;

    @Bind(R.id.tvMainGoalValue)
    TextView tvMainGoalValue;

    ServiceProvider api;
    /**
     * Set in populateViews and read in save to decide whether the entered distance is in miles and
     * must be converted to kilometers.
     */
    FitnessUnit distanceUnit;

    /**
     * Indexed by selectedGoalIndex, so its order must match Goals.mainGoal minus one and the case
     * numbers in save, e.g. index 1 is distance and mainGoal 2.
     */
    String[] goalNames;

    ProgressDialog progressDialog;

    Goals goals = null;

    int selectedGoalIndex;

    /**
     * Keeps at most two decimals, e.g. 3.456 is shown as "3.46" and 5.0 as "5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_goals, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built once and shown while saving; it cannot be cancelled, so it stays up until one of
        // the save paths dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.saving_goals));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        api = ServiceLocator.getInstance().getServiceProvider();

        goalNames = new String[] {
                getString(R.string.steps),
                getString(R.string.distance),
                getString(R.string.calories_burned),
                getString(R.string.active_minutes)
        };

        goals = PairingManager.getInstance().getGoals(getActivity());

        // A new Goals is used when none is stored, and its mainGoal still feeds selectedGoalIndex
        // below.
        if (goals == null)
            goals = new Goals();

        // Turns the one-based mainGoal into a zero-based index into goalNames, e.g. mainGoal 3
        // gives index 2, calories burned.
        selectedGoalIndex = goals.mainGoal - 1;

        etSteps.setRange(Goals.GOAL_MIN_VALUE, Goals.GOAL_MAX_VALUE);
        etCalories.setRange(Goals.GOAL_MIN_VALUE, Goals.GOAL_MAX_VALUE);
        // This distance range is only a starting value; populateViews sets it again once the
        // distance unit is known.
        etDistance.setRange(Goals.GOAL_MIN_VALUE, Goals.GOAL_MAX_DISTANCE);
        etActiveMinutes.setRange(Goals.GOAL_MIN_VALUE, Goals.GOAL_MAX_ACTIVE_MINUTES);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Forcing '.' as the separator keeps the formatted distance readable by Double.parseDouble
        // in save, whatever the device locale.
        symbols.setDecimalSeparator('.');

        decimalFormat.setDecimalFormatSymbols(symbols);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the fields are rewritten from goals and any edits that were not
        // saved are replaced.
        populateViews();
    }

    private void populateViews() {
        if (goals != null) {
            tvMainGoalValue.setText(goalNames[selectedGoalIndex]);

            etSteps.setText("" + goals.steps);
            etCalories.setText("" + goals.calories);
            etActiveMinutes.setText("" + goals.activeMinutes);

            // The distance unit follows the unit stored for the user's height.
            distanceUnit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();

            // fall back to imperial when no unit is set
            if (distanceUnit == null) {
                distanceUnit = FitnessUnit.Imperial;
                etDistance.setRange(Goals.GOAL_MIN_VALUE, Goals.GOAL_MAX_DISTANCE_IMPERIAL);
            }

            if (distanceUnit == FitnessUnit.Imperial) {
                tvDistanceUnit.setText(getString(R.string.miles));
                etDistance.setRange(Goals.GOAL_MIN_VALUE, Goals.GOAL_MAX_DISTANCE_IMPERIAL);
                // Stored distance is in meters, so 5000 becomes 5 km before the miles conversion.
                double d = CommonUtils.kmToMiles(goals.distance / 1000.0);
                // Values under one are shown as 1, e.g. 500 meters gives 0.5 and displays "1",
                // matching the minimum that save accepts.
                if (d < 1) d = 1;
                etDistance.setText("" + decimalFormat.format(d));
            } else {
                tvDistanceUnit.setText(getString(R.string.km));
                etDistance.setRange(Goals.GOAL_MIN_VALUE, Goals.GOAL_MAX_DISTANCE);
                double d = goals.distance / 1000.0;
                if (d < 1) d = 1;
                etDistance.setText("" + decimalFormat.format(d));
            }
        }
    }

    @OnClick(R.id.btnSave)
    public void save() {
        try {
            // reset the stored notification flags for 90, 100 and 110
            UserPrefs.setGoalsNotification(getActivity(), 90, false);
            UserPrefs.setGoalsNotification(getActivity(), 100, false);
            UserPrefs.setGoalsNotification(getActivity(), 110, false);

            // Empty or non-numeric text, e.g. "" or "1.5" for steps, throws NumberFormatException,
            // which the catch below turns into the same message as the range check; the
            // notification flags above are already reset by then.
            int steps = Integer.parseInt(etSteps.getText().toString().trim());
            double distance = Double.parseDouble(etDistance.getText().toString().trim());
            int calories = Integer.parseInt(etCalories.getText().toString().trim());
            int activeMinutes = Integer.parseInt(etActiveMinutes.getText().toString().trim());

            // Each value must be at least 1; distance is checked in the unit the user typed,
            // before any miles conversion.
            if (!(steps >= 1 && distance >= 1 && calories >= 1 && activeMinutes >= 1)) {
                DialogHelper.showMessageRes(getActivity(), R.string.please_fill_all_fields_correctly_);
                return;
            }

            progressDialog.show();

            // After this, distance is in kilometers for both units.
            if (distanceUnit == FitnessUnit.Imperial) {
                distance = CommonUtils.milesToKm(distance);
            }

            // The device menu is only changed when the main goal differs from the stored one and
            // the selected model is not "02".
            if (goals.mainGoal != selectedGoalIndex + 1 &&
                    !TextUtils.equals(PairingManager.getInstance().getSelectedModel(getActivity()), "02")) {

                NabuSettings settings = NabuSettingsManager.getInstance()
                        .loadSettings(getActivity(), PairingManager.getInstance().getSelectedKey(getActivity()));
                boolean menuChanged = false;

                if (settings != null && settings.getMenu() != null) {
                    Menu menu = settings.getMenu();
                    // For the new main goal's menu entry only, a map holding the value "0" is
                    // replaced by a one-entry map from its first key to "1"; settings are saved
                    // and reported only when that replacement happened.
                    switch (selectedGoalIndex + 1) {
                        case 1:
                            if (menu.getSteps().containsValue("0")) {
                                menuChanged = true;
                                Map<String, String> order = new HashMap<>();
                                order.put(menu.getSteps().keySet().iterator().next(), "1");
                                menu.setSteps(order);
                            }
                            break;
                        case 2:
                            if (menu.getDistance().containsValue("0")) {
                                menuChanged = true;
                                Map<String, String> order = new HashMap<>();
                                order.put(menu.getDistance().keySet().iterator().next(), "1");
                                menu.setDistance(order);
                            }
                            break;
                        case 3:
                            if (menu.getCalories().containsValue("0")) {
                                menuChanged = true;
                                Map<String, String> order = new HashMap<>();
                                order.put(menu.getCalories().keySet().iterator().next(), "1");
                                menu.setCalories(order);
                            }
                            break;
                        case 4:
                            if (menu.getActive().containsValue("0")) {
                                menuChanged = true;
                                Map<String, String> order = new HashMap<>();
                                order.put(menu.getActive().keySet().iterator().next(), "1");
                                menu.setActive(order);
                            }
                            break;
                    }
                }

                if (menuChanged) {
                    NabuSettingsManager.getInstance().saveSettingsLegacy(getActivity(), settings, true);
                    if (listener != null)
                        listener.onSettingsChanged(settings);
                }
            }

            // goals is updated in place and distance goes back to meters, e.g. 5 km becomes
            // 5000.0f.
            goals.mainGoal = selectedGoalIndex + 1;
            goals.steps = steps;
            goals.distance = (float) (distance * 1000);
            goals.calories = calories;
            goals.activeMinutes = activeMinutes;

            // Stored locally before any network call, so the new goals are kept even when the
            // server save fails.
            PairingManager.getInstance().setGoals(getActivity(), goals);

            if (listener != null)
                listener.onGoalsChanged(goals);

            if (CommonUtils.isNetworkConnected(getActivity())) {
                api.getGoalsUpdater().saveGoals(getActivity(), goals, new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean s) {
                        progressDialog.dismiss();
                        // The callback can arrive after the fragment has left its activity; the
                        // dialog is dismissed first, and nothing that needs getActivity or
                        // getString runs unless the fragment is still added.
                        if (!isAdded())
                            return;
                        Toast.makeText(getActivity(), getString(R.string.goals_saved), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String s) {
                        progressDialog.dismiss();
                        if (!isAdded())
                            return;

                        // An error text containing UnknownHostException is replaced by a localized
                        // retry message; other errors are shown as received.
                        if(s.contains("java.net.UnknownHostException"))
                            s = getString(R.string.syncing_is_failed_try_again_);

                        DialogHelper.showMessage(getActivity(), s);
                    }
                });
            } else {
                progressDialog.dismiss();
                // Without a network the server call is skipped, USER_GOALS_CHANGED is set to true
                // and the same saved toast is shown.
                NabuPrefs.setBoolean(getActivity(), "USER_GOALS_CHANGED", true);
                Toast.makeText(getActivity(), getString(R.string.goals_saved), Toast.LENGTH_SHORT).show();
            }

        } catch (NumberFormatException e) {
            // Parsing fails before show is reached, so this dismiss can run on a dialog that is
            // not showing.
            progressDialog.dismiss();
            DialogHelper.showMessageRes(getActivity(), R.string.please_fill_all_fields_correctly_);
            e.printStackTrace();
        }
    }

    @OnClick(R.id.llMainGoal)
    public void mainGoal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // Preselects the current choice; tapping an item closes the dialog and only updates the
        // label and selectedGoalIndex, nothing is stored until save runs.
        builder.setSingleChoiceItems(goalNames, selectedGoalIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tvMainGoalValue.setText(goalNames[which]);
                selectedGoalIndex = which;
            }
        });
        builder.show();
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // An activity without the interface makes the cast throw; the exception is printed and
            // listener stays null.
            listener = (GoalsChangeListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // etDistance's window token stands for the fragment's window, so the keyboard is hidden
        // whichever field had focus.
        imm.hideSoftInputFromWindow(etDistance.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
