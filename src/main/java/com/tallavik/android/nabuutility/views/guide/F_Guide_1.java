/*
 * Shows the first guide step. It inflates a layout chosen by the model number in its arguments,
 * sets an animated image while resumed and clears it on stop. On Next it replaces itself in the
 * activity's flHolder with F_Guide_2, adding the change to the back stack.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;

public class F_Guide_1 extends Fragment {
    @Bind(R.id.btnNext) Button btnNext;
    int guideType;

    @Nullable @Bind(R.id.aimg1) AnimatedImageView aImg1;
    @Nullable @Bind(R.id.imgBackground) ImageView imgBackground;

    /**
     * Passes the model number through fragment arguments rather than a constructor, so it is
     * restored when the framework recreates the fragment.
     */
    public static F_Guide_1 newInstance(int guideType) {
        F_Guide_1 f = new F_Guide_1();
        Bundle b = new Bundle();
        b.putInt(PrefKeys.extraModel, guideType);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        // aImg1 is null when the chosen layout has no aimg1 view, and the step then skips the
        // animation.
        if (aImg1 != null)
            aImg1.setImageResource(R.drawable.animated_notif_3bar);
        if (guideType == 2)
            imgBackground.setImageResource(R.drawable.nemo_setup_2);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // guideType is read here because onCreateView runs before onResume and next(), which both
        // depend on it. Model 1 gets f_guidex1 and every other value, including the
        // missing-argument default 0, gets f_guide3.
        guideType = getArguments().getInt(PrefKeys.extraModel);
        View view;
        if (guideType == 2)
            view = inflater.inflate(R.layout.f_guide3, container, false);
        else if (guideType == 1)
            view = inflater.inflate(R.layout.f_guidex1, container, false);
        else
            view = inflater.inflate(R.layout.f_guide3, container, false);
        ButterKnife.bind(this, view);
        return view;
    }
    @OnClick(R.id.btnNext) public void next() {
        getFragmentManager().beginTransaction()
                .replace(R.id.flHolder, F_Guide_2.newInstance(guideType)).addToBackStack(null)
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim, R.anim.f_enter_anim, R.anim.f_exit_anim)
                .commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onResume, which sets the image again each time the step becomes visible.
        if (aImg1 != null)
            aImg1.clearImage();
    }
}
