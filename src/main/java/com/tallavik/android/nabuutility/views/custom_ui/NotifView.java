/*
 * Draws three colored dots in a row, centred vertically, with radius and spacing taken from
 * dimension attributes read in the two-argument constructor. setColors replaces the colors and
 * triggers a redraw.
 */
package com.tallavik.android.nabuutility.views.custom_ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.AppStyleables;

@SuppressWarnings("unused")
public class NotifView extends View {
    /**
     * One color resource per dot, read at construction.
     */
    int[] colors = {
            getResources().getColor(R.color.red_notif),
            getResources().getColor(R.color.green_notif),
            getResources().getColor(R.color.blue_notif)
    };
    /**
     * These stay 0 when any constructor other than the two-argument one is used, so the dots then
     * have zero radius.
     */
    float dotRadius = 0;
    float dotSpacing = 0;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NotifView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NotifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NotifView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Styleable index 0 is the dot radius and index 1 the spacing, with defaults of 3 dp and
        // 12 dp converted to pixels.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, (AppStyleables.Styleable.NotifView));


        Resources r = getResources();
        float defaultHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

        float defaultRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());

        float defaultSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());

        dotRadius = typedArray.getDimension(0, defaultRadius);
        dotSpacing = typedArray.getDimension(1, defaultSpacing);
        typedArray.recycle();

        // Minimum height of 20 dp, converted to pixels and truncated.
        setMinimumHeight((int)defaultHeight);
    }



    @Override
    public boolean isInEditMode() {
        return super.isInEditMode();
    }


    public void setColors(int[] colors) {
        // Arrays of any other length are ignored, which keeps the three-dot layout.
        if (colors.length != 3) return;

        this.colors = colors;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {



        for (int i=0; i<colors.length; i++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(colors[i]);

            // The first centre sits 20 px from the left edge, not scaled by density, and each
            // following dot moves by dotSpacing: with a spacing of 24 px the centres are at 20, 44
            // and 68.
            canvas.drawCircle(20 + i * dotSpacing, getHeight()/2, dotRadius, paint);
        }

        super.onDraw(canvas);
    }
}
