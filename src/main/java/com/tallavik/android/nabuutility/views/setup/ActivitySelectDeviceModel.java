/*
 * Model picker shown before setup. Each row stores a two-digit model code and calls launchSetup,
 * which opens the matching setup screen and closes this one.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;

public class ActivitySelectDeviceModel extends BaseActivity
{
    /**
     * Null until a row is tapped; every handler assigns it before calling launchSetup.
     */
    String selectedModel;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_pre_setup);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.rlNabu)
    public void onNabuClicked()
    {
        selectedModel = "03";
        launchSetup();
    }

    @OnClick(R.id.rlNabuX)
    public void onNabuXClicked()
    {
        selectedModel = "02";
        launchSetup();
    }


    @OnClick(R.id.rlNabuWatch)
    public void onNabuWatchClicked()
    {
        selectedModel = "04";
        launchSetup();
    }

    private void launchSetup()
    {
        Intent intent;
        // Example: tapping rlNabuX gives "02", which opens ActivityNabuXSetup with no extra.
        // Tapping rlNabuWatch gives "04", which opens ActivitySetup with "04" as the model extra,
        // the same path as "03".
        if(TextUtils.equals(selectedModel, "02"))
        {
            intent = new Intent(this, ActivityNabuXSetup.class);
        }
        else
        {
            intent = new Intent(this, ActivitySetup.class);
            intent.putExtra(PrefKeys.extraModel, selectedModel);
        }
        startActivity(intent);
        // Removing the picker means going back from the setup screen does not return here.
        finish();
    }
}
