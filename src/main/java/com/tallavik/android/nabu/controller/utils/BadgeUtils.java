/*
 * Builds a Badge for one distance threshold. Nine thresholds from 50 to 6000 each have their own
 * name and description, and each is given a badge index from 1 to 9. Progress is the distance as a
 * whole percentage of the threshold. The link's query string comes from buildBadgeUrl, which
 * combines that index with a language code taken from the device's default locale. Any other
 * threshold keeps its own number as the id but gets the content of the 50-mile badge.
 */
package com.tallavik.android.nabu.controller.utils;

import com.tallavik.android.nabu.controller.models.Badge;

import java.util.Locale;

public class BadgeUtils {
    /**
     * The Badge id is always the threshold passed in, even when the default branch supplies the
     * text. Progress is worked out as (int) (100 * distance / threshold): it is truncated, not
     * rounded, and it has no upper or lower bound. For example, 37.4 miles against 50 gives 74,
     * and 120 miles against 50 gives 240.
     */
    public static Badge createBadge(int awardThreshold, double distance) {
        Badge result;

        // Each recognised threshold sends its own badge index to buildBadgeUrl, counting up from 1
        // for 50 miles to 9 for 6000 miles.
        switch (awardThreshold) {
            case 50:   // 50 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "50 Mile Badge",
                        "Hit a total distance of 50 miles on your Nabu",
                        (int) (100 * distance / 50),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(1));
                break;
            case 250:   // 250 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "250 Mile Badge",
                        "Hit a total distance of 250 miles on your Nabu",
                        (int) (100 * distance / 250),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(2));
                break;
            case 500:   // 500 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "500 Mile Badge",
                        "Hit a total distance of 500 miles on your Nabu",
                        (int) (100 * distance / 500),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(3));
                break;
            case 750:   // 750 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "750 Mile Badge",
                        "Hit a total distance of 750 miles on your Nabu",
                        (int) (100 * distance / 750),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(4));
                break;
            case 1000:   // 1000 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "1000 Mile Badge",
                        "Hit a total distance of 1000 miles on your Nabu",
                        (int) (100 * distance / 1000),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(5));
                break;
            case 2000:   // 2000 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "2000 Mile Badge",
                        "Hit a total distance of 2000 miles on your Nabu",
                        (int) (100 * distance / 2000),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(6));
                break;
            case 3000:   // 3000 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "3000 Mile Badge",
                        "Hit a total distance of 3000 miles on your Nabu",
                        (int) (100 * distance / 3000),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(7));
                break;
            case 5000:   // 5000 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "5000 Mile Badge",
                        "Hit a total distance of 5000 miles on your Nabu",
                        (int) (100 * distance / 5000),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(8));
                break;
            case 6000:   // 6000 Miles
                result = new Badge(String.valueOf(awardThreshold),
                        "6000 Mile Badge",
                        "Hit a total distance of 6000 miles on your Nabu",
                        (int) (100 * distance / 6000),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(9));
                break;
            // Any unrecognised threshold lands here. For example, 100 yields id "100" but the
            // 50-mile name and description, progress measured against 50, and badge index 1.
            default:
                result = new Badge(String.valueOf(awardThreshold),
                        "50 Mile Badge",
                        "Hit a total distance of 50 miles on your Nabu",
                        (int) (100 * distance / 50),
                        "http://www.vendor.example/nabu?" + buildBadgeUrl(1));
                break;
        }

        return result;
    }

    /**
     * Returns a query string of the form "a=<index>&l=<code>". For example, index 3 under a German
     * default locale gives "a=3&l=de".
     */
    private static String buildBadgeUrl(int badgeIndex) {
        int badgeId = badgeIndex;
        String languageCode = "en";
        // Locale.equals compares language, country and variant exactly. So "de_AT" matches neither
        // GERMAN nor GERMANY, and a plain "zh" matches neither Chinese constant; both fall back to
        // "en".
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            languageCode = "zh-cn";
        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            languageCode = "zh-tw";
        } else if (locale.equals(Locale.JAPANESE) || locale.equals(Locale.JAPAN)) {
            // The codes sent for Japanese and Korean locales are "jp" and "kr", as written here.
            languageCode = "jp";
        } else if (locale.equals(Locale.KOREAN) || locale.equals(Locale.KOREA)) {
            languageCode = "kr";
        } else if (locale.equals(Locale.ITALIAN) || locale.equals(Locale.ITALY)) {
            languageCode = "it";
        } else if (locale.equals(Locale.GERMAN) || locale.equals(Locale.GERMANY)) {
            languageCode = "de";
        } else if (locale.equals(new Locale("es")) || locale.equals(new Locale("es", "ES"))) {
            languageCode = "es";
        } else if (locale.equals(Locale.FRENCH) || locale.equals(Locale.FRANCE)) {
            languageCode = "fr";
        } else if (locale.equals(new Locale("th")) || locale.equals(new Locale("th", "TH"))) {
            languageCode = "th";
        } else if (locale.equals(new Locale("ru")) || locale.equals(new Locale("ru", "RU"))) {
            languageCode = "ru";
        }

        return "a=" + badgeId + "&l=" + languageCode;
    }
}
