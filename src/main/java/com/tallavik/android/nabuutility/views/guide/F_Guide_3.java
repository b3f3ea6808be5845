/*
 * Shows the third guide step. It inflates the layout for the model number in its arguments and,
 * while resumed, shows two optional animated images plus, for model 2, a background. It clears the
 * animations when stopped, and on Next it moves to F_Guide_4 through the back stack.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;

public class F_Guide_3 extends Fragment {
    /**
     * Model number restored from the arguments in onCreateView; 0 if the argument is missing.
     */
    int guideType;
    @Nullable @Bind(R.id.aImg1) AnimatedImageView aImg1;
    @Nullable @Bind(R.id.aImg2) AnimatedImageView aImg2;
    @Nullable @Bind(R.id.imgBackground) ImageView imgBackground;

    public static F_Guide_3 newInstance(int guideType) {
        F_Guide_3 f = new F_Guide_3();
        Bundle b = new Bundle();
        b.putInt(PrefKeys.extraModel, guideType);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both images are optional; a layout without an id leaves its field null, and the step
        // skips it.
        if (aImg1 != null)
            aImg1.setImageResource(R.drawable.animated_notif_red);
        if (aImg2 != null)
            aImg2.setImageResource(R.drawable.animated_notif_red_fast);
        if (guideType == 2)
            imgBackground.setImageResource(R.drawable.nemo_setup_6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        guideType = getArguments().getInt(PrefKeys.extraModel);
        View view;
        // Model 1 inflates f_guidex3; all other values fall back to f_guide5.
        if (guideType == 2)
            view = inflater.inflate(R.layout.f_guide5, container, false);
        else if (guideType == 1)
            view = inflater.inflate(R.layout.f_guidex3, container, false);
        else
            view = inflater.inflate(R.layout.f_guide5, container, false);
        ButterKnife.bind(this, view);
        return view;
    }
    /**
     * Next is the only path to F_Guide_4, and the step is added to the back stack so Back in
     * ActivityGuide returns here.
     */
    @OnClick(R.id.btnNext) public void next() {
        getFragmentManager().beginTransaction()
                .replace(R.id.flHolder, F_Guide_4.newInstance(guideType)).addToBackStack(null)
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim, R.anim.f_enter_anim, R.anim.f_exit_anim)
                .commit();
    }

    /**
     * Clears both animations when the step leaves the screen, undoing what onResume set.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (aImg1 != null)
            aImg1.clearImage();
        if (aImg2 != null)
            aImg2.clearImage();
    }
}
