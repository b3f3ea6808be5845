package com.tallavik.android.nabuutility.views.setup;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

/**
 * Asks the user to put the band on before the search. Next hands control to the activity, which
 * runs the network, location and Bluetooth checks and then searches.
 */
public class F_WearYourSmartBand extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_wear_your_smartband, container, false);

        ButterKnife.bind(this, v);

        return v;
    }

    @OnClick(R.id.btnNext)
    public void next() {
        if (listener != null) {
            listener.onSetup();
        }
    }

    WearYourSmartBandListener listener;

    @Override
    public void onAttach(Activity activity) {
        try {
            listener = (WearYourSmartBandListener) activity;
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

    public interface WearYourSmartBandListener
    {
        void onSetup();
    }
}
