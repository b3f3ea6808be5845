/*
 * Holds the start flow until a lite package is removed. Tapping the underlined text opens that
 * package's system app-details page. Next returns RESULT_OK to ActivitySplash only once the
 * package is gone, and otherwise shows a toast. Back returns RESULT_CANCELED, which makes the
 * splash finish.
 */
package com.tallavik.android.nabuutility.views.splash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;

public class ActivityUninstall extends BaseActivity {
    @Bind(R.id.tvUninstall)
    TextView tvUninstall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_uninstall);
        ButterKnife.bind(this);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline.
        tvUninstall.setPaintFlags(tvUninstall.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        tvUninstall.setText(R.string.uninstall_from_app);
    }

    @OnClick(R.id.tvUninstall)
    public void uninstall() {
        // If the settings page cannot be opened, the exception is printed and the screen stays as
        // it is.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri packageURI = Uri.parse("package:com.tallavik.android.nabuutilitylite");
            intent.setData(packageURI);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.btnNext)
    public void next() {
            // Checked on each tap, so after uninstalling from settings and coming back, Next lets
            // the flow go on.
            if (CommonUtils.isPackageInstalled(this, "com.tallavik.android.nabuutilitylite")) {
                Toast.makeText(this,R.string.please_uninstall_app,Toast.LENGTH_SHORT).show();
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }
}
