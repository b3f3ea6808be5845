/*
 * Owns the server.db SQLite file. A static block registers five entity classes with the global
 * Cupboard instance, and the open-helper callbacks let Cupboard create or upgrade their tables
 * from those registrations. One process-wide instance is handed out through getInstance, and the
 * DAOs in this package take their database handle from it. The two clear methods empty either
 * every registered table or only the two history tables, then vacuum.
 */
package com.tallavik.android.nabu.base.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.OutstandingFitnessDetail;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.db.models.SleepHistory;

public class ServerDataHelper extends SQLiteOpenHelper {
    static {
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(FitnessHistory.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(Fitness.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(SleepHistory.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(SleepDetails.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(OutstandingFitnessDetail.class);

    }

    /**
     * volatile makes a thread that reads a non-null value outside the lock also see a fully built
     * helper.
     */
    private static volatile ServerDataHelper instance = null;

    private ServerDataHelper(Context context) {
        // Raising the version number, here 5, makes SQLiteOpenHelper call onUpgrade the next time
        // an existing file is opened.
        super(context, "server.db", null, 5);
    }

    /**
     * Double-checked locking: only the first caller's context is used, and later contexts are
     * ignored.
     */
    public static ServerDataHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ServerDataHelper.class) {
                if (instance == null) {
                    instance = new ServerDataHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // upgradeTables adds missing tables and columns for the registered entities. The old and
        // new version numbers are not consulted, so every version step takes the same path.
        nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }

    public void clearAllData() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from " + nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(FitnessHistory.class));
        db.execSQL("delete from " + nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class));
        db.execSQL("delete from " + nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(SleepHistory.class));
        db.execSQL("delete from " + nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(SleepDetails.class));
        db.execSQL("delete from " + nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(OutstandingFitnessDetail.class));
        // vacuum rebuilds the file to reclaim the space freed by the deletes. SQLite rejects it
        // inside a transaction, so it must not be wrapped in one.
        db.execSQL("vacuum");
    }

    public void clearHistoryData() {
        SQLiteDatabase db = getWritableDatabase();
        // Only the two history tables are emptied; Fitness, SleepDetails and
        // OutstandingFitnessDetail rows stay.
        db.execSQL("delete from " + nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(FitnessHistory.class));
        db.execSQL("delete from " + nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(SleepHistory.class));
        db.execSQL("vacuum");
    }
}
