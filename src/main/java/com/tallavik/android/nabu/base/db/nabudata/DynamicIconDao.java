/*
 * Looks up and updates DynamicIcon rows in the icon database through a single shared handle from
 * IconDbHelper. Icons are found by type and write status, both stored as enum ordinals. A found
 * icon can then be marked completed by its iconIndex.
 */
package com.tallavik.android.nabu.base.db.nabudata;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.base.db.sqlite.IconDbHelper;
import com.tallavik.android.nabu.base.db.models.DynamicIcon;

public class DynamicIconDao {
    static volatile DynamicIconDao instance;
    SQLiteDatabase db;
    Class<DynamicIcon> entityClass;

    private DynamicIconDao(Context context)
    {
        // getReadableDatabase normally returns a writable handle, which updateWriteStatus needs.
        db= IconDbHelper.getInstance(context).getReadableDatabase();
        entityClass= DynamicIcon.class;
    }

    public static DynamicIconDao getInstance(Context context)
    {
        if (instance==null)
        {
            synchronized (DynamicIconDao.class)
            {
                if (instance==null)
                {
                    instance=new DynamicIconDao(context);
                }
            }
        }

        return instance;
    }

    public DynamicIcon getPendingNotificationIcon()
    {
        // Shortcut for the notification icon still waiting to be written; returns null when there
        // is none.
        return findIcon(DynamicIcon.TYPE.TYPE_NOTIFICATION_ICON, DynamicIcon.WRITE_STATUS.WRITE_STATUS_PENDING);
    }

    public DynamicIcon findIcon(DynamicIcon.TYPE type, DynamicIcon.WRITE_STATUS write_status)
    {
        DynamicIcon icon=null;
        try {
            // The enums are matched by ordinal, so reordering the constants of TYPE or
            // WRITE_STATUS changes which stored rows match.
            icon=nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(entityClass).withSelection("iconType=? and writeStatus=?", String.valueOf(type.ordinal()), String.valueOf(write_status.ordinal()))
                    .get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return icon;
    }

    public long updateWriteStatus(DynamicIcon icon)
    {
        long id=0;
        try {
            ContentValues values=new ContentValues();
            values.put("writeStatus", DynamicIcon.WRITE_STATUS.WRITE_STATUS_COMPLETED.ordinal());

            // Every row with this iconIndex is set to completed. The value returned is Cupboard's
            // count of rows changed, or 0 if the update threw.
            id=nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).update(DynamicIcon.class, values, "iconIndex=?", Long.toString(icon.iconIndex));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return id;
    }
}
