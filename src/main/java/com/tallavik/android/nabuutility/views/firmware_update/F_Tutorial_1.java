/*
 * First tutorial page of the firmware update. It shows the subtitle only during first setup, as
 * read from the IS_FIRST_SETUP argument, and on Next it replaces the container with the second
 * page, passing the same flag.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

public class F_Tutorial_1 extends Fragment {
	boolean isFirstSetup = false;
	
    @Bind(R.id.tvSubTitle) TextView tvSubTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_fw_tutorial_1, container, false);
        ButterKnife.bind(this, view);

        // Requires an arguments bundle; a missing key reads as false, which hides the subtitle.
        isFirstSetup = getArguments().getBoolean("IS_FIRST_SETUP");
        if(isFirstSetup) {
            tvSubTitle.setVisibility(View.VISIBLE);
        }
        else
            tvSubTitle.setVisibility(View.GONE);

        return view;
    }

    @OnClick(R.id.btnNext)
    public void onNext() {
    	// Uses the host activity's fragment manager and its R.id.container, and the back-stack
    	// entry lets back return to this page.
    	getActivity().getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(R.id.container, F_Tutorial_2.newInstance(isFirstSetup), F_Tutorial_2.class.getSimpleName())
                .addToBackStack(F_Tutorial_2.class.getSimpleName())
                .commit();
    }
}
