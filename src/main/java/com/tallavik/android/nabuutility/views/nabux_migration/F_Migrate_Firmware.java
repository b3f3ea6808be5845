/*
 * Shows DFU upload status during migration. The host activity pushes status text and progress
 * values in, and the fragment switches between a text line and a progress bar. When the completion
 * code arrives, it calls back through FirmwareListener, which is how the activity learns the
 * upload finished and moves to the data step.
 */
package com.tallavik.android.nabuutility.views.nabux_migration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

import no.nordicsemi.android.dfu.DfuBaseService;

public class F_Migrate_Firmware extends Fragment {

    /**
     * Host activity, set in onAttach when it implements FirmwareListener and cleared in onDetach.
     */
    FirmwareListener listener;
    @Bind(R.id.tvAction)
    TextView tvAction;
    @Bind(R.id.progressBar1)
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_migrate_firmware, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            listener = (FirmwareListener) activity;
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
     * Called by the activity to replace the status line, for example with the scanning message
     * before the upload starts.
     */
    public void setActionText(int resId) {
        // Returns early once detached, because the bound views may already be gone.
        if (getActivity() == null) return;
        tvAction.setText(resId);
    }

    public void updateProgress(int progress) {
        if (getActivity() == null) return;
        // Library status codes at or below PROGRESS_CONNECTING show a message in place of the bar.
        // Values 0 to 100 are a percentage shown on the bar. Completion also hides the bar and
        // notifies the listener.
        if (progress <= DfuBaseService.PROGRESS_CONNECTING) {
            progressBar.setVisibility(View.GONE);
            tvAction.setVisibility(View.VISIBLE);
            tvAction.setText(getStatusMessage(progress));
        } else if (progress >= 0 && progress <= 100) {
            tvAction.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }

        if (progress == DfuBaseService.PROGRESS_COMPLETED) {
            progressBar.setVisibility(View.GONE);
            listener.onUploadComplete();
        }
    }

    private String getStatusMessage(int progress) {
        String message;
        switch (progress) {
            case DfuBaseService.PROGRESS_CONNECTING:
                message = getResources().getString(R.string.connecting);
                break;
            case DfuBaseService.PROGRESS_STARTING:
                message = getResources().getString(R.string.upload_starting);
                break;
            case DfuBaseService.PROGRESS_DISCONNECTING:
                message = getResources().getString(R.string.disconnecting);
                break;
            case DfuBaseService.PROGRESS_VALIDATING:
                message = getResources().getString(R.string.upload_validating);
                break;
            case DfuBaseService.PROGRESS_COMPLETED:
                message = getResources().getString(R.string.upload_complete);
                break;
            case DfuBaseService.PROGRESS_ABORTED:
                message = getResources().getString(R.string.upload_aborted);
                break;
            default:
                // Any other code produces the upload_failed text with the raw code and a closing
                // parenthesis appended.
                message = getResources().getString(R.string.upload_failed) + progress + ")";
        }
        return message;
    }

    public interface FirmwareListener {
        void onUploadComplete();
    }

}
