/*
 * Drives the search screen through a small state machine held in state: 1 while searching, 2 while
 * connecting, 3 once a device is found. onResume resets to state 1, with the action button
 * disabled and a spinner showing. The host then calls showConnecting and showFound as the search
 * progresses, and only after showFound does the enabled button lead on to F_SetupPinEntry. mode,
 * read from the arguments, changes only the device image.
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

public class F_SearchForDevice extends Fragment {
    /**
     * Pass mode through this factory so it is kept in the arguments bundle. A value of 2 picks the
     * alternate image; any other value keeps the layout's image.
     */
    public static F_SearchForDevice newInstance(int mode) {
        F_SearchForDevice f = new F_SearchForDevice();
        Bundle args = new Bundle();
        args.putInt("MODE", mode);
        f.setArguments(args);
        return f;
    }

    @Bind(R.id.rlAction) RelativeLayout btnAction;
    @Bind(R.id.btnAction) TextView tvAction;
    @Bind(R.id.progressBar) ProgressBar progressBar;
    @Bind(R.id.tvTitle) TextView tvTitle;
    @Bind(R.id.tvSubTitle) TextView tvSubTitle;
    @Bind(R.id.imgDevice) ImageView imgDevice;

    private int state = 1;
    private int mode = 0;

    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_search_for_device, container, false);

        ButterKnife.bind(this, v);

        if (getArguments() != null) {
            mode = getArguments().getInt("MODE");
        }

        if (mode == 2) { //Nemo
            imgDevice.setImageResource(R.drawable.nemo_setup_2);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground, including coming back from the PIN entry screen through
        // the back stack, restarts at searching. Next stays disabled until showFound is called
        // again.
        state = 1;
        btnAction.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.searching);
        tvTitle.setText(R.string.power_on);
        tvSubTitle.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.rlAction)
    public void nextStep() {
        switch (state)
        {
            // States 1 and 2 have no case, so taps before a device is found are ignored; the
            // button is also disabled in those states.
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

    /**
     * These updaters touch bound views, so call them on the main thread and only after
     * onCreateView has bound them.
     */
    public void showConnecting() {
        state = 2;
        tvAction.setText(R.string.connecting_);
    }

    public void showFound() {
        state = 3;
        progressBar.setVisibility(View.INVISIBLE);
        btnAction.setEnabled(true);
        tvAction.setText(R.string.next);
        tvTitle.setText(R.string.we_found_your_nabu_);
        tvSubTitle.setVisibility(View.GONE);
    }

    SearchForDeviceListener listener;

    @Override
    public void onAttach(Activity activity) {
        try {
            listener = (SearchForDeviceListener)activity;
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

    public interface SearchForDeviceListener
    {
    }
}
