package com.tallavik.android.nabuutility.views.custom_ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable link text drawn in the colour set with {@link #setColor(int)} and without an
 * underline. Callers supply onClick.
 */
public abstract class ColoredClickableSpan extends ClickableSpan {

    private Integer color;

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        if (color != null) {
            ds.setColor(color);
        }
        ds.setUnderlineText(false);
    }
}
