/*
 * Presents the migration introduction and forwards the user's confirmation to the host through
 * InfoListener. If Bluetooth is off, a permission dialog comes first and only its positive answer
 * confirms; dismissing it does nothing.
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

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.DialogHelper;

public class F_Migrate_Info extends Fragment {
    InfoListener listener;

    public static F_Migrate_Info newInstance() {
        F_Migrate_Info f_migrate_info = new F_Migrate_Info();
        Bundle bundle = new Bundle();
        f_migrate_info.setArguments(bundle);
        return f_migrate_info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_migrate_info, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.btnNext)
    public void onNext() {
        // The listener check guards against taps that arrive after detach, when listener has been
        // cleared.
        if (CommonUtils.isBluetoothEnabled(getActivity())) {
            if (listener != null) {
                listener.onMigrationConfirmed();
            }
        }
        else {
            // The callback runs later, so listener is checked again at that moment rather than
            // relying on the outer state.
            DialogHelper.showPermissionRequest(getActivity(), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    if (listener != null) {
                        listener.onMigrationConfirmed();
                    }
                }

                @Override
                public void onNegative() {

                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that does not implement InfoListener leaves listener null, and the button
            // then has no effect.
            listener = (InfoListener) activity;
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

    /**
     * Implemented by the migration activity, whose onMigrationConfirmed ignores repeat calls once
     * migrationStep has left 0.
     */
    public interface  InfoListener {
        void onMigrationConfirmed();
    }
}
