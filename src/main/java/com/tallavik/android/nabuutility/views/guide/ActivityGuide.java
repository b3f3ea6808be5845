/*
 * Shows a sequence of guide steps as fragments inside the flHolder container, starting from the
 * first step with the model number taken from the launching intent. Back pops one step at a time.
 * From the first step, Back opens ActivityPostSetup with the same model number and finishes.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.setup.ActivityPostSetup;

public class ActivityGuide extends BaseActivity {
    @Bind(R.id.flHolder)FrameLayout llHolder;
    /**
     * Model number from the intent extra, 0 when absent; it is passed to the first step and to
     * ActivityPostSetup.
     */
    int guideType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_guide);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        guideType = intent.getIntExtra(PrefKeys.extraModel,0);
        // On recreation the fragment manager restores the steps, so the first one is only added on
        // a fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.flHolder, F_Guide_1.newInstance(guideType)).addToBackStack(null)
                    .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim, R.anim.f_enter_anim, R.anim.f_exit_anim)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // The first step is itself on the back stack, so a count of 1 means only it remains;
        // popping it would leave the holder empty.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStack();
        else {
            Intent intent = new Intent(this, ActivityPostSetup.class);
            intent.putExtra(PrefKeys.extraModel, guideType);
            startActivity(intent);
            finish();
        }
    }
}
