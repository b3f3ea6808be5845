/*
 * Shows a Bluetooth restart step: creating the view turns Bluetooth off, turns it back on 5000 ms
 * later, and 1500 ms after that hides rlAction and shows btnNext. A Next click is forwarded to the
 * host activity through NextListener, which onAttach takes from the activity and onDetach clears,
 * so clicks after detach do nothing.
 */
package com.tallavik.android.nabuutility.views.nabux_migration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;

public class F_Restart_BT extends Fragment {
    NextListener listener;
    Handler handler;

    @Bind(R.id.rlAction)
    View rlAction;
    @Bind(R.id.btnNext)
    Button btnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_restart_bt, container, false);
        ButterKnife.bind(this, view);
        // A Handler created with no arguments posts to the thread running onCreateView, so both
        // delayed steps and the visibility changes run on that thread.
        handler = new Handler();
        CommonUtils.disableBluetooth();
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.enableBluetooth();
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs about 6500 ms after onCreateView: 5000 ms before Bluetooth
                                // is re-enabled plus 1500 ms here.
                                rlAction.setVisibility(View.GONE);
                                btnNext.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                    }
                }
            }, 5000);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // If the activity does not implement NextListener, the cast throws, the exception is
            // only printed, and listener stays null, so onNextClicked then does nothing.
            listener = (NextListener) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @OnClick(R.id.btnNext)
    public void onNextClicked() {
        if (listener != null )
            listener.proceed();

    }

    public interface NextListener {
        void proceed();
    }

}
