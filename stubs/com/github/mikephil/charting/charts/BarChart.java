/*
 * Stand-in for MPAndroidChart's charts.BarChart (v2.1.x API as this app calls it). Written for
 * this app from its callers; the library is not served by any registry.
 *
 * Draws with Canvas: grid background, y grid lines and labels, x labels, bars (with shadow,
 * per-entry colours, value text and the drawable set by BarEntry.setDrawableID), the highlighted
 * bar, its arrow and the MarkerView. Shows setVisibleXRange bars at a time and pans sideways by
 * dragging (moveViewToX moves the window). Zooming is not offered: every caller switches it off.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Paints the whole bar chart onto a plain View, whereas the library's charts extend ViewGroup, so
 * this chart cannot hold child views.
 */
public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();

    private BarData data;
    private String noDataText = "No chart data available.";
    private String description = "Description";
    private int descriptionColor = Color.BLACK;
    private int maxVisibleValueCount = 100;
    private boolean drawBarShadow = false;
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean highlightEnabled = true;
    private boolean drawHighlightArrow = false;
    private boolean touchEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private boolean doubleTapToZoom = true;
    private MarkerView markerView;
    private OnChartGestureListener gestureListener;

    /** Bars shown at once; 0 = all. */
    private float visibleXRange = 0;
    /** x-index at the left edge of the content area. */
    private float scrollX = 0;
    private Highlight highlight;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final RectF bar = new RectF();
    private final DecimalFormat valueFormat = new DecimalFormat("#,##0.#");
    private final float density;
    private final GestureDetector gestureDetector;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, new GestureHandler());
        // The right axis shows nothing until enabled: all labels go left by default.
        axisRight.setEnabled(false);
    }

    // ---- setup ----------------------------------------------------------------------------

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    /** Re-reads the data: keeps the visible window inside it. */
    public void notifyDataSetChanged() {
        scrollX = clampScroll(scrollX);
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    /** Values are written over the bars only while fewer than this many bars are visible. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
        if (!enabled) {
            highlight = null;
        }
        invalidate();
    }

    public void setDrawHighlightArrow(boolean enabled) {
        drawHighlightArrow = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Stored only: this chart does not zoom (see the class comment). */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** Stored only: this chart does not zoom (see the class comment). */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /** Stored only: this chart does not zoom (see the class comment). */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /**
     * Number of bars in view. Without zoom the window has one width, so the larger bound is used
     * (callers pass the same number twice).
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRange = Math.max(minXRange, maxXRange);
        scrollX = clampScroll(scrollX);
        invalidate();
    }

    /** Puts the given x-index at the left edge, as far as the data allows. */
    public void moveViewToX(float xIndex) {
        scrollX = clampScroll(xIndex);
        invalidate();
    }

    /** First bar whose centre is in view. */
    public int getLowestVisibleXIndex() {
        int low = (int) Math.ceil(scrollX - 0.5f);
        return Math.max(0, low);
    }

    /** Last bar whose centre is in view. */
    public int getHighestVisibleXIndex() {
        int high = (int) Math.floor(scrollX + visibleCount() - 0.5f);
        return Math.min(xCount() - 1, high);
    }

    // ---- geometry -------------------------------------------------------------------------

    private int xCount() {
        return data == null ? 0 : data.getXValCount();
    }

    private float visibleCount() {
        int count = xCount();
        if (visibleXRange <= 0 || visibleXRange > count) {
            return Math.max(count, 1);
        }
        return visibleXRange;
    }

    private float clampScroll(float x) {
        float max = Math.max(0, xCount() - visibleCount());
        return Math.max(0, Math.min(max, x));
    }

    private float slotWidth() {
        return content.width() / visibleCount();
    }

    private float xToPixel(float xIndexCenter) {
        return content.left + (xIndexCenter - scrollX) * slotWidth();
    }

    private float yMin() {
        return Math.min(0f, data.getYMin());
    }

    private float yMax() {
        float min = yMin();
        float max = Math.max(data.getYMax(), min);
        float range = max - min;
        if (range == 0) {
            return min + 1;
        }
        return max + range * axisLeft.getSpaceTop() / 100f;
    }

    private float yToPixel(float value, float min, float max) {
        return content.bottom - (value - min) / (max - min) * content.height();
    }

    private float dp(float value) {
        return value * density;
    }

    private void computeContent(float[] yLabels) {
        float left = getPaddingLeft() + dp(4);
        float right = getWidth() - getPaddingRight() - dp(4);
        float top = getPaddingTop() + dp(4);
        float bottom = getHeight() - getPaddingBottom() - dp(4);

        if (legend.isEnabled()) {
            textPaint.setTextSize(dp(10));
            bottom -= textPaint.getFontSpacing() + dp(4);
        }
        if (xAxis.isEnabled()) {
            textPaint.setTextSize(dp(xAxis.getTextSize()));
            float h = textPaint.getFontSpacing() + dp(4);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= h;
            } else {
                top += h;
            }
        }
        left += outsideLabelWidth(axisLeft, yLabels);
        right -= outsideLabelWidth(axisRight, yLabels);
        if (axisLeft.isEnabled() || axisRight.isEnabled()) {
            // Room for half a label above the top line.
            textPaint.setTextSize(dp(Math.max(axisLeft.getTextSize(), axisRight.getTextSize())));
            top = Math.max(top, getPaddingTop() + textPaint.getFontSpacing() / 2);
        }
        content.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
    }

    private float outsideLabelWidth(YAxis axis, float[] labels) {
        if (!axis.isEnabled() || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            return 0;
        }
        textPaint.setTextSize(dp(axis.getTextSize()));
        float width = 0;
        for (float v : labels) {
            width = Math.max(width, textPaint.measureText(axis.getFormattedLabel(v)));
        }
        return width + dp(6);
    }

    // ---- drawing --------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.isEmpty()) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(dp(12));
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (noDataText != null) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        float yMin = yMin();
        float yMax = yMax();
        float[] yLabels = axisLeft.computeLabels(yMin, yMax);
        computeContent(yLabels);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        drawYGrid(canvas, axisLeft, yLabels, yMin, yMax);
        drawYGrid(canvas, axisRight, yLabels, yMin, yMax);

        int save = canvas.save();
        canvas.clipRect(content.left, getPaddingTop(), content.right, getHeight() - getPaddingBottom());
        drawXAxis(canvas);
        drawBars(canvas, yMin, yMax);
        canvas.restoreToCount(save);

        drawYLabels(canvas, axisLeft, yLabels, yMin, yMax, true);
        drawYLabels(canvas, axisRight, yLabels, yMin, yMax, false);
        drawLegend(canvas);
        drawDescription(canvas);
        drawMarker(canvas, yMin, yMax);
    }

    private void drawYGrid(Canvas canvas, YAxis axis, float[] labels, float min, float max) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axis.getGridColor());
        paint.setStrokeWidth(dp(axis.getGridLineWidth()));
        for (float v : labels) {
            float y = yToPixel(v, min, max);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] labels, float min, float max, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axis.getTextColor());
            paint.setStrokeWidth(dp(axis.getAxisLineWidth()));
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextSize(dp(axis.getTextSize()));
        boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        float x;
        if (left) {
            textPaint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            x = inside ? content.left + dp(4) : content.left - dp(4);
        } else {
            textPaint.setTextAlign(inside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            x = inside ? content.right - dp(4) : content.right + dp(4);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (float v : labels) {
            float y = yToPixel(v, min, max);
            // Inside: the text sits just above its line; outside: centred on it.
            float baseline = inside ? y - dp(2) - fm.descent : y - (fm.ascent + fm.descent) / 2;
            canvas.drawText(axis.getFormattedLabel(v), x, baseline, textPaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? content.bottom : content.top;
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(xAxis.getTextColor());
            paint.setStrokeWidth(dp(xAxis.getAxisLineWidth()));
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
        }
        List<String> labels = data.getXVals();
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = bottom ? content.bottom + dp(4) - fm.ascent : content.top - dp(4) - fm.descent;

        int step = xAxis.getLabelsToSkip() + 1;
        if (xAxis.getLabelsToSkip() < 0) {
            float widest = 0;
            for (String label : labels) {
                widest = Math.max(widest, textPaint.measureText(label));
            }
            widest += xAxis.getSpaceBetweenLabels() * textPaint.measureText("h");
            step = Math.max(1, (int) Math.ceil(widest / slotWidth()));
        }
        int first = Math.max(0, getLowestVisibleXIndex() - step);
        int last = Math.min(labels.size() - 1, getHighestVisibleXIndex() + step);
        for (int i = first - first % step; i <= last; i += step) {
            if (i < 0) {
                continue;
            }
            float x = xToPixel(i + 0.5f);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(xAxis.getGridColor());
                paint.setStrokeWidth(dp(xAxis.getGridLineWidth()));
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            String label = labels.get(i);
            float w = textPaint.measureText(label);
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (xAxis.isAvoidFirstLastClippingEnabled()) {
                if (x - w / 2 < content.left) {
                    x = content.left + w / 2;
                } else if (x + w / 2 > content.right) {
                    x = content.right - w / 2;
                }
            }
            canvas.drawText(label, x, baseline, textPaint);
        }
    }

    private void drawBars(Canvas canvas, float yMin, float yMax) {
        List<BarDataSet> sets = data.getDataSets();
        int setCount = sets.size();
        float slot = slotWidth();
        int low = getLowestVisibleXIndex() - 1;
        int high = getHighestVisibleXIndex() + 1;
        float zeroY = yToPixel(0, yMin, yMax);
        boolean drawValues = getHighestVisibleXIndex() - getLowestVisibleXIndex() + 1 < maxVisibleValueCount;

        for (int s = 0; s < setCount; s++) {
            BarDataSet set = sets.get(s);
            List<BarEntry> entries = set.getEntries();
            float barWidth = slot * (1f - set.getBarSpacePercent() / 100f) / setCount;
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                int x = e.getXIndex();
                if (x < low || x > high) {
                    continue;
                }
                float slotLeft = xToPixel(x);
                float left = slotLeft + (slot - barWidth * setCount) / 2f + barWidth * s;
                float top = yToPixel(e.getVal(), yMin, yMax);

                paint.setStyle(Paint.Style.FILL);
                if (drawBarShadow) {
                    paint.setColor(set.getBarShadowColor());
                    canvas.drawRect(left, content.top, left + barWidth, content.bottom, paint);
                }
                bar.set(left, Math.min(top, zeroY), left + barWidth, Math.max(top, zeroY));
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);

                if (highlight != null && highlight.getXIndex() == x && highlight.getDataSetIndex() == s) {
                    paint.setColor(set.getHighLightColor());
                    paint.setAlpha(set.getHighLightAlpha());
                    canvas.drawRect(bar, paint);
                    paint.setAlpha(255);
                    if (drawHighlightArrow) {
                        float cx = bar.centerX();
                        float size = Math.min(barWidth / 2f, dp(8));
                        Path arrow = new Path();
                        arrow.moveTo(cx, bar.top - dp(2));
                        arrow.lineTo(cx - size, bar.top - dp(2) - size);
                        arrow.lineTo(cx + size, bar.top - dp(2) - size);
                        arrow.close();
                        canvas.drawPath(arrow, paint);
                    }
                }

                float aboveBar = bar.top;
                if (e.getDrawableID() != 0) {
                    aboveBar = drawEntryDrawable(canvas, set, e, bar.centerX(), bar.top);
                }
                if (drawValues && set.isDrawValuesEnabled()) {
                    textPaint.setColor(Color.rgb(63, 63, 63));
                    textPaint.setTextSize(dp(9));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(valueFormat.format(e.getVal()), bar.centerX(), aboveBar - dp(3), textPaint);
                }
            }
        }
    }

    /** Draws the entry's drawable centred above its bar; returns the drawable's top. */
    private float drawEntryDrawable(Canvas canvas, BarDataSet set, BarEntry e, float cx, float barTop) {
        Drawable d;
        try {
            d = (set.getRes() != null ? set.getRes() : getResources()).getDrawable(e.getDrawableID());
        } catch (RuntimeException notFound) {
            return barTop;
        }
        if (d == null) {
            return barTop;
        }
        int size = Math.round(dp(set.getDrawableSize()));
        int left = Math.round(cx - size / 2f);
        int bottom = Math.round(barTop - dp(2));
        d.setBounds(left, bottom - size, left + size, bottom);
        d.draw(canvas);
        return bottom - size;
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) {
            return;
        }
        textPaint.setTextSize(dp(10));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float box = dp(8);
        float x = content.left;
        float baseline = getHeight() - getPaddingBottom() - dp(4) - fm.descent;
        for (BarDataSet set : data.getDataSets()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(0));
            canvas.drawRect(x, baseline - box, x + box, baseline, paint);
            x += box + dp(4);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + dp(10);
        }
    }

    private void drawDescription(Canvas canvas) {
        if (description == null || description.isEmpty()) {
            return;
        }
        textPaint.setColor(descriptionColor);
        textPaint.setTextSize(dp(8));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - getPaddingRight() - dp(10),
                getHeight() - getPaddingBottom() - dp(10), textPaint);
    }

    private void drawMarker(Canvas canvas, float yMin, float yMax) {
        if (markerView == null || highlight == null || !highlightEnabled) {
            return;
        }
        int x = highlight.getXIndex();
        if (x < getLowestVisibleXIndex() || x > getHighestVisibleXIndex()) {
            return;
        }
        BarEntry e = data.getDataSets().get(highlight.getDataSetIndex()).getEntryForXIndex(x);
        if (e == null) {
            return;
        }
        markerView.refreshContent(e, highlight);
        markerView.measureContent();
        float posX = xToPixel(x + 0.5f);
        float posY = yToPixel(e.getVal(), yMin, yMax);
        markerView.draw(canvas, posX + markerView.getXOffset(), posY + markerView.getYOffset());
    }

    // ---- touch ----------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !data.isEmpty()) {
            // Taps are mapped to bars through the content area, laid out as onDraw does.
            computeContent(axisLeft.computeLabels(yMin(), yMax()));
        }
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            disallowParentIntercept(false);
        }
        return true;
    }

    private void disallowParentIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /** The bar (x-index, data set 0) under the given point, or null. */
    private Highlight highlightAt(float px) {
        if (px < content.left || px > content.right || data.getDataSets().isEmpty()) {
            return null;
        }
        int x = (int) Math.floor((px - content.left) / slotWidth() + scrollX);
        int setCount = data.getDataSets().size();
        float within = ((px - content.left) / slotWidth() + scrollX) - x;
        int set = Math.min(setCount - 1, Math.max(0, (int) (within * setCount)));
        if (data.getDataSets().get(set).getEntryForXIndex(x) == null) {
            return null;
        }
        return new Highlight(x, set);
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (highlightEnabled) {
                Highlight h = highlightAt(e.getX());
                if (h == null || (highlight != null && highlight.getXIndex() == h.getXIndex()
                        && highlight.getDataSetIndex() == h.getDataSetIndex())) {
                    highlight = null;
                } else {
                    highlight = h;
                }
                invalidate();
            }
            if (gestureListener != null) {
                gestureListener.onChartSingleTapped(e);
            }
            performClick();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onChartDoubleTapped(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onChartLongPressed(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (xCount() <= visibleCount() || Math.abs(distanceX) < Math.abs(distanceY)) {
                return false;
            }
            disallowParentIntercept(true);
            float before = scrollX;
            scrollX = clampScroll(scrollX + distanceX / slotWidth());
            if (scrollX != before) {
                invalidate();
                if (gestureListener != null) {
                    gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (gestureListener != null) {
                gestureListener.onChartFling(e1, e2, velocityX, velocityY);
            }
            return true;
        }
    }
}
