/*
 * Plain data holder for the text parts of one notification, identified by a package name and a
 * notify id; toString renders every field except notifyId, with textLines shown through
 * Arrays.toString.
 */
package com.tallavik.android.nabu.controller.services;

import java.util.Arrays;

public class RazerNotification {
    public int notifyId;
    public String packageName;
    public String tickerText;
    public String title;
    public String bigTitle;
    public String bigText;
    public String text;
    public String summaryText;
    public String subText;
    /**
     * Separate lines of body text; toString prints a null array here as the word null rather than
     * failing.
     */
    public String[] textLines;

    @Override
    public String toString() {
        return "RazerNotification{" +
                "mPackageName='" + packageName + '\'' +
                ", mTickerText='" + tickerText + '\'' +
                ", mTitle='" + title + '\'' +
                ", mBigTitle='" + bigTitle + '\'' +
                ", mBigText='" + bigText + '\'' +
                ", mText='" + text + '\'' +
                ", mSummaryText='" + summaryText + '\'' +
                ", mSubText='" + subText + '\'' +
                ", mTextLines=" + Arrays.toString(textLines) +
                '}';
    }
}
