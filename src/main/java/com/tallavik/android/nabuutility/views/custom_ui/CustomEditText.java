/*
 * A text field that shows an error as a custom icon at its right edge, read from a styled
 * attribute, and removes that icon whenever the text changes.
 */
package com.tallavik.android.nabuutility.views.custom_ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tallavik.android.nabuutility.AppStyleables;

public class CustomEditText extends EditText {

    Drawable errorDrawable;

    public CustomEditText(Context context) {
        super(context);
        readErrorDrawable(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readErrorDrawable(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readErrorDrawable(context, attrs);
    }

    /**
     * Index 0 of the styleable holds the icon. When it is absent, errorDrawable stays null and
     * errors show no icon.
     */
    private void readErrorDrawable(Context context, AttributeSet attrs) {
        TypedArray ar = context.obtainStyledAttributes(attrs, (AppStyleables.Styleable.EditTextWithCustomError));
        if (ar.hasValue(0)) {
            errorDrawable = ar.getDrawable(0);
        }
        ar.recycle();
    }


    @Override
    public void setError(CharSequence error) {
        if (error == null) {
            setError(null, null);
        } else {
            Drawable errorIcon = errorDrawable;
            if (errorIcon != null) {
                // setCompoundDrawables draws with the bounds as given, so they are set to the
                // intrinsic size first.
                errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
            }

            setError(error, errorIcon);
        }
    }

    @Override
    public void setError(CharSequence error, Drawable drawRight) {
        // Places the drawable at the right edge and clears the other compound drawables; the
        // message itself is not displayed.
        setCompoundDrawables(null, null, drawRight, null);
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        // Every edit removes the error icon before normal text handling runs.
        setError(null);

        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
}
