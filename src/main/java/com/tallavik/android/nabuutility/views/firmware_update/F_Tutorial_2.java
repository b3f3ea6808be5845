/*
 * Shows one step of the firmware update tutorial. On creation it picks a device image for the
 * selected model, checks whether a firmware update exists, and switches the title and subtitle to
 * a reinstall message when none is found. The Next button reaches the hosting activity through
 * TutorialListener, which is captured in onAttach and cleared in onDetach. When Bluetooth is off,
 * a permission dialog comes first, and its positive answer forwards the same way.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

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

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.FirmwareManifestUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.DialogHelper;

public class F_Tutorial_2 extends Fragment
{
    @Bind(R.id.tvTitle) TextView tvTitle;
    @Bind(R.id.tvSubTitle) TextView tvSubTitle;
    @Bind(R.id.imageView2) ImageView imgDevice;

    boolean firstSetup = false;
    /**
     * Null until onAttach, null if the activity does not implement TutorialListener, and null
     * again after onDetach, so every call checks it first.
     */
    TutorialListener listener;

    /**
     * Create the fragment through this method rather than the constructor: the flag travels in the
     * arguments bundle under IS_FIRST_SETUP, so the system keeps it when it recreates the
     * fragment.
     */
    public static F_Tutorial_2 newInstance(boolean firstSetup)
    {
        F_Tutorial_2 fragment = new F_Tutorial_2();
        Bundle b = new Bundle();
        b.putBoolean("IS_FIRST_SETUP", firstSetup);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.f_fw_tutorial_2, container, false);
        ButterKnife.bind(this, v);

        // The model code picks the image below; any code other than "02" or "04" keeps the image
        // set in the layout.
        String deviceCode = PairingManager.getInstance().getSelectedModel(getActivity());
        firstSetup = getArguments().getBoolean("IS_FIRST_SETUP");

        // show device image
        if (deviceCode.equals("02")) {
            imgDevice.setImageResource(R.drawable.setupx_1);
        }
        else if (deviceCode.equals("04")) {
            imgDevice.setImageResource(R.drawable.nemo_setup_1);
        }

        // check whether a firmware update is available; assume one on error
        boolean hasUpdate = true;
        // Only a successful check that returns false changes the text; both a true result and an
        // exception keep the layout's title.
        try {
            hasUpdate = FirmwareManifestUtils.hasFirmwareUpdate(getActivity(), PairingManager.getInstance().getSelectedDevice(getActivity()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // change title and subtitle
        if (!hasUpdate) {
            tvTitle.setText(R.string.latest_fw_installed);
            tvSubTitle.setText(getString(R.string.you_may_reinstall));
        }

        return v;
    }

    @OnClick(R.id.btnNext) public void onNext() {
        // With Bluetooth on, Next goes straight to the listener; otherwise the dialog's positive
        // button continues and its negative button leaves the user on this step.
        if (CommonUtils.isBluetoothEnabled(getActivity())) {
            if (listener != null) {
                listener.onNextClicked();
            }
        }
        else {
            DialogHelper.showPermissionRequest(getActivity(), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    if (listener != null) {
                        listener.onNextClicked();
                    }
                }

                @Override
                public void onNegative() {

                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        try {
            // If the activity does not implement TutorialListener, the cast exception is printed
            // and listener stays null, so Next and the dialog's positive button do nothing.
            listener = (TutorialListener)activity;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        listener = null;
        super.onDetach();
    }

    public interface TutorialListener
    {
        void onNextClicked();
    }
}
