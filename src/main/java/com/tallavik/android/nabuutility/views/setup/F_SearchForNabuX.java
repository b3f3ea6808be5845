/*
 * Runs a second search screen that uses a state field like F_SearchForDevice, but shows
 * illustrations instead of a subtitle. onResume resets to state 1: Next disabled, the spinner
 * showing, and imgView1 visible with the animated_notif_red drawable. The host moves the screen on
 * with showTapBand, which swaps to imgView2 with the tap animation, and with showSyncing, which
 * only relabels the button. onStop calls clearImage on both animated views.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;

public class F_SearchForNabuX extends Fragment {
    @Bind(R.id.rlAction) RelativeLayout btnAction;
    @Bind(R.id.btnAction) TextView tvAction;
    @Bind(R.id.progressBar) ProgressBar progressBar;
    @Bind(R.id.tvTitle) TextView tvTitle;
    @Bind(R.id.img2) AnimatedImageView imgView2;
    @Bind(R.id.img1) AnimatedImageView imgView1;
    @Bind(R.id.img3) ImageView imgView3;

    private int state = 1;

    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_search_for_nabux, container, false);

        ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // onResume reassigns imgView1's drawable after this, so returning to the screen shows the
        // red animation again.
        imgView1.clearImage();
        imgView2.clearImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        state = 1;
        btnAction.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.searching);
        tvTitle.setText(R.string.nabu_x_charge_message_2);
        imgView2.setVisibility(View.GONE);
        // Resume always goes back to the first illustration, whichever one was showing before the
        // stop.
        imgView2.clearImage();
        imgView3.setVisibility(View.GONE);
        imgView1.setVisibility(View.VISIBLE);
        imgView1.setImageResource(R.drawable.animated_notif_red);
    }

    @OnClick(R.id.rlAction)
    public void nextStep() {
        switch (state)
        {
            case 3: //found
                if (listener != null)
                {
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                            .replace(R.id.container, new F_SetupPinEntry(), F_SetupPinEntry.class.getSimpleName())
                            .addToBackStack(F_SetupPinEntry.class.getSimpleName())
                            .commit();
                }
                break;
        }
    }

    public void showConnecting() {
        state = 2;
        tvAction.setText(R.string.connecting_);
    }

    /**
     * Sets state 2 like showConnecting, replaces the title and swaps imgView1 for imgView2. It
     * calls getString, so the fragment must be attached to an activity when this runs.
     */
    public void showTapBand() {
        state = 2;
        tvAction.setText(R.string.connecting_);
        tvTitle.setText(getString(R.string.continuously_tap_the_smartband));
        imgView1.setVisibility(View.GONE);
        imgView1.clearImage();
        imgView2.setVisibility(View.VISIBLE);
        imgView2.setImageResource(R.drawable.animated_tapband);
    }

    /**
     * Leaves state, title and images unchanged; only the button label changes.
     */
    public void showSyncing() {
        tvAction.setText(R.string.syncing_);
    }

    SearchForNabuXListener listener;

    @Override
    public void onAttach(Activity activity) {
        try {
            // If the activity does not implement SearchForNabuXListener, the cast failure is only
            // printed and listener stays null.
            listener = (SearchForNabuXListener)activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface SearchForNabuXListener
    {
    }
}
