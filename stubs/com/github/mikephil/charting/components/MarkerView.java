/*
 * Stand-in for MPAndroidChart's components.MarkerView (v2.1.x API): a view inflated from a layout
 * that the chart fills through refreshContent and draws over the selected bar, moved by
 * getXOffset/getYOffset. Written for this app; the library is not served by any registry.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Called with the selected entry before the marker is measured and drawn. */
    public abstract void refreshContent(Entry e, Highlight highlight);

    /** Horizontal shift, in pixels, from the bar's top centre to the marker's left edge. */
    public abstract int getXOffset();

    /** Vertical shift, in pixels, from the bar's top to the marker's top edge. */
    public abstract int getYOffset();

    /** Measures and lays the marker out at its wrapped size. */
    public void measureContent() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Draws the marker with its left/top edge at (posX, posY). */
    public void draw(Canvas canvas, float posX, float posY) {
        int save = canvas.save();
        canvas.translate(posX, posY);
        draw(canvas);
        canvas.restoreToCount(save);
    }
}
