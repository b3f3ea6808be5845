package com.tallavik.android.nabuutility;

/**
 * Attribute arrays read by index in CircularSeekBar, CustomEditText and NotifView. They are the
 * declare-styleable arrays aapt generates from res/values/attrs.xml.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        public static final int[] CircularSeekBar = R.styleable.CircularSeekBar;
        public static final int[] EditTextWithCustomError = R.styleable.EditTextWithCustomError;
        public static final int[] NotifView = R.styleable.NotifView;
    }
}
