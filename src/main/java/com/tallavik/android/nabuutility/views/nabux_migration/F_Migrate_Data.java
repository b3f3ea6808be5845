/*
 * Shows the data-migration screen and, when btnNext is tapped, asks the host activity through
 * DataListener to start the migration. The host is captured on attach and dropped on detach.
 */
package com.tallavik.android.nabuutility.views.nabux_migration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

public class F_Migrate_Data extends Fragment {
    DataListener listener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_migrate_data, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that does not implement DataListener leaves listener null, so taps are
            // silently ignored.
            listener = (DataListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Clearing the reference stops a detached fragment from calling into a finished activity.
        listener = null;
        super.onDetach();
    }

    @OnClick(R.id.btnNext)
    public void onNextClicked() {
        if (listener != null) {
            listener.startDataMigration();
        }
    }

    public interface  DataListener {
        void startDataMigration();
    }
}
