/*
 * Final screen of the firmware update. It shows a device image chosen from the selected device's
 * model and, once the activity exists, reads the first-setup flag from its arguments. Outside
 * first setup it hides the subtitle and relabels the button as done. The button notifies the
 * hosting activity through DoneListener, which is attached in onAttach and cleared in onDetach.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;

public class F_Update_Done extends Fragment
{
    @Bind(R.id.tvSubTitle) TextView tvSubTitle;
    @Bind(R.id.btnNext) Button btnNext;
    @Bind(R.id.imageView2) ImageView imgView;

    DoneListener listener = null;

    boolean firstSetup = false;

    public F_Update_Done()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.f_fw_update_done, container, false);
        ButterKnife.bind(this, v);
        // The two checks are independent, and a model other than "02" or "04" keeps the layout's
        // image. The selected device must be available here, because its model field is read
        // directly.
        if (PairingManager.getInstance().getSelectedDevice(getActivity()).model.equals("02")) {
            imgView.setImageResource(R.drawable.setupx_1);
        }
        if (PairingManager.getInstance().getSelectedDevice(getActivity()).model.equals("04")) {
            imgView.setImageResource(R.drawable.nemo_setup_1);
        }
        return v;
    }

    /**
     * Stores firstSetup in the arguments under IS_FIRST_SETUP; onActivityCreated reads it back.
     */
    public static F_Update_Done newInstance(boolean firstSetup)
    {
        F_Update_Done f = new F_Update_Done();
        Bundle b = new Bundle();
        b.putBoolean("IS_FIRST_SETUP", firstSetup);
        f.setArguments(b);
        return f;
    }

    @OnClick(R.id.btnNext) public void onNext()
    {
        if (listener != null) {
            listener.onDone();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, as when the public constructor is used directly, firstSetup stays
        // false and the subtitle is hidden.
        if (args != null) {
            firstSetup = args.getBoolean("IS_FIRST_SETUP");
        }

        if (!firstSetup) {
            tvSubTitle.setVisibility(View.GONE);
            btnNext.setText(R.string.done);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        try {
            listener = (DoneListener)activity;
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

    public interface DoneListener
    {
        void onDone();
    }
}
