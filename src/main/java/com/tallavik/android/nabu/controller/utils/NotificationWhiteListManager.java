/*
 * Keeps one process-wide cached NotificationWhiteList of package names and persists it through
 * AvroStore, using the first stored record. Loading falls back to a default list when nothing is
 * stored. Saving truncates the stored records before writing the current one.
 */
package com.tallavik.android.nabu.controller.utils;

import android.content.Context;

import com.tallavik.android.nabu.base.db.AvroStore;

import java.util.ArrayList;
import java.util.Set;

public class NotificationWhiteListManager
{
    /**
     * volatile lets the unlocked null test in getInstance see a fully constructed instance.
     */
    private static volatile NotificationWhiteListManager instance = null;
    NotificationWhiteList whiteList;

    private NotificationWhiteListManager()
    {
        whiteList = new NotificationWhiteList();
    }

    /**
     * The lock is taken only while no instance exists; the second null check stops two racing
     * threads from each creating one.
     */
    public static NotificationWhiteListManager getInstance()
    {
        if(instance == null)
        {
            synchronized (NotificationWhiteListManager.class)
            {
                if(instance == null)
                {
                    instance = new NotificationWhiteListManager();
                }
            }
        }

        return instance;
    }

    /**
     * Checks the cached list without reloading, so it reflects the last reload, save or the
     * constructor's empty list.
     */
    public boolean hasWhiteList(Context context)
    {
        return whiteList.toSet().size() != 0;
    }

    public Set<String> getWhiteList(Context context)
    {
        reloadWhiteList(context);
        return whiteList.toSet();
    }

    public void reloadWhiteList(Context context)
    {
        whiteList = loadWhiteList(context);
    }

    /**
     * Truncating first leaves one stored record, which loadWhiteList then reads as element 0.
     */
    public void saveWhiteList(Context context, Set<String> list)
    {
        whiteList.setList(list);
        AvroStore avro = AvroStore.getInstance(context);
        avro.truncate(new NotificationWhiteList());
        avro.save(whiteList);
    }

    /**
     * Saves a default list only when nothing is stored, and returns the count found before that,
     * so it returns 0 right after writing a default.
     */
    public int ensureDefaultWhiteList(Context context)
    {
        AvroStore avro = AvroStore.getInstance(context);
        ArrayList<NotificationWhiteList> list = avro.load(new NotificationWhiteList());
        NotificationWhiteList rs;
        if(list == null || list.size() < 1)
        {
            rs = new NotificationWhiteList();
            rs.setDefaultWhiteList(context);
            avro.save(rs);
        }
        else
            rs = list.get(0);

        return list == null ? 0 : list.size();
    }

    public NotificationWhiteList loadWhiteList(Context context)
    {
        AvroStore avro = AvroStore.getInstance(context);
        ArrayList<NotificationWhiteList> list = avro.load(new NotificationWhiteList());
        NotificationWhiteList rs;
        // This default list is returned but not saved.
        if(list == null || list.size() <= 0)
        {
            rs = new NotificationWhiteList();
            rs.setDefaultWhiteList(context);
        }
        else
            rs = list.get(0);
        return rs;
    }

    /**
     * Reads from storage on every call rather than using the cached list.
     */
    public boolean isNotificationAllowed(Context context, String packageName)
    {
        NotificationWhiteList wl = loadWhiteList(context);
        Set<String> set = wl.toSet();
        return set.contains(packageName);
    }

}
