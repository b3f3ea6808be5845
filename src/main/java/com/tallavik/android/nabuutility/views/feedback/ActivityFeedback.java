/*
 * Feedback screen that collects a category from radio buttons and a free-text comment, checks them
 * and submits them off the main thread. The radio listener sets category and categoryLabel
 * together. onSendButtonClicked checks the comment, then the label, then the network, then shows a
 * progress dialog and starts SubmitTask. SubmitTask builds JSON metadata with the app and device
 * names and calls the account API's sendFeedback in the background. Back on the main thread it
 * shows an error in tvMessage, or a thank-you toast before finishing. progressDialog is shared by
 * the click handler, the task and onDestroy.
 */
package com.tallavik.android.nabuutility.views.feedback;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.synapsesdk.Feedback;

public class ActivityFeedback extends BaseActivity {

    @Bind(R.id.radioGroup1)
    RadioGroup rdGroup;
    @Bind(R.id.etComment)
    EditText etComment;
    @Bind(R.id.btnSubmit)
    Button btnSend;
    @Bind(R.id.tvMessage)
    TextView tvMessage;
    ProgressDialog progressDialog;

    /**
     * Stays empty until a radio button is checked; onSendButtonClicked treats an empty label as no
     * category chosen.
     */
    String categoryLabel = "";
    /**
     * Null until a radio button is checked; always set in the same branch as categoryLabel.
     */
    Feedback.Category category;
    /**
     * Captured on the main thread at click time and read later by SubmitTask on the background
     * thread.
     */
    String commentText = "";
    SubmitTask submitTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Must follow setContentView so the bound views exist, and precede the use of rdGroup
        // below.
        ButterKnife.bind(this);
        rdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    RadioGroup group,
                    int checkedId) {
                // Any unexpected id falls back to the bug-report pair, so after any check change
                // both category and label are set.
                switch (checkedId) {
                    case R.id.radio0:
                        category = Feedback.Category.FEATURE_REQUEST;
                        categoryLabel = getString(R.string.i_have_suggestion);
                        break;
                    case R.id.radio1:
                        category = Feedback.Category.BUG_REPORT;
                        categoryLabel = getString(R.string.i_have_problem);
                        break;
                    case R.id.radio2:
                        category = Feedback.Category.GENERAL;
                        categoryLabel = getString(R.string.other);
                        break;
                    default:
                        category = Feedback.Category.BUG_REPORT;
                        categoryLabel = getString(R.string.i_have_problem);
                        break;
                }

                // Clears an earlier validation or error message once a choice is made.
                tvMessage.setText("");
            }

        });

    }

    @OnClick(R.id.btnSubmit)
    public void onSendButtonClicked() {
        // Trimming makes a comment of only spaces count as empty. The comment is checked before
        // the category, so with both missing the empty-description message wins.
        commentText = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(commentText)) {
            tvMessage.setText(getString(R.string.description_should_not_be_empty));
        } else if (TextUtils.isEmpty(categoryLabel)) {
            tvMessage.setText(R.string.select_option_before_sending);
        } else {
            tvMessage.setText("");
            if (CommonUtils.isNetworkConnected(this)) {
                // The indeterminate dialog is shown only when a task is started. handleResult and
                // onDestroy dismiss it.
                progressDialog = ProgressDialog.show(this, null, getString(R.string.send_feedback), true);
                submitTask = new SubmitTask();
                submitTask.execute();
            } else {
                tvMessage.setText(R.string.no_network_connection);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity when it is destroyed while
        // the task still runs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns the consumer friendly device name
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix test: manufacturer "Google" with model "Google Pixel" gives
        // "Google Pixel", while "samsung" with "SM-G900" gives "Samsung SM-G900".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        // Only the first character changes and the rest keeps its case, so "lge" becomes "Lge".
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private class SubmitTask extends AsyncTask<Void, Void, Long> {

        /**
         * Set in sendFeedback on the background thread and read in handleResult after
         * onPostExecute, which is how failure is detected.
         */
        private Exception error;

        @Override
        protected Long doInBackground(Void... params) {
            return sendFeedback(params);
        }

        @Override
        protected void onPostExecute(Long aLong) {
            handleResult(aLong);
        }

        protected Long sendFeedback(Void... params) {
            // Returned as 0 on failure; handleResult judges success by error, not by this id.
            Long submittedRecordId = 0L;
            try {
                String deviceName = getDeviceName();

                StringBuilder metadataBuilder = new StringBuilder();
                // Built by hand as {"app_name":"...","phone_model":"..."} with the values inserted
                // as-is.
                metadataBuilder.append("{");
                metadataBuilder.append("\"app_name\":");
                metadataBuilder.append("\"" + getString(R.string.app_name) + "\"");
                metadataBuilder.append(",");
                metadataBuilder.append("\"phone_model\":");
                // An empty device name is sent as Unknown.
                metadataBuilder.append("\"" + (TextUtils.isEmpty(deviceName) ? "Unknown" : deviceName) + "\"");
                metadataBuilder.append("}");
                submittedRecordId = ServiceLocator.getInstance().getAccountApi().sendFeedback(
                        ActivityFeedback.this, category,
                        categoryLabel,
                        commentText, false,
                        metadataBuilder.toString(), null);
            } catch (Exception e) {
                // Any exception is caught so the task still completes and handleResult can report
                // the failure.
                e.printStackTrace();
                error = e;
                submittedRecordId = 0L;
            }
            return submittedRecordId;
        }

        protected void handleResult(Long recordId) {
            super.onPostExecute(recordId);
            // Dismissed before branching so the dialog closes on both success and failure.
            progressDialog.dismiss();
            if (error != null) {
                tvMessage.setText(R.string.feedback_could_not_be_sent);
                return;
            }
            Toast.makeText(ActivityFeedback.this, R.string.thank_you_your_feedback_has_been_submitted, Toast.LENGTH_SHORT).show();
            // The screen closes only on success; on failure the user stays with the entered text
            // and can retry.
            finish();
        }
    }
}
