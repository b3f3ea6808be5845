/*
 * Shows the about screen. onCreate inflates the layout, binds the views and fills the version
 * label from the package's versionName. The feedback button opens the feedback screen when the
 * network is connected and shows a no-connection message otherwise. The privacy and terms labels
 * each open the web-view activity with a page title and address passed as extras. The action-bar
 * home item finishes the activity.
 */
package com.tallavik.android.nabuutility.views.about_app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.ActivityWebView;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.feedback.ActivityFeedback;

public class ActivityAbout extends AppCompatActivity {
    @Bind(R.id.tvVersion)
    TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_about);
        // Binding must come after setContentView because the views are looked up in the inflated
        // layout; until then tvVersion is null.
        ButterKnife.bind(this);
        // If the package lookup or the formatting fails, the stack trace is printed and the label
        // keeps its layout text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // version_no is a format string, so a versionName of "1.2" is placed into its
            // placeholder.
            String versionNo = String.format(getString(R.string.version_no), version);
            tvVersion.setText(versionNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.btnFeedback)
    public void sendFeedBack() {
        if (CommonUtils.isNetworkConnected(this))
            startActivity(new Intent(this, ActivityFeedback.class));
        else
            DialogHelper.showMessageRes(this, R.string.no_internet_connection_);

    }
    @OnClick(R.id.tvPrivacyPolicy)
    public void onPrivacyPolicy() {
        Intent intent = new Intent(this, ActivityWebView.class);
        // Uses the same extra keys as onTermsOfService; only the title and the address differ.
        intent.putExtra("PAGE_TITLE", getResources().getString(R.string.privacy_policy_));
        intent.putExtra("URL", "http://www.vendor.example/data-collection-policy-nabu");
        startActivity(intent);


    }
    @OnClick(R.id.tvTermsCondition)
    public void onTermsOfService() {
        Intent intent = new Intent(this, ActivityWebView.class);
        intent.putExtra("PAGE_TITLE", getResources().getString(R.string.term_of_service_));
        intent.putExtra("URL", "http://www.vendor.example/terms-of-service");
        startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is the action-bar up item; returning true marks the selection as handled, while
            // other items go to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
