/*
 * Process-wide access point for DAO objects: one lazily created DatabaseProvider hands out each
 * DAO by forwarding a Context to that DAO class's own getInstance factory. The provider keeps no
 * DAO references itself, so what callers receive, and whether it is shared, is decided by each DAO
 * class.
 */
package com.tallavik.android.nabu.controller.database;

import android.content.Context;

import com.tallavik.android.nabu.base.db.dao.OutstandingFitnessDao;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.dao.ServerFitnessDao;
import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.dao.SleepHistoryDao;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.base.db.nabudata.InvalidFitnessDao;
import com.tallavik.android.nabu.base.db.nabudata.MergeFitnessDao;

public class DatabaseProvider {

    /**
     * volatile so that any thread seeing a non-null reference also sees the fully constructed
     * object under double-checked locking.
     */
    private static volatile DatabaseProvider ourInstance;

    private DatabaseProvider() {

    }


    public static DatabaseProvider getInstance() {
        //return singleton instance
        if (ourInstance == null) {
            synchronized (DatabaseProvider.class) {
                // Rechecked inside the lock because another thread may have created the instance
                // between the first check and entering the monitor; without it two instances could
                // be built.
                if (ourInstance == null) {
                    ourInstance = new DatabaseProvider();
                }
            }
        }
        return ourInstance;
    }


    public FitnessDao getSettingsDao(Context context)
    {
        return FitnessDao.getInstance(context);
    }


    public InvalidFitnessDao getAlarmDao(Context context)
    {
        return InvalidFitnessDao.getInstance(context);
    }


    public MergeFitnessDao getUserDao(Context context)
    {
        return MergeFitnessDao.getInstance(context);
    }


    public ServerFitnessDao getFitnessDao(Context context)
    {
        return ServerFitnessDao.getInstance(context);
    }


    public FitnessHistoryDao getDeviceDao(Context context)
    {
        return FitnessHistoryDao.getInstance(context);
    }


    public SleepDetailsDao getHeartRateDao(Context context)
    {
        return SleepDetailsDao.getInstance(context);
    }


    public SleepHistoryDao getSleepDao(Context context)
    {
        return SleepHistoryDao.getInstance(context);
    }


    public OutstandingFitnessDao getActivityDao(Context context)
    {
        return OutstandingFitnessDao.getInstance(context);
    }

}
