/*
 * Fragment showing the snap-photo remote-control action for the selected device. Each refresh
 * reloads that device's settings and shows the camera icon and label in green when the action is
 * 0, gray otherwise. Tapping selects action 0 and reports it through the host's CameraCallbacks,
 * which persists it and sends it to the device, then redraws from reloaded settings. The host is
 * captured in onAttach and released in onDetach.
 */
package com.tallavik.android.nabuutility.views.remote_control;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;

public class F_Camera extends Fragment {

    @Bind(R.id.imgAction) ImageView imgSnapPhoto;
    @Bind(R.id.tvAction) TextView tvSnapPhoto;
    @Bind(R.id.tvInstruction) TextView tvInstruction;

    CameraCallbacks listener;
    /**
     * Holds the copy read by the last refreshView; onClick edits and reports this copy.
     */
    NabuSettings settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.f_camera, container, false);
        ButterKnife.bind(this, root);

        // The instruction string resource is parsed as HTML so its markup shows as styled text.
        tvInstruction.setText(Html.fromHtml(getString(R.string.remember_start_camera_app)), TextView.BufferType.SPANNABLE);

        return root;
    }

    @Override
    public void onResume() {
        // The views are updated before super.onResume runs.
        refreshView();
        super.onResume();
    }

    public void refreshView() {
        // Reloaded on every refresh so a change made from another page or screen shows up here.
        settings = NabuSettingsManager.getInstance().loadSettings(getActivity(), PairingManager.getInstance().getSelectedKey(getActivity()));
        if (settings != null) {
            if (settings.RemoteControlAction == 0) {
                imgSnapPhoto.setImageResource(R.drawable.phone_remote_ctrl_camera_green);
                tvSnapPhoto.setTextColor(getResources().getColor(R.color.primary));
            } else {
                imgSnapPhoto.setImageResource(R.drawable.phone_remote_ctrl_camera_gray);
                tvSnapPhoto.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            }
        }
    }

    @OnClick(R.id.rlAction)
    public void onClick() {
        // A tap when the camera action is already selected, or before any settings loaded, does
        // nothing.
        if (settings != null && settings.RemoteControlAction != 0) {
            settings.RemoteControlAction = 0;
            // Without a host listener the new value is set only on this copy and is replaced at
            // the next refreshView reload.
            if (listener != null) {
                listener.onSettingsChanged(settings);
                listener.setRemoteControl(PairingManager.getInstance().getSelectedAddress(getActivity()), settings);
                // Runs after the host has handled the change, so the reload reflects whatever the
                // host persisted.
                refreshView();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that does not implement CameraCallbacks only logs the cast failure and leaves
            // listener null.
            listener = (CameraCallbacks) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so a detached fragment no longer calls into its former activity.
        listener = null;
        super.onDetach();
    }

    public interface CameraCallbacks {
        void onSettingsChanged(NabuSettings settings);
        void setRemoteControl(String deviceAddress, NabuSettings settings);
    }
}
