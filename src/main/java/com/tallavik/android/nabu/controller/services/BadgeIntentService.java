/*
 * Works out the user's total distance on each intent and shows a badge notification for the
 * highest milestone passed, at most once per badge. It reads the stored total from the device DAO
 * and converts it with CommonUtils.kmToMiles. It then adds today's distance from PairingManager's
 * fitness details when they are ahead of today's history, and picks the threshold. A NabuPrefs
 * flag keyed by the badge's hash code stops repeats.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.models.Badge;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.BadgeUtils;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class BadgeIntentService extends IntentService {

    PairingManager dataManager;
    /**
     * Running distance in whatever units kmToMiles returns; checkAndNotifyBadges overwrites it on
     * each run before accumulateDistance adds to it.
     */
    double totalDistance;

    public BadgeIntentService(String name) {
        super(name);
    }

    public BadgeIntentService() {
        super("BadgeIntentService");
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time, so these database reads
     * do not block the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        dataManager = PairingManager.getInstance();
        checkAndNotifyBadges();
    }

    private void checkAndNotifyBadges() {
        long today = DatabaseProvider.getInstance().getDeviceDao(this).getTotalDistanceWalked();
        // Metres become kilometres with the fraction kept, e.g. 2500 becomes 2.5 km.
        totalDistance = CommonUtils.kmToMiles(today / 1000.0);
        accumulateDistance();
        // Nothing is shown when user data is missing or push notifications are turned off.
        if (dataManager.getUserData(this) != null) {
            if (dataManager.getUserData(this).IsPushNotificationEnabled()) {
                // pick the badge for the highest distance threshold passed; none below the first
                Badge badge = null;
                // Thresholds are strict: a total of 800 gives the 750 badge, exactly 750 gives the
                // 500 badge, and 50 or less gives none.
                if (totalDistance > 6000) {
                    badge = BadgeUtils.createBadge(6000, totalDistance);
                } else if (totalDistance > 5000) {
                    badge = BadgeUtils.createBadge(5000, totalDistance);
                } else if (totalDistance > 3000) {
                    badge = BadgeUtils.createBadge(3000, totalDistance);
                } else if (totalDistance > 2000) {
                    badge = BadgeUtils.createBadge(2000, totalDistance);
                } else if (totalDistance > 1000) {
                    badge = BadgeUtils.createBadge(1000, totalDistance);
                } else if (totalDistance > 750) {
                    badge = BadgeUtils.createBadge(750, totalDistance);
                } else if (totalDistance > 500) {
                    badge = BadgeUtils.createBadge(500, totalDistance);
                } else if (totalDistance > 250) {
                    badge = BadgeUtils.createBadge(250, totalDistance);
                } else if (totalDistance > 50) {
                    badge = BadgeUtils.createBadge(50, totalDistance);
                }
                if (badge != null) {
                    notifyBadgeOnce(badge);
                }
            }
        }
    }

    /**
     * The pref key is the badge's hash code as text; the badge is shown only while that key is
     * false, which it then sets true, so badges with equal hash codes share one flag.
     */
    private void notifyBadgeOnce(Badge badge) {
        int hashCode = badge.hashCode();
        Log.e("Has Notified Before", String.valueOf(hashCode));
        if (!NabuPrefs.getBoolean2(this, String.valueOf(hashCode))) {
            NotificationHelper.showBadgeNotification(this, badge);
            NabuPrefs.setBoolean(this, String.valueOf(hashCode), true);
        }
    }

    /**
     * Sums steps, distance, calories and active minutes of the wearable's fitness details into d,
     * and the same four fields of today's history into p.
     */
    private void accumulateDistance() {
        List<FitnessHistory> slowUpdateHistories = new ArrayList<>();
        NabuFitnessDetails nabuFitnessDetails = PairingManager.getInstance().getFitnessDetails();
        FitnessHistory todayHistory;
        if (slowUpdateHistories.size() > 0) {
            todayHistory = slowUpdateHistories.get(0);
        } else {
            todayHistory = new FitnessHistory();
        }
        int d = 0;
        if(nabuFitnessDetails != null){
            d+=nabuFitnessDetails.steps;
            d+=nabuFitnessDetails.distanceWalked;
            d+=nabuFitnessDetails.calories;
            d+=nabuFitnessDetails.activeMinutes;
        }
        int p = todayHistory.steps+todayHistory.distanceWalked+todayHistory.calories+todayHistory.activeMins;
        // Distance is added only when d is non-zero (which also means the details were non-null),
        // exceeds p, and the details were last updated after today's start; e.g. steps 1000,
        // distance 800, calories 50 and active minutes 10 give d = 1860.
        if(d != 0 && d > p && PairingManager.getInstance().getLastUpdateMillis() > DateTimeUtils.getTodayStart(this)){
            // The fraction is kept here too, e.g. 3500 adds 3.5 km converted to miles.
            totalDistance += CommonUtils.kmToMiles(nabuFitnessDetails.distanceWalked / 1000.0);
        }
    }
}
