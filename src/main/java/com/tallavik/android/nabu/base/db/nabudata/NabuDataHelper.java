/*
 * Owns nabu_data.db. A static block registers four entity classes with the global Cupboard
 * instance, and onCreate and onUpgrade hand table creation and upgrade to Cupboard. One
 * process-wide instance is shared through getInstance, and the nabudata DAOs take their database
 * handle from it. clearAllData empties all four tables and compacts the file.
 */
package com.tallavik.android.nabu.base.db.nabudata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.InvalidFitness;
import com.tallavik.android.nabu.base.db.models.MergeFitnessDetails;
import com.tallavik.android.nabu.base.db.models.SleepDetails;

public class NabuDataHelper extends SQLiteOpenHelper {

    static
    {
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(Fitness.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(InvalidFitness.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(SleepDetails.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(MergeFitnessDetails.class);
    }

    private static volatile NabuDataHelper instance = null;

    private NabuDataHelper(Context context)
    {
        // Version 2; raising it triggers onUpgrade on existing files.
        super(context, "nabu_data.db", null, 2);
    }

    /**
     * Only the context from the first call is kept. volatile plus the second null check inside the
     * lock ensure one instance.
     */
    public static NabuDataHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NabuDataHelper.class) {
                if (instance == null) {
                    instance=new NabuDataHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Both version numbers are ignored; upgradeTables adds missing tables and columns from the
        // registrations.
        nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }

    public void clearAllData()
    {
        SQLiteDatabase db=getWritableDatabase();
        db.execSQL("delete from "+nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class));
        db.execSQL("delete from "+nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(InvalidFitness.class));
        db.execSQL("delete from "+nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(SleepDetails.class));
        db.execSQL("delete from "+nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(MergeFitnessDetails.class));
        // vacuum reclaims the freed pages and cannot run inside an open transaction.
        db.execSQL("vacuum");
    }
}
