/*
 * Collects an email and password, checks them locally, and hands them to the hosting activity
 * through FragmentListener. The host is captured in onAttach and cleared in onDetach. nextStep
 * runs isInputValid and calls onSubmit with trimmed values only when every check passes. A failed
 * check sets an inline error on the offending field where there is one and also reports a message
 * through onError. The agreement text gets clickable spans from buildLinkedText, and each span
 * opens a web view activity with a page title and an address.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.ActivityWebView;
import com.tallavik.android.nabuutility.views.custom_ui.ColoredClickableSpan;

/**
 * Fragment for signing up with email and password; the terms and conditions must be accepted.
 */
public class F_Sign_Up extends Fragment {
    /**
     * Set from the host activity in onAttach and null after onDetach, so nextStep and isInputValid
     * assume the fragment is attached.
     */
    FragmentListener listener;

    @Bind(R.id.etEmail)
    EditText email;
    @Bind(R.id.etPassword)
    EditText password;
    @Bind(R.id.chkTNC)
    CheckBox chkTNC;
    @Bind(R.id.tvTNC)
    TextView tvTNC;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_sign_up, container, false);
        ButterKnife.bind(this, v);

        String tnc = getString(R.string.i_agree_to_tnc_);

        // make the links clickable with override method called on ColoredClickableSpan on click.
        tvTNC.setMovementMethod(LinkMovementMethod.getInstance());
        // Order matters: the click handler in buildLinkedText treats the first entry as the terms
        // of service and the second as the privacy policy.
        final String[] links = {getString(R.string.term_of_service_), getString(R.string.privacy_policy_)};
        tvTNC.setText(buildLinkedText(tnc, links));
        return v;
    }

    @OnClick(R.id.btnNext)
    public void nextStep() {
        if(isInputValid())
            listener.onSubmit(email.getText().toString().trim(), password.getText().toString().trim());
    }

    // validation logic
    private boolean isInputValid() {
        // Checks run in order and stop at the first failure, so one tap reports one problem; for
        // example, an empty email hides a too-short password until the email is fixed.
        boolean valid = false;
        if (TextUtils.isEmpty(email.getText().toString().trim())) {
            showEmailError(getString(R.string.email_is_empty_));
            listener.onError(getString(R.string.please_fill_all_fields_correctly_));
        } else if (!CommonUtils.isValidEmail(email.getText().toString().trim())) {
            showEmailError(getString(R.string.email_is_invalid_));
            listener.onError(getString(R.string.email_is_invalid_));
        } else if (TextUtils.isEmpty(password.getText().toString().trim())) {
            showPasswordError(getString(R.string.password_is_empty_));
            listener.onError(getString(R.string.please_fill_all_fields_correctly_));
        } else if(password.getText().toString().trim().length() < 8) {
            showPasswordError(getString(R.string.minimum_password_lenght_error));
            listener.onError(getString(R.string.minimum_password_lenght_error));
        } else if(!chkTNC.isChecked()) {
            // The checkbox has no inline error, so the listener message is the only feedback.
            listener.onError(getString(R.string.read_and_accept_tnc_));
        } else {
            valid = true;
        }
        return valid;
    }

    public void openTermsOfService() {
        Intent toOpenPage;
        toOpenPage = new Intent(getActivity(), ActivityWebView.class);
        toOpenPage.putExtra("PAGE_TITLE", getString(R.string.term_of_service_));
        toOpenPage.putExtra("URL", "http://www.vendor.example/terms-of-service");
        this.startActivity(toOpenPage);
    }

    public void openPrivacyPolicy() {
        Intent toOpenPage;
        toOpenPage = new Intent(getActivity(), ActivityWebView.class);
        toOpenPage.putExtra("PAGE_TITLE", getString(R.string.privacy_policy_));
        toOpenPage.putExtra("URL", "http://www.vendor.example/data-collection-policy");
        this.startActivity(toOpenPage);
    }

    /**
     * The null checks cover calls made after unbind has set the view fields to null; the same
     * holds for showPasswordError.
     */
    private void showEmailError(String error) {
        if(email != null)
            email.setError(error);
    }

    private void showPasswordError(String error) {
        if(password != null)
            password.setError(error);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement FragmentListener,
        // so the fragment only works inside such activities.
        listener = (FragmentListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Every occurrence of each link string gets its own span. For example, a link of length 5
     * found at index 11 is spanned over 11 to 16, and the search resumes at 16, so matches never
     * overlap.
     */
    private SpannableStringBuilder buildLinkedText(String text, final String[] links) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (final String link : links) {
            int start = text.indexOf(link);  // start index of target
            while (start != -1) {
                int end = start + link.length();

                ColoredClickableSpan span = new ColoredClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        // Link texts are compared rather than positions, so if both links had the
                        // same text, every click would open the terms of service.
                        if (link.equals(links[0])) {
                            openTermsOfService();
                        } else if (link.equals(links[1])) {
                            openPrivacyPolicy();
                        }
                    }
                };
                span.setColor(getResources().getColor(R.color.white));
                // With exclusive-exclusive, text inserted at either edge of the range is not made
                // clickable.
                builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // add click event to target string

                start = text.indexOf(link, end); //search next target string having same value
            }
        }
        return builder;
    }

    /**
     * Implemented by the host activity. onError carries a message for display, and onSubmit
     * receives trimmed credentials that passed every local check.
     */
    public interface FragmentListener {
        void onError(String error);
        void onSubmit(String email, String password);
    }
}
