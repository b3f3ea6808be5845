/*
 * Turns timestamps into display labels and computes day, week, month and range boundaries in the
 * paired user's time zone. It also loads and sorts a list of time zones from an XML resource.
 * getTimeZoneId and getCalendar read the zone from PairingManager's user data and fall back to the
 * device default zone. getDateFormat builds each formatter with that zone, and the label methods
 * compare the input against boundaries from getTodayStart, startOfWeekDate and startOfMonth to
 * pick "today", "this week" or a date pattern. Several labels add the year when the date falls
 * before 1 January of the current year.
 */
package com.tallavik.android.nabu.controller.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.City;
import com.tallavik.android.nabu.controller.AppResources.StringResources;
import com.tallavik.android.nabu.controller.AppResources.XmlResources;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.models.TimeRange;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DateTimeUtils {
    /**
     * Built once with the device's default locale, and it keeps the device's default zone, not the
     * user's zone.
     */
    public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.getDefault());

    /**
     * Collects one map per <timezone> element. All offsets are computed for the same instant,
     * nowMillis. On a parse or read error the error is logged and the entries read so far are
     * returned.
     */
    private static List<HashMap<String, Object>> readTimeZones(Context context) {
        List<HashMap<String, Object>> map = new ArrayList<HashMap<String, Object>>();
        long nowMillis = Calendar.getInstance().getTimeInMillis();

        try {
            XmlResourceParser parser = context.getResources().getXml(XmlResources.timezone);

            // The first START_TAG reached is the root element.
            while (parser.next() != XmlPullParser.START_TAG) {
                // Skip to the root element
            }

            // Steps past the root's start tag so the loop below walks its children until the
            // root's END_TAG.
            parser.next();
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                // Skips text and whitespace up to the next child element, and returns early if the
                // document ends first.
                while (parser.getEventType() != XmlPullParser.START_TAG) {
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                        return map;
                    }
                    parser.next();
                }

                if (parser.getName().equals("timezone")) {
                    // Takes the zone id from the first attribute by position, not by name.
                    String zoneId = parser.getAttributeValue(0);
                    // nextText leaves the parser on the element's END_TAG, so the skip loop below
                    // ends at once for timezone elements.
                    String name = parser.nextText();
                    addTimeZone(map, zoneId, name, nowMillis);
                }

                // For other elements, moves forward to the next END_TAG, and next() then steps
                // past it.
                while (parser.getEventType() != XmlPullParser.END_TAG) {
                    parser.next();
                }
                parser.next();
            }

            parser.close();
        } catch (XmlPullParserException e) {
            Logger.e("Ill-formatted timezones.xml file");
        } catch (IOException e) {
            Logger.e("Unable to read timezones.xml file");
        }

        return map;
    }

    /**
     * Stores id, display name, a "GMT±h:mm" label and the raw offset in milliseconds. getOffset
     * includes daylight saving at nowMillis. Example: -12600000 ms gives 12600000 / 3600000 = 3
     * hours and 12600000 / 60000 % 60 = 30 minutes, so the label is "GMT-3:30". Hours are not
     * zero-padded.
     */
    private static void addTimeZone(List<HashMap<String, Object>> map, String zoneId, String name, long nowMillis) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("id", zoneId);
        m.put("name", name);
        int gmtOffset = TimeZone.getTimeZone(zoneId).getOffset(nowMillis);
        int gmtOffsetAbs = Math.abs(gmtOffset);
        StringBuilder gmtBuilder = new StringBuilder();
        gmtBuilder.append("GMT");
        if (gmtOffset < 0) {
            gmtBuilder.append('-');
        } else {
            gmtBuilder.append('+');
        }
        gmtBuilder.append(gmtOffsetAbs / (60 * 60 * 1000));
        gmtBuilder.append(':');
        // Pads minutes to two digits, so 5 becomes "05".
        int min = gmtOffsetAbs / (60 * 1000) % 60;
        if (min < 10) {
            gmtBuilder.append('0');
        }
        gmtBuilder.append(min);
        m.put("gmt", gmtBuilder.toString());
        m.put("offset", gmtOffset);
        map.add(m);
    }

    public static List<HashMap<String, Object>> getTimeZones(Context context) {
        List<HashMap<String, Object>> timezones = readTimeZones(context);
        Collections.sort(timezones, new TimeZoneComparator());
        return timezones;
    }

    /**
     * Orders entries by the plain string "(GMT offset) name", with the offset label from
     * getGmtOffset. Because ')' < '+' < '-' in character order, the bare "GMT" zones sort first,
     * then all positive offsets, then all negative ones. Within a sign, the zero-padded hours
     * compare digit by digit, so "+02:00" comes before "+10:00".
     */
    private static class TimeZoneComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareTimeZones((HashMap<String, Object>) object1, (HashMap<String, Object>) object2);
        }

        public int compareTimeZones(HashMap<String, Object> timezone1, HashMap<String, Object> timezone2) {
            String tz1Name = String.format("(%s) %s", getGmtOffset(timezone1.get("id").toString()), timezone1.get("name"));
            String tz2Name = String.format("(%s) %s", getGmtOffset(timezone2.get("id").toString()), timezone2.get("name"));

            if (!isComparable(tz1Name)) {
                if (isComparable(tz2Name)) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (!isComparable(tz2Name)) {
                return -1;
            } else {
                return (tz1Name.compareTo(tz2Name));
            }
        }

        private boolean isComparable(Object o1) {
            return (o1 != null && o1 instanceof Comparable);
        }
    }

    /**
     * Picks a 24-hour or 12-hour pattern from the device setting. The zone comes from
     * getDateFormat.
     */
    public static String formatTime(Context context, long time) {
        DateFormat timeFormat;
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            timeFormat = getDateFormat(context, "HH:mm");
        } else {
            timeFormat = getDateFormat(context, "hh:mm a");
        }
        return timeFormat.format(new Date(time));
    }

    public static String formatAmPm(Context context, long time) {
        String hour = "";
        if (context == null) {
            return hour;
        }

        DateFormat ampmFormat = getDateFormat(context, "a");
        ampmFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return ampmFormat.format(new Date(time));
    }

    public static String formatHour12(Context context, long time) {
        String hour = "";
        if (context == null) {
            return hour;
        }

        DateFormat hourFormat = getDateFormat(context, "h");
        hourFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return hourFormat.format(new Date(time));
    }


    /**
     * Moves the current time in the user's zone to 1 January, keeping the current time of day.
     * Dates before that instant get the year appended.
     */
    public static String formatShortDate(Context context, long time) {
        String dayMonth = "";
        if (context == null) {
            return dayMonth;
        }
        Date formattedDate = new Date(time);
        Calendar calendarInstance = getCalendar(context);
        calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
        calendarInstance.set(Calendar.MONTH, 0);

        DateFormat dayMonthFormat = getDateFormat(context, "d MMM");
        dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        if (formattedDate.before(calendarInstance.getTime())) {
            dayMonthFormat = getDateFormat(context, "d MMM yyyy");
        }
        dayMonth = dayMonthFormat.format(formattedDate);
        return dayMonth;
    }

    /**
     * Returns the "this week" string for weeks starting at or after this week's Monday midnight.
     * For older weeks it returns a month name only when the week's seventh day (start + 6 days,
     * device zone) falls on days 1–7 of a month and the week starts more than 14 days before this
     * week's start. Otherwise it returns "". Example: a week starting Monday the 28th ends Sunday
     * the 3rd, so it is labelled with the new month.
     */
    public static String formatWeekLabel(Context context, long firstDayOfWeekInMillis) {
        String thisWeekStartDate = "";
        if (context == null) {
            return thisWeekStartDate;
        }

        Date date = new Date(firstDayOfWeekInMillis);
        if (firstDayOfWeekInMillis >= startOfWeekDate(context, new Date()).getTime()) {
            thisWeekStartDate = context.getString(StringResources.this_week);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(firstDayOfWeekInMillis);
            calendar.add(Calendar.DATE, 6);
            long nextWeekOfThis = startOfWeekDate(context, new Date()).getTime();
            // The 14-day span is 1209600000 ms, which still fits in an int.
            if ((calendar.get(Calendar.DAY_OF_MONTH) <= 7) && firstDayOfWeekInMillis < (nextWeekOfThis - (1000 * 60 * 60 * 24 * 14))) {
                Calendar calendarInstance = getCalendar(context);
                calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
                calendarInstance.set(Calendar.MONTH, 0);

                DateFormat dayMonthFormat = getDateFormat(context, "MMM");
                dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
                if (calendar.getTime().before(calendarInstance.getTime())) {
                    dayMonthFormat = getDateFormat(context, "MMM yyyy");
                }
                thisWeekStartDate = dayMonthFormat.format(calendar.getTime());
            }
        }
        return thisWeekStartDate;
    }

    /**
     * Returns "today" for times from today's midnight on. Otherwise only days 1, 10 and 20 of a
     * month get a "d MMM" label (with the year if before this year), and only when more than 6
     * days (518400000 ms) before today's midnight. All other days give "".
     */
    public static String formatDayLabel(Context context, long dayInMillis) {
        String tempDate = "";
        if (context == null) {
            return tempDate;
        }

        Date date = new Date(dayInMillis);

        Calendar calendarInstance = getCalendar(context);
        calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
        calendarInstance.set(Calendar.MONTH, 0);
        if (getTodayStart(context) <= dayInMillis) {
            tempDate = context.getString(StringResources.today);
        } else {
            DateFormat formatDay = getDateFormat(context, "d");
            long yesterdayOfThis = getTodayStart(context);
            if (formatDay.format(date).equals("1") ||
                    formatDay.format(date).equals("10") ||
                    formatDay.format(date).equals("20")) {
                if ((dayInMillis < (yesterdayOfThis - (1000 * 60 * 60 * 24 * 6)))) {
                    DateFormat dayMonthFormat = getDateFormat(context, "d MMM");
                    dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
                    if (date.before(calendarInstance.getTime())) {
                        dayMonthFormat = getDateFormat(context, "d MMM yyyy");
                    }
                    tempDate = dayMonthFormat.format(date);
                }
            }
        }

        return tempDate;
    }

    /**
     * The start month is formatted as given. The end becomes the "today" string once endTimeMillis
     * reaches the first of the current month in the user's zone. Both ends get the year when the
     * start is before 1 January of this year.
     */
    public static String formatMonthRange(Context context, long startTimeMillis, long endTimeMillis) {
        String monthRangeString = "";
        if (context == null) {
            return monthRangeString;
        }

        Date startDate = new Date(startTimeMillis);
        Date endDate = new Date(endTimeMillis);
        Calendar calendarInstance = getCalendar(context);
        calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
        calendarInstance.set(Calendar.MONTH, 0);

        DateFormat startDateFormat = getDateFormat(context, "MMM");
        DateFormat endDateFormat = getDateFormat(context, "MMM");

        if (startDate.before(calendarInstance.getTime())) {
            startDateFormat = getDateFormat(context, "MMM yyyy");
            endDateFormat = getDateFormat(context, "MMM yyyy");
        }

        if (endTimeMillis >= startOfMonth(context, getTodayStart(context))) {
            monthRangeString = startDateFormat.format(startDate) + " - " + context.getString(StringResources.today);
        } else {
            monthRangeString = startDateFormat.format(startDate) + " - " + endDateFormat.format(endDate);
        }
        return monthRangeString;
    }

    /**
     * Same scheme as formatMonthRange with "d MMM". The end is replaced by "today" when it reaches
     * this week's Monday midnight.
     */
    public static String formatDayRange(Context context, long startTimeMillis, long endTimeMillis) {
        String weekRangeString = "";
        if (context == null) {
            return weekRangeString;
        }

        Date startDate = new Date(startTimeMillis);
        Date endDate = new Date(endTimeMillis);
        Calendar calendarInstance = getCalendar(context);
        calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
        calendarInstance.set(Calendar.MONTH, 0);

        DateFormat startDateFormat = getDateFormat(context, "d MMM");
        DateFormat endDateFormat = getDateFormat(context, "d MMM");

        if (startDate.before(calendarInstance.getTime())) {
            startDateFormat = getDateFormat(context, "d MMM yyyy");
            endDateFormat = getDateFormat(context, "d MMM yyyy");
        }

        if (endTimeMillis >= startOfWeek(context, getTodayStart(context)).getTime()) {
            weekRangeString = startDateFormat.format(startDate) + " - " + context.getString(StringResources.today);
        } else {
            weekRangeString = startDateFormat.format(startDate) + " - " + endDateFormat.format(endDate);
        }
        return weekRangeString;
    }

    /**
     * Formats as "MMM yyyy" whatever the year.
     */
    public static String formatMonthYear(Context context, long timeInMillis) {
        String monthYear = "";
        if (context == null) {
            return monthYear;
        }

        Date date = new Date(timeInMillis);
        Calendar calendarInstance = getCalendar(context);
        calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
        calendarInstance.set(Calendar.MONTH, 0);

        DateFormat monthYearFormat = getDateFormat(context, "MMM yyyy");
        monthYear = monthYearFormat.format(date);
        return monthYear;
    }

    /**
     * Null context or empty pattern falls back to "dd MMM yyyy". With a null context the zone is
     * the device default, because getTimeZoneId falls back to it.
     */
    public static DateFormat getDateFormat(Context context, String pattern) {
        if (TextUtils.isEmpty(pattern) || context == null) {
            pattern = "dd MMM yyyy";
        }
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return dateFormat;
    }

    /**
     * Month name, with the year added for dates before 1 January of the current year.
     */
    public static String formatMonth(Context context, long timeInMilis) {
        Date date = new Date(timeInMilis);
        Calendar calendarInstance = getCalendar(context);
        calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
        calendarInstance.set(Calendar.MONTH, 0);

        DateFormat dayMonthFormat = getDateFormat(context, "MMM");
        dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        if (date.before(calendarInstance.getTime())) {
            dayMonthFormat = getDateFormat(context, "MMM yyyy");
        }
        return dayMonthFormat.format(date);
    }

    /**
     * "E" gives the short weekday name in the default locale.
     */
    public static String formatWeekday(Context context, long timeInMilis) {
        Date date = new Date(timeInMilis);
        DateFormat dayMonthFormat = getDateFormat(context, "E");
        dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return dayMonthFormat.format(date);
    }

    /**
     * The "today" boundary is midnight of the current day in the user's zone.
     */
    public static String formatWeekdayOrToday(Context context, long timeInMilis) {
        Date date = new Date(timeInMilis);
        Calendar calendarInstance = getCalendar(context);
        calendarInstance.set(Calendar.HOUR_OF_DAY, 0);
        calendarInstance.set(Calendar.MINUTE, 0);
        calendarInstance.set(Calendar.SECOND, 0);
        calendarInstance.set(Calendar.MILLISECOND, 0);
        DateTime yesterdayOfThisEvent = DateTime.now().minusDays(1).withTimeAtStartOfDay();
        if (timeInMilis >= calendarInstance.getTimeInMillis()) {
            return context.getString(StringResources.today);
        }
        DateFormat dayMonthFormat = getDateFormat(context, "E");
        dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return dayMonthFormat.format(date);
    }

    public static String formatDayMonth(Context context, long timeInMilis) {
        Date date = new Date(timeInMilis);
        DateFormat dayMonthFormat = getDateFormat(context, "d MMM");
        dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return dayMonthFormat.format(date);
    }

    public static String formatDateComma(Context context, long timeInMilis) {
        Date date = new Date(timeInMilis);
        DateFormat dayMonthFormat = getDateFormat(context, "d MMM, yyyy");
        dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return dayMonthFormat.format(date);
    }

    /**
     * Returns the "today" string for any time from today's midnight onward, including future
     * times.
     */
    public static String formatDateOrToday(Context context, long timeInMilis) {
        Date date = new Date(timeInMilis);
        DateFormat dayMonthFormat = getDateFormat(context, "d MMM, yyyy");
        dayMonthFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        if (getTodayStart(context) <= timeInMilis) {
            return context.getString(StringResources.today);
        }
        return dayMonthFormat.format(date);
    }

    /**
     * Uses the user's zone string only if the context and user data are present and the string is
     * non-empty; otherwise the device default zone id.
     */
    private static String getTimeZoneId(Context context) {
        return context != null && PairingManager.getInstance().getUserData(context) != null
                && PairingManager.getInstance().getUserData(context).GetTimezone()!=null
                ? !TextUtils.isEmpty(PairingManager.getInstance().getUserData(context).GetTimezone())
                ? PairingManager.getInstance().getUserData(context).GetTimezone()
                : TimeZone.getDefault().getID()
                : TimeZone.getDefault().getID();
    }

    /**
     * Unlike getTimeZoneId, does not check for an empty zone string. TimeZone.getTimeZone returns
     * GMT for ids it doesn't recognise. Any exception leaves the calendar in the device default
     * zone.
     */
    public static Calendar getCalendar(Context context) {
        Calendar calendar = Calendar.getInstance();
        try {
            if (PairingManager.getInstance().getUserData(context) != null) {
                calendar.setTimeZone(TimeZone
                        .getTimeZone(PairingManager.getInstance().getUserData(context).GetTimezone()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return calendar;
    }

    /**
     * Moves to day 15 before subtracting months so the month shift never clamps, for example from
     * day 31 into a 30-day month. getRangeStart(MONTHLY) then gives midnight on day 1 of the
     * target month.
     */
    public static long startOfMonthsAgo(Context context, long time, int count) {
        Calendar calendar = getCalendar(context);
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.DATE, 15);
        calendar.add(Calendar.MONTH, -count);

        calendar.setTime(new Date(getRangeStart(context, TimeRange.MONTHLY, calendar.getTimeInMillis())));
        return calendar.getTimeInMillis();
    }

    /**
     * Today's midnight comes from the user's zone. The yesterday boundary comes from Joda's
     * DateTime.now() in Joda's default zone. Older dates use "MMMM dd yyyy".
     */
    public static String formatLongDate(Context context, long activityDate) {
        Calendar date = getCalendar(context);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        DateTime yesterdayOfThisEvent = DateTime.now().minusDays(1).withTimeAtStartOfDay();
        DateFormat dayFormat = getDateFormat(context, "MMMM dd yyyy");
        if (activityDate >= date.getTimeInMillis()) {
            return context.getString(StringResources.today);
        }
        if (activityDate >= yesterdayOfThisEvent.getMillis()) {
            return context.getString(StringResources.yesterday);
        } else {
            return dayFormat.format(new Date(activityDate));
        }
    }

    /**
     * Same today/yesterday split as formatLongDate, with the "EEEE, dd MMM, yyyy" pattern for
     * older dates.
     */
    public static String formatFullDate(Context context, long activityDate) {
        Calendar date = getCalendar(context);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        DateTime yesterdayOfThisEvent = DateTime.now().minusDays(1).withTimeAtStartOfDay();
        DateFormat dayFormat = getDateFormat(context, "EEEE, dd MMM, yyyy");
        if (activityDate >= date.getTimeInMillis()) {
            return context.getString(StringResources.today);
        }
        if (activityDate >= yesterdayOfThisEvent.getMillis()) {
            return context.getString(StringResources.yesterday);
        } else {
            return dayFormat.format(new Date(activityDate));
        }
    }

    /**
     * The lower bound is the Sunday before this week's Monday at the current time of day, since
     * withDayOfWeek keeps the time. Times from there up to today's midnight show a weekday name,
     * and earlier ones show "dd MMM".
     */
    public static String formatShortWeekday(Context context, long timeInMilis) {
        DateTime yesterdayOfThisWeek = DateTime.now().withDayOfWeek(DateTimeConstants.MONDAY).minusDays(1);
        if(timeInMilis >= getTodayStart(context)){
            return context.getString(StringResources.today);
        }else if(timeInMilis >= yesterdayOfThisWeek.getMillis()){
            return getDateFormat(context, "EEE").format(new Date(timeInMilis));
        } else{
            return getDateFormat(context, "dd MMM").format(new Date(timeInMilis));
        }
    }

    /**
     * For past weeks, shows the Monday and the Sunday of the week holding weekStartTimeInMillis,
     * both at midnight in the user's zone. The year is added when that Monday is before 1 January
     * of the current year.
     */
    public static String formatWeekRangeLabel(Context context, long weekStartTimeInMillis) {
        String result = "";
        if (weekStartTimeInMillis >= startOfWeekDate(context, new Date()).getTime()) {
            result = context.getString(StringResources.this_week);
        } else {
            DateFormat formatDay = getDateFormat(context, "dd MMM");
            formatDay.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));

            Date date = new Date(weekStartTimeInMillis);

            Calendar calendarInstance = getCalendar(context);
            calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
            calendarInstance.set(Calendar.MONTH, 0);

            formatDay.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
            Date startDate = startOfWeekDate(context, new Date(weekStartTimeInMillis));
            if (startDate.before(calendarInstance.getTime())) {
                formatDay = getDateFormat(context, "dd MMM yyyy");
            }
            result = formatDay.format(startOfWeekDate(context, new Date(weekStartTimeInMillis))) + " - " +
                    formatDay.format(endOfWeekDate(context, new Date(weekStartTimeInMillis)));
        }
        return result;
    }

    /**
     * Joins the two "ddM" strings with no separator. Example: Monday 3 in month 3 and Sunday 9
     * give "033" + "093" = "033093".
     */
    public static String formatWeekRangeCompact(Context context, long weekStartTimeInMillis) {
        DateFormat formatDay = getDateFormat(context, "ddM");
        formatDay.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return formatDay.format(startOfWeekDate(context, new Date(weekStartTimeInMillis))) +
                formatDay.format(endOfWeekDate(context, new Date(weekStartTimeInMillis)));
    }

    public static long getTodayStart(Context context){
        return startOfDay(context, new Date().getTime());
    }

    public static long getTodayEnd(Context context){
        return endOfDay(context, new Date().getTime());
    }

    /**
     * Midnight of the given instant's day in the user's zone.
     */
    public static long startOfDay(Context context, long time) {
        Calendar calendarInstance = getCalendar(context);
        calendarInstance.setTimeInMillis(time);
        calendarInstance.set(Calendar.HOUR_OF_DAY, 0);
        calendarInstance.set(Calendar.MINUTE, 0);
        calendarInstance.set(Calendar.SECOND, 0);
        calendarInstance.set(Calendar.MILLISECOND, 0);
        return calendarInstance.getTimeInMillis();
    }

    /**
     * Last millisecond of the given instant's day, 23:59:59.999, in the user's zone.
     */
    public static long endOfDay(Context context, long time) {
        Calendar calendarInstance = getCalendar(context);
        calendarInstance.setTimeInMillis(time);
        calendarInstance.set(Calendar.HOUR_OF_DAY, 23);
        calendarInstance.set(Calendar.MINUTE, 59);
        calendarInstance.set(Calendar.SECOND, 59);
        calendarInstance.set(Calendar.MILLISECOND, 999);
        return calendarInstance.getTimeInMillis();
    }

    /**
     * First truncates timeInMillis to midnight in the user's zone. MONTHLY moves to day 1,
     * THREE_MONTH to day 1 two months earlier (covering the given month and the two before it),
     * and YEARLY to 1 January. WEEKLY sets the time from Joda LocalDate's Monday of the current
     * date. Any other range keeps the midnight value.
     */
    public static long getRangeStart(Context context, TimeRange range, long timeInMillis){

        Calendar calendar = getCalendar(context);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (range){
            case WEEKLY:
                calendar.setTimeInMillis(new LocalDate().withDayOfWeek(1).toDate().getTime());
                break;
            case MONTHLY:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case THREE_MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -2);
                break;
            case YEARLY:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, 0);
                break;
        }

        return calendar.getTimeInMillis();
    }

    private static DateTime toDateTime2(Context context, Date date) {
        return DateTimeUtils.toZonedDateTime(context, date.getTime());
    }

    /**
     * Re-expresses the instant in the user's zone, so later withDayOfWeek and withDayOfMonth calls
     * work on that zone's local calendar.
     */
    private static DateTime toZonedDateTime(Context context, long time) {
        return new DateTime(time).toDateTime(DateTimeZone.forID(getTimeZoneId(context)));
    }

    public static long startOfMonth(Context context, long time) {
        return toZonedDateTime(context, time).withDayOfMonth(1).withTimeAtStartOfDay().getMillis();
    }

    /**
     * Moves to the last day of the month but keeps the input's time of day.
     */
    public static long endOfMonth(Context context, long time) {
        return toZonedDateTime(context, time).dayOfMonth().withMaximumValue().getMillis();
    }

    /**
     * Joda day 1 is Monday and day 7 is Sunday, so weeks run Monday to Sunday.
     */
    public static Date startOfWeekDate(Context context, Date time) {
        return toDateTime2(context, time).withDayOfWeek(1).withTimeAtStartOfDay().toDate();
    }

    public static Date startOfWeek(Context context, long time) {
        return toZonedDateTime(context, time).withDayOfWeek(1).withTimeAtStartOfDay().toDate();
    }

    /**
     * Returns Sunday at 00:00, not the end of that day.
     */
    public static Date endOfWeekDate(Context context, Date time) {
        return toDateTime2(context, time).withDayOfWeek(7).withTimeAtStartOfDay().toDate();
    }

    public static Date endOfWeek(Context context, long time) {
        return toZonedDateTime(context, time).withDayOfWeek(7).withTimeAtStartOfDay().toDate();
    }

    /**
     * Counts whole calendar dates in the user's zone, not 24-hour spans: 23:00 to 01:00 the next
     * day is 1. The result is negative when endTime is earlier.
     */
    public static int daysBetween(Context context, long startTime, long endTime) {
        DateTime first = toZonedDateTime(context, startTime);
        DateTime second = toZonedDateTime(context, endTime);
        return Days.daysBetween(first.toLocalDate(), second.toLocalDate()).getDays();
    }

    /**
     * Example: 135 gives 2 hours and 15 minutes; 45 gives only the minutes part. Minutes are not
     * padded.
     */
    public static String formatDuration(Context context, int minutes) {
        int hours = minutes / 60;
        int minutesRemaining = minutes % 60;
        if(hours == 0){
            return minutesRemaining + context.getString(StringResources.min_abbr);
        }
        return hours + context.getString(StringResources.hour_abbr) + " " + minutesRemaining + context.getString(StringResources.min_abbr);
    }

    /**
     * toMinutes truncates, so 119999 ms becomes 1 minute.
     */
    public static String formatDurationMillis(Context context, long timeInMillis) {
        return formatDuration(context, (int) TimeUnit.MILLISECONDS.toMinutes(timeInMillis));
    }

    /**
     * With a zone id, formats the current offset (raw plus daylight saving if in effect) as
     * "±hh:mm". Example: -12600000 ms gives -210 minutes, hour 3 and minute 30, so "-03:30"; zero
     * gives "+00:00". Without an id, returns the stored timezoneOffset string as is.
     */
    public static String getTimeZoneOffset(City city) {
        String offset = city.timeZoneID;
        if (TextUtils.isEmpty(offset))
            offset = city.timezoneOffset;
        else {
            TimeZone tz = TimeZone.getTimeZone(offset);
            int tzOffset = tz.getRawOffset();
            if (tz.inDaylightTime(new Date())) {
                tzOffset += tz.getDSTSavings();
            }
            int hour = Math.abs((tzOffset / 1000 / 60) / 60);
            int min = Math.abs((tzOffset / 1000 / 60) % 60);

            offset = String.format("%s%02d:%02d", tzOffset >= 0 ? "+" : "-", hour, min);
        }
        return offset;
    }

    /**
     * Returns null for an empty id, "GMT" for a zero offset, and otherwise "GMT±hh:mm" with
     * zero-padded hours, unlike the unpadded hours in addTimeZone's label.
     */
    public static String getGmtOffset(String zoneId) {
        if (TextUtils.isEmpty(zoneId))
            return null;

        String offset = null;
        TimeZone tz = TimeZone.getTimeZone(zoneId);
        int tzOffset = tz.getRawOffset();
        if (tz.inDaylightTime(new Date())) {
            tzOffset += tz.getDSTSavings();
        }
        int hour = Math.abs((tzOffset / 1000 / 60) / 60);
        int min = Math.abs((tzOffset / 1000 / 60) % 60);

        if (tzOffset != 0) {
            offset = String.format("GMT%s%02d:%02d",
                    tzOffset > 0 ? "+" : "-", hour, min);
        } else {
            offset = "GMT";
        }

        return offset;
    }
}
