package com.tallavik.android.nabu.controller.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The package names of the apps whose notifications may be forwarded to the band. Stored through
 * AvroStore (reflection), so it keeps a plain list of strings and a no-argument constructor.
 */
public class NotificationWhiteList {

    List<String> whiteList = new ArrayList<String>();

    public NotificationWhiteList() {
    }

    public List<String> getWhiteList() {
        return whiteList;
    }

    public void setList(Set<String> list) {
        whiteList = new ArrayList<String>(list);
    }

    public Set<String> toSet() {
        return new LinkedHashSet<String>(whiteList);
    }

    /**
     * Replaces the list with the installed apps that handle calls, messages, e-mail, alarms and
     * the calendar.
     */
    public void setDefaultWhiteList(Context context) {
        Set<String> defaults = new LinkedHashSet<String>();
        defaults.addAll(NotificationUtils.getCallPackages(context));
        defaults.addAll(NotificationUtils.getSmsPackages(context));
        defaults.addAll(NotificationUtils.getEmailPackages(context));
        defaults.addAll(NotificationUtils.getAlarmPackages(context));
        defaults.addAll(NotificationUtils.getCalendarPackages(context));
        setList(defaults);
    }
}
