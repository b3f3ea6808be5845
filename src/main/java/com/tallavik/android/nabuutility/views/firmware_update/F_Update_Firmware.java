/*
 * Shows the live state of a firmware upload, driven from outside through updateProgress and
 * setActionText. Negative values are status codes shown as text. Values from 0 to 100 fill the
 * progress bar and rearm a five-second watchdog that reports an error to the listener if no
 * further progress arrives. Code -6 stops the timers and, after a wait that depends on the model,
 * tells the listener to continue. The handler only exists after onActivityCreated, and the
 * listener is the hosting activity.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;

public class F_Update_Firmware extends Fragment
{
    @Bind(R.id.tvAction) TextView tvAction;
    @Bind(R.id.progressBar1) ProgressBar progressBar;

    FirmwareUpdateListener listener;

    /**
     * Null before onActivityCreated, so watchdog posts and removals are skipped until then.
     */
    Handler handler;
    int nextProgress = 1;
    int currentProgress = 0;

    public F_Update_Firmware()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.f_update_firmware, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        handler = new Handler();
    }

    // reports an error when the progress has not advanced before the timeout
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentProgress < nextProgress) {
                if (handler != null) {
                    handler.removeCallbacks(this);
                }
                if (listener != null) {
                    listener.onError(R.string.update_fw_general_error_msg_);
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        try {
            listener = (FirmwareUpdateListener)activity;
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

    /**
     * Ignored once the fragment has no activity, so late calls after detaching leave the views
     * alone.
     */
    public void setActionText(int res) {
        if (getActivity() != null) {
            tvAction.setText(res);
        }
    }

    public void updateProgress(int progress)
    {
        if (getActivity() != null) {
            // Example: -2 hides the bar and shows the upload-starting text. 42 hides the text,
            // sets the bar to 42, records currentProgress 42 and nextProgress 43, and restarts the
            // 5000 ms watchdog. A value above 100 changes nothing.
            if (progress <= -1) {
                progressBar.setVisibility(View.GONE);
                tvAction.setVisibility(View.VISIBLE);
                tvAction.setText(getStatusText(progress));
            } else if (progress >= 0 && progress <= 100) {
                tvAction.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);

                if (handler != null) {
                    // Removing before reposting keeps only one pending watchdog, so each progress
                    // update moves the deadline five seconds forward.
                    handler.removeCallbacks(timeoutRunnable);
                }

                currentProgress = progress;

                nextProgress = progress + 1;

                if (handler != null) {
                    handler.postDelayed(timeoutRunnable, 5000);
                }
            }

            // upload complete: wait before notifying the listener
            if (progress == -6) {
                // -6 also passed the first branch, so the upload-complete text is set and then
                // replaced by please_wait. Clearing all of the handler's messages stops the
                // watchdog, so the wait is not reported as an error.
                progressBar.setVisibility(View.GONE);
                handler.removeCallbacksAndMessages(null);
                setActionText(R.string.please_wait);

                // Model "04" waits 18000 ms; any other model waits 8000 ms.
                long delay = PairingManager.getInstance().getSelectedModel(getActivity()).equals("04") ? 18000 : 8000;

                // A separate Handler keeps this delayed call out of reach of cancelTimeout. The
                // listener is checked only when the delay ends, so a fragment detached in between
                // notifies no one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            try {
                                listener.onWaitFinished();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, delay);
            }
        }
    }

    /**
     * Drops the pending watchdog and anything else posted to the fragment's handler, but not the
     * wait after -6.
     */
    public void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private String getStatusText(int status) {

        // Codes without their own text, such as -3 or any value below -7, fall to the default
        // case, which appends the code to the failure text.
        String text = "";
        switch (status)
        {
            case -1:
                text = getResources().getString(R.string.connecting);
                break;
            case -2:
                text = getResources().getString(R.string.upload_starting);
                break;
            case -4:
                text = getResources().getString(R.string.upload_validating);
                break;
            case -6:
                text = getResources().getString(R.string.upload_complete);
                break;
            case -5:
                text = getResources().getString(R.string.disconnecting);
                break;
            case -7:
                text = getResources().getString(R.string.upload_aborted);
                break;
            default:
                text = getResources().getString(R.string.upload_failed) + status + ")";
                break;
        }

        return text;
    }


    public interface FirmwareUpdateListener
    {
        void onWaitFinished();
        void onError(int messageRes);
    }
}
