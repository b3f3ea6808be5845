package com.tallavik.android.nabuutility.views.custom_ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Number field that only accepts text whose value lies in the range set with
 * {@link #setRange(int, float)}; an empty field is allowed.
 */
public class RangedEditText extends EditText {

    public RangedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int min, float max) {
        setFilters(RangeFilter.replaceIn(getFilters(), min, max));
    }

    /** Rejects an edit when the resulting text is not a number from min to max. */
    static class RangeFilter implements InputFilter {
        private final float min;
        private final float max;

        RangeFilter(float min, float max) {
            this.min = min;
            this.max = max;
        }

        /** The given filters with any earlier range filter swapped for one from min to max. */
        static InputFilter[] replaceIn(InputFilter[] filters, float min, float max) {
            List<InputFilter> result = new ArrayList<>();
            for (InputFilter filter : filters) {
                if (!(filter instanceof RangeFilter)) {
                    result.add(filter);
                }
            }
            result.add(new RangeFilter(min, max));
            return result.toArray(new InputFilter[result.size()]);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            if (result.isEmpty()) {
                return null;
            }
            try {
                // A decimal comma (from a locale's number format) counts as a point.
                float value = Float.parseFloat(result.replace(',', '.'));
                if (value >= min && value <= max) {
                    return null;
                }
            } catch (NumberFormatException notANumber) {
                // rejected below
            }
            return dest.subSequence(dstart, dend);
        }
    }
}
