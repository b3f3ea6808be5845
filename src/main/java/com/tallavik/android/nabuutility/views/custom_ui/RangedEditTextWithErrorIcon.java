package com.tallavik.android.nabuutility.views.custom_ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * {@link CustomEditText} (error shown as an icon) that only accepts numbers in the range set with
 * {@link #setRange(int, float)}; an empty field is allowed.
 */
public class RangedEditTextWithErrorIcon extends CustomEditText {

    public RangedEditTextWithErrorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int min, float max) {
        setFilters(RangedEditText.RangeFilter.replaceIn(getFilters(), min, max));
    }
}
