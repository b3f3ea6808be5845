/*
 * Shows the second guide step. It picks its layout from the model number in its arguments and,
 * while resumed, shows up to four animated images plus, for model 2, a background image. It clears
 * the animations on stop, and on Next it replaces itself with F_Guide_3 on the back stack.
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

public class F_Guide_2 extends Fragment {
    @Bind(R.id.btnNext) Button btnNext;
    int guideType;
    @Nullable @Bind(R.id.aImg1) AnimatedImageView aImg1;
    @Nullable @Bind(R.id.aImg2) AnimatedImageView aImg2;
    @Nullable @Bind(R.id.aImg3) AnimatedImageView aImg3;
    @Nullable @Bind(R.id.aImg4) AnimatedImageView aImg4;
    @Nullable @Bind(R.id.imgBackground) ImageView imgBackground;

    /**
     * The model number goes into the arguments bundle, so it is restored with the fragment when
     * the framework recreates it.
     */
    public static F_Guide_2 newInstance(int guideType) {
        F_Guide_2 f = new F_Guide_2();
        Bundle b = new Bundle();
        b.putInt(PrefKeys.extraModel, guideType);
        f.setArguments(b);
        return f;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each image is set only when the inflated layout had a matching id, since the binder
        // leaves missing ones null.
        if (aImg1 != null)
            aImg1.setImageResource(R.drawable.notif_goal_achieve);
        if (aImg2 != null)
            aImg2.setImageResource(R.drawable.animated_notif_goal_3bars);
        if (aImg3 != null)
            aImg3.setImageResource(R.drawable.animated_notif_green_2bar);
        if (aImg4 != null)
            aImg4.setImageResource(R.drawable.animated_notif_noglow);
        // Model 2 inflates f_guide4, and its background image is swapped here each time the step
        // resumes.
        if (guideType == 2)
            imgBackground.setImageResource(R.drawable.nemo_setup_5);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Model 1 uses f_guidex2; 0, 2 and any other value use f_guide4.
        guideType = getArguments().getInt(PrefKeys.extraModel);
        View view;
        if (guideType == 2)
            view = inflater.inflate(R.layout.f_guide4, container, false);
        else if (guideType == 1)
            view = inflater.inflate(R.layout.f_guidex2, container, false);
        else
            view = inflater.inflate(R.layout.f_guide4, container, false);
        ButterKnife.bind(this, view);
        return view;
    }
    /**
     * replace swaps this step out of the activity's holder, and addToBackStack lets Back in
     * ActivityGuide return to it.
     */
    @OnClick(R.id.btnNext) public void next() {
        getFragmentManager().beginTransaction()
                .replace(R.id.flHolder, F_Guide_3.newInstance(guideType)).addToBackStack(null)
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim, R.anim.f_enter_anim, R.anim.f_exit_anim)
                .commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops each animation that onResume may have started; absent views are skipped because
        // their fields are null.
        if (aImg1 != null)
            aImg1.clearImage();
        if (aImg4 != null)
            aImg4.clearImage();
        if (aImg2 != null)
            aImg2.clearImage();
        if (aImg3 != null)
            aImg3.clearImage();
    }
}
