/*
 * Introduces the device and starts the next setup step, both driven by an int mode passed through
 * the arguments bundle. onCreateView binds views and reads mode; for mode 1 or 2 it swaps in that
 * mode's name string and its cable and device images, and any other value keeps the layout's
 * defaults. The Next button's setup method branches on the same mode. It replaces the
 * R.id.container fragment with a charging step, hands off to the activity's
 * MeetYourDeviceListener, or replaces the fragment with F_WearYourSmartBand.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

public class F_MeetYourDevice extends Fragment {
    @Bind(R.id.tvTitle) TextView tvTitle;
    @Bind(R.id.tvDeviceName) TextView tvDeviceName;
    @Bind(R.id.imgCable) ImageView imgCable;
    @Bind(R.id.imgDevice) ImageView imgDevice;

    private int mode = 0;

    public static F_MeetYourDevice newInstance(int mode) {
        F_MeetYourDevice f = new F_MeetYourDevice();
        Bundle args = new Bundle();
        args.putInt("MODE", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_meet_your_device, container, false);

        ButterKnife.bind(this, v);

        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which selects the default branch both here
            // and in setup.
            mode = getArguments().getInt("MODE");
        }

        if (mode == 1) {
            tvDeviceName.setText(R.string.nabux_smart_band);
            imgCable.setImageResource(R.drawable.nabu_x_cable);
            imgDevice.setImageResource(R.drawable.nabu_x_band_img);
        } else if (mode == 2) {
            tvDeviceName.setText(R.string.nabu_watch_smart_band);
            imgCable.setImageResource(R.drawable.nemo_cable);
            imgDevice.setImageResource(R.drawable.nemo_band);
        }

        return v;
    }

    @OnClick(R.id.btnNext)
    public void setup() {
        if (mode == 1) {
            // The four-argument animation form also animates the pop when the user goes back. The
            // back-stack entry is named after the new fragment's simple class name.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim, R.anim.f_enter_anim, R.anim.f_exit_anim)
                    .replace(R.id.container, new F_NabuX_Charge_1(), F_NabuX_Charge_1.class.getSimpleName())
                    .addToBackStack(F_NabuX_Charge_1.class.getSimpleName())
                    .commit();
        } else if (mode == 2) {
            // Mode 2 makes no fragment change here; the hosting activity picks the next screen in
            // onSetup.
            listener.onSetup();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new F_WearYourSmartBand(), F_WearYourSmartBand.class.getSimpleName())
                    .addToBackStack(F_WearYourSmartBand.class.getSimpleName())
                    .commit();
        }
    }

    MeetYourDeviceListener listener;

    @Override
    public void onAttach(Activity activity) {
        try {
            // Mode 2 relies on the activity implementing MeetYourDeviceListener; otherwise the
            // cast failure is only printed and listener stays null.
            listener = (MeetYourDeviceListener)activity;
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

    public interface MeetYourDeviceListener
    {
        void onSetup();
    }
}
