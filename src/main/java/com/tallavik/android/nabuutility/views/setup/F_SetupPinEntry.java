/*
 * Drives a four-box PIN entry step of a setup flow. onActivityCreated gives each box its own text
 * watcher and the fragment as delete listener, then focuses the first box and raises the soft
 * keyboard. Typing a digit moves focus forward and delete moves it back. When the fourth box
 * fills, every box is parsed: a box that fails to parse is cleared and refocused, and if all
 * parse, the keyboard is hidden and submitPin disables entry and passes the digits to the attached
 * activity when it implements PinEnteredListener. Callers then report back through showSyncing,
 * showInvalidPin or showMessageAndReset, which depend on the views bound in onCreateView, the
 * handler created in onActivityCreated and the listener held between onAttach and onDetach.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.PinView;

import java.util.List;

public class F_SetupPinEntry extends Fragment implements PinView.OnDeleteListener {

    @Bind(R.id.tvMessage)       TextView tvMessage;
    @Bind(R.id.tvNotWorking)    TextView tvNotWorking;
    @Bind(R.id.rlAction)        RelativeLayout rlAction;
    @Bind(R.id.tvAction)        TextView tvAction;

    @Bind({R.id.p1, R.id.p2, R.id.p3, R.id.p4})
    List<PinView> pinViews;

    /**
     * Created in onActivityCreated; before that it is null, and setPinEnabled then skips the
     * delayed re-show of tvNotWorking.
     */
    Handler handler;

    /**
     * Non-null only while attached to an activity that implements PinEnteredListener; when it is
     * null, submitPin still disables entry but the digits go nowhere.
     */
    PinEnteredListener listener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_setup_pin_entry, container, false);
        // Every bound field stays null until this call, so no view access may happen earlier in
        // the lifecycle.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because it needs getActivity() for the input
        // method service as well as the bound pin views.
        setupPinViews();

        handler = new Handler();
    }

    @OnClick(R.id.tvNotWorking)
    public void notWorking() {
        // Replaces the activity's container with the device-not-found screen and adds it to the
        // back stack, so pressing back returns to PIN entry.
        getActivity().getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, F_DeviceNotFound.newInstance(false), F_DeviceNotFound.class.getSimpleName())
                .addToBackStack(F_DeviceNotFound.class.getSimpleName())
                .commit();
    }

    /**
     * Restores entry after a failure: it hides the action row, re-enables the boxes, clears all
     * four and refocuses p1 with the keyboard. Clearing the boxes triggers their watchers with
     * empty text, which do nothing because the watchers only act on non-empty values.
     */
    public void showMessageAndReset(String message) {
        tvMessage.setText(message);
        rlAction.setVisibility(View.GONE);
        setPinEnabled(true);
        ButterKnife.apply(pinViews, clearAction);
        pinViews.get(0).requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(pinViews.get(0), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Disabling the boxes before notifying the listener stops further typing from firing another
     * submission while the request is in progress.
     */
    public void submitPin(int[] pins) {
        rlAction.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.connecting_);
        setPinEnabled(false);
        if (listener != null) {
            listener.onPinEntered(pins);
        }
    }

    /**
     * Changes only the label; rlAction stays visible as submitPin left it.
     */
    public void showSyncing() {
        tvAction.setText(R.string.syncing_);
    }

    // Moves focus to the next box once a digit is typed and submits after the last one.
    private class PinTextWatcher implements TextWatcher {

        /**
         * The box this watcher observes; its id picks the switch case in afterTextChanged.
         */
        private View targetView;

        private PinTextWatcher(View view) {
            targetView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            switch (targetView.getId()) {
                case R.id.p1:
                    // An empty value, such as one produced by clearing the box, never moves focus.
                    // Typing into p1 also clears tvMessage, so an earlier error disappears as soon
                    // as new entry starts.
                    if (!TextUtils.isEmpty(value)) {
                        // The next box is emptied before it takes focus so that it starts blank
                        // for the next digit.
                        pinViews.get(1).setText("");
                        pinViews.get(1).requestFocus();
                        tvMessage.setText("");
                    }
                    break;

                case R.id.p2:
                    if (!TextUtils.isEmpty(value)) {
                        pinViews.get(2).setText("");
                        pinViews.get(2).requestFocus();
                    }
                    break;

                case R.id.p3:
                    if (!TextUtils.isEmpty(value)) {
                        pinViews.get(3).setText("");
                        pinViews.get(3).requestFocus();
                    }
                    break;

                case R.id.p4:
                    if (!TextUtils.isEmpty(value)) {
                        // -1 marks a box whose text failed to parse. Integer.parseInt throws
                        // NumberFormatException on empty or non-numeric text, which is caught and
                        // logged. For boxes "3", "", "7", "1", digit2 stays -1.
                        int digit1 = -1;
                        int digit2 = -1;
                        int digit3 = -1;
                        int digit4 = -1;
                        try {
                            digit1 = Integer.parseInt(pinViews.get(0).getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        try {
                            digit2 = Integer.parseInt(pinViews.get(1).getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        try {
                            digit3 = Integer.parseInt(pinViews.get(2).getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        try {
                            digit4 = Integer.parseInt(pinViews.get(3).getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // The first unparsed box, in order, is cleared and refocused instead of
                        // submitting; in the "3", "", "7", "1" example, p2 is cleared and takes
                        // focus.
                        if (digit1 < 0) {
                            pinViews.get(0).setText("");
                            pinViews.get(0).requestFocus();
                        } else if (digit2 < 0) {
                            pinViews.get(1).setText("");
                            pinViews.get(1).requestFocus();
                        } else if (digit3 < 0) {
                            pinViews.get(2).setText("");
                            pinViews.get(2).requestFocus();
                        } else if (digit4 < 0) {
                            pinViews.get(3).setText("");
                            pinViews.get(3).requestFocus();
                        } else {
                            // The keyboard is hidden through p4's window token before submitPin
                            // disables the boxes.
                            int[] pins = new int[]{digit1, digit2, digit3, digit4};
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(pinViews.get(3).getWindowToken(), 0);
                            submitPin(pins);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shows the PIN-invalid string through the same reset path as any other message.
     */
    public void showInvalidPin() {
        showMessageAndReset(getString(R.string.pin_is_not_valid_try_again_));
    }

    @Override
    public void onPause() {
        super.onPause();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(pinViews.get(0).getWindowToken(), 0);
    }

    /**
     * Each box gets a separate watcher built with that box, because the watcher's switch depends
     * on the box's own id.
     */
    private void setupPinViews() {
        pinViews.get(0).addTextChangedListener(new PinTextWatcher(pinViews.get(0)));
        pinViews.get(1).addTextChangedListener(new PinTextWatcher(pinViews.get(1)));
        pinViews.get(2).addTextChangedListener(new PinTextWatcher(pinViews.get(2)));
        pinViews.get(3).addTextChangedListener(new PinTextWatcher(pinViews.get(3)));

        pinViews.get(0).setDeleteListener(this);
        pinViews.get(1).setDeleteListener(this);
        pinViews.get(2).setDeleteListener(this);
        pinViews.get(3).setDeleteListener(this);

        pinViews.get(0).requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(pinViews.get(0), InputMethodManager.SHOW_IMPLICIT);
    }

    // Moves focus back to the previous box when a delete is pressed.
    @Override
    public void onDelete(PinView target) {
        // p1 has no case, so a delete reported from the first box leaves focus where it is.
        switch (target.getId()) {
            case R.id.p2:
                pinViews.get(0).requestFocus();
                break;
            case R.id.p3:
                pinViews.get(1).requestFocus();
                break;
            case R.id.p4:
                pinViews.get(2).requestFocus();
                break;
        }
    }

    /**
     * Used by showMessageAndReset to empty every box. It casts each view to PinView, so it works
     * only on a list of pin boxes.
     */
    static final ButterKnife.Action<View> clearAction = new ButterKnife.Action<View>() {
        @Override
        public void apply(View view, int index) {
            ((PinView) view).setText("");
        }
    };

    /**
     * Passes the Boolean given to ButterKnife.apply straight to setEnabled on each box.
     */
    static final ButterKnife.Setter<View, Boolean> enabledSetter = new ButterKnife.Setter<View, Boolean>() {
        @Override
        public void set(View view, Boolean value, int index) {
            setEnabledState(view, value, index);
        }
        public void setEnabledState(View view, Boolean value, int i) {
            view.setEnabled(value);
        }
    };

    // While disabled, the "not working" link is hidden and shown again after a delay.
    private void setPinEnabled(Boolean enabled) {
            ButterKnife.apply(pinViews, enabledSetter, enabled);
            if (enabled) {
                tvNotWorking.setVisibility(View.VISIBLE);
            } else {
                tvNotWorking.setVisibility(View.INVISIBLE);
                // If the handler does not exist yet, tvNotWorking stays invisible until entry is
                // enabled again.
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The null check skips the update when the fragment is no longer
                            // attached after the 6000 ms delay. Each disable posts its own
                            // runnable.
                            if (getActivity() != null)
                                tvNotWorking.setVisibility(View.VISIBLE);
                        }
                    }, 6000);
                }
            }
    }

    /**
     * If the activity does not implement PinEnteredListener, the ClassCastException is caught and
     * logged and listener stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            listener = (PinEnteredListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so that a later submitPin cannot call an activity that has been detached.
        listener = null;
        super.onDetach();
    }

    /**
     * Receives the four parsed values in box order p1 to p4, none of them negative.
     */
    public interface PinEnteredListener {
        void onPinEntered(int[] pins);
    }
}
