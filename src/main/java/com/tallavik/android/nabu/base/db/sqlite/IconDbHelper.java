/*
 * Opens the SQLite database "icons.db" at version 1 and maps DynamicIcon rows through Cupboard. A
 * single helper is created lazily with double-checked locking on a volatile field. onCreate builds
 * the tables and inserts the default icons. onUpgrade updates the tables, then matches each
 * default icon by iconIndex, inserting missing ones and replacing changed icon data while marking
 * those rows pending.
 */
package com.tallavik.android.nabu.base.db.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.DynamicIcon;

import java.util.ArrayList;
import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class IconDbHelper extends SQLiteOpenHelper {
    static {
        // Registering in the static initializer guarantees DynamicIcon is known to Cupboard before
        // any helper can create or upgrade tables.
        cupboard().register(DynamicIcon.class);
    }

    private static volatile IconDbHelper instance = null;

    private IconDbHelper(Context context) {
        super(context, "icons.db", null, 1);
    }

    public static IconDbHelper getInstance(Context context){
        if(instance == null){
            synchronized (IconDbHelper.class){
                if(instance == null){
                    // Only the context from the first call is kept; contexts passed later are
                    // ignored.
                    instance = new IconDbHelper(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates a table for every entity registered with Cupboard, which here includes
        // DynamicIcon.
        cupboard().withDatabase(db).createTables();
        Logger.d("Local Sqlite OnCreate");
        DynamicIcon[] arrIcons = defaultIcons();

        if (arrIcons != null) {
            for(DynamicIcon icon : arrIcons) {
                cupboard().withDatabase(db).put(icon);
            }
            Logger.d("Local Sqlite Dynamic Icon Table Created");
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db,int oldversion,int newversion){

        // Cupboard brings the registered tables up to date before rows are queried by iconIndex
        // below.
        cupboard().withDatabase(db).upgradeTables();
        Logger.d("Local Sqlite onUpgrade oldversion = "+oldversion+ " newversion = "+newversion);
        DynamicIcon[] arrIcons = defaultIcons();
        if (arrIcons != null) {
            for (DynamicIcon icon : arrIcons) {
                // get returns the first row with this iconIndex, or null when the default icon is
                // not stored yet.
                DynamicIcon tempIcon = cupboard().withDatabase(db).query(DynamicIcon.class).withSelection("iconIndex=?",String.valueOf(icon.iconIndex)).get();
                if(null != tempIcon){
                    ContentValues cv = new ContentValues(1);
                    // Only rows whose stored data is non-null and differs are rewritten; a row
                    // with null data is left unchanged.
                    if(tempIcon.data != null && !tempIcon.data.equals(icon.data)) {
                        cv.put("data", icon.data);
                        // Marks the row pending with the enum's ordinal, so reordering
                        // WRITE_STATUS would change what stored values mean.
                        cv.put("writeStatus", DynamicIcon.WRITE_STATUS.WRITE_STATUS_PENDING.ordinal());
                        cupboard().withDatabase(db).update(DynamicIcon.class, cv, "iconIndex=?", Long.toString(icon.iconIndex));
                    }
                }
                else {
                    // Default icons missing from the table are inserted as new rows.
                    cupboard().withDatabase(db).put(icon);
                }
            }

            Logger.d("Local Sqlite Dynamic Icon Table Updated");
        }


    }

    private DynamicIcon[] defaultIcons(){
        List<DynamicIcon> dynamicIconList = new ArrayList<>();

        // The default list holds one notification icon at index 256; its payload is stored as
        // given.
        dynamicIconList.add(new DynamicIcon(256, "appId1", "pName1", "AGA4DMRmMhISMmbEDDhgAAAAAAAMGDIhITIYDAAAAAA=",
                DynamicIcon.TYPE.TYPE_NOTIFICATION_ICON));

        DynamicIcon[] result = dynamicIconList.toArray(new DynamicIcon[dynamicIconList.size()]);
        return result;
    }
}
