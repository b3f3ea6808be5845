/*
 * Syncs the user's goals with the server on the IntentService worker thread, and does nothing when
 * there is no network. If the USER_GOALS_CHANGED preference is set, it uploads the stored goals
 * and skips the download. The flag is cleared only on upload success, so a failed upload is tried
 * again on the next run. Otherwise it fetches the server's goals and stores them through
 * PairingManager.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.IntentService;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;

public class SyncGoalService extends IntentService {
    boolean debug = false;

    public SyncGoalService() {
        super("Sync User Goal Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (debug) Logger.d("start Sync user Goals service");
        if (CommonUtils.isNetworkConnected(this)) {
            final ServiceProvider apiClient = ServiceLocator.getInstance().getServiceProvider();
            Goals goal = PairingManager.getInstance().getGoals(this);
            // When no goals are stored, a new Goals object is used, so an upload always has a
            // non-null body.
            if (goal == null) {
                goal = new Goals();
            }

            boolean changed = NabuPrefs.getBoolean2(this, "USER_GOALS_CHANGED");
            if (changed) {
                // upload to server
                apiClient.getGoalsUpdater().saveGoals(this, goal, new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        NabuPrefs.setBoolean(SyncGoalService.this,
                                "USER_GOALS_CHANGED", false);
                        if (debug) Logger.d("Goals is uploaded successfully");
                    }

                    @Override
                    public void onError(String message) {
                        if (debug) Logger.d("Goals upload failed: " + message);
                    }
                });
                // Returning here means local edits are never overwritten by a download in the same
                // run.
                return;
            }

            apiClient.getGoalsFetcher().fetchGoals(this, new Callback<Goals>() {
                @Override
                public void onSuccess(Goals goals) {
                    if (debug) Logger.d("Goals is downloaded successfully");
                    // Goals with a negative mainGoal, or a null result, are not stored, so the
                    // local goals stay as they are.
                    if (goals != null && goals.mainGoal >= 0) {
                        PairingManager.getInstance().setGoals(SyncGoalService.this, goals);
                    }
                }

                @Override
                public void onError(String message) {
                    if (debug) Logger.d("Goals download failed: " + message);
                }
            });
        }
    }
}
