/*
 * Shows the failed-search screen in one of two variants chosen by a boolean argument: the
 * llMultipleDeviceFound panel when true, otherwise the llNotWorking panel. newInstance stores the
 * flag in the arguments bundle, and onCreateView reads it back after binding views and makes
 * exactly one panel visible. The try-again button reaches the hosting activity through
 * DeviceNotFoundListener, which is captured in onAttach and cleared in onDetach.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

public class F_DeviceNotFound extends Fragment {
    @Bind(R.id.llNotWorking) View llNotWorking;
    @Bind(R.id.llMultipleDeviceFound) View llMultipleDeviceFound;

    private boolean multiDeviceFound = false;

    /**
     * Build through this factory so the flag is kept in the arguments bundle; passing null throws
     * NullPointerException when the Boolean is unboxed.
     */
    public static F_DeviceNotFound newInstance(Boolean multiDeviceFound) {
        F_DeviceNotFound f = new F_DeviceNotFound();
        Bundle args = new Bundle();
        args.putBoolean("MULTI_DEVICE_FOUND", multiDeviceFound);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_device_not_found, container, false);

        ButterKnife.bind(this, v);

        // With no arguments, or no key, multiDeviceFound stays false and the not-working panel is
        // shown.
        if (getArguments() != null) {
            multiDeviceFound = getArguments().getBoolean("MULTI_DEVICE_FOUND", false);
        }

        if (multiDeviceFound)
        {
            llNotWorking.setVisibility(View.GONE);
            llMultipleDeviceFound.setVisibility(View.VISIBLE);
        }
        else
        {
            llNotWorking.setVisibility(View.VISIBLE);
            llMultipleDeviceFound.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @OnClick(R.id.btnTryAgain)
    public void tryAgain()
    {
        if (listener != null)
        {
            listener.onTryAgain();
        }
    }

    DeviceNotFoundListener listener;

    @Override
    public void onAttach(Activity activity) {
        try {
            // If the activity does not implement DeviceNotFoundListener, the ClassCastException is
            // caught and listener stays null, so tryAgain then does nothing.
            listener = (DeviceNotFoundListener)activity;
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

    public interface DeviceNotFoundListener
    {
        void onTryAgain();
    }
}
