/*
 * Keeps a row of title tabs in step with a ViewPager. setViewPager builds one TextView per page
 * inside the TabStrip and registers PageListener on the pager. PageListener passes each scroll
 * position to the strip, which redraws its indicator between the current and next tab. It also
 * scrolls this view to centre that tab, then forwards the event to the listener given to
 * setOnPageChangeListener. Tab clicks go the other way and set the pager's current item; the
 * colorizer, when set, picks each tab's indicator colour, and otherwise the indicator is white.
 */
package com.tallavik.android.nabuutility.views.custom_ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page titled with the adapter's page titles, an indicator
 * line under the selected tab that follows the pager while it scrolls, and tab clicks that turn
 * the pager. Tabs share the width evenly.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the indicator colour for a tab. */
    public interface TabColorizer {
        /**
         * Called with a tab index; while the pager is between two pages, the strip asks for both
         * tabs' colours and blends them.
         */
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    /**
     * The pager this strip listens to; the next setViewPager call unregisters from it and replaces
     * it.
     */
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * One listener instance, so the same object can be removed from the old pager when a new one
     * is set.
     */
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to this view's width, so the zero-width, weight-1 tabs
        // fill it evenly even when their titles are narrow.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        // Redraws so the indicator takes the new colours at once.
        tabStrip.invalidate();
    }

    /** Also told of the pager's page changes. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Asks for one tab per page; with no adapter the count is 0 and no tabs are made.
        setViewPager(viewPager, viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount());
    }

    /** Shows tabCount tabs (at most one per page) for the pager's pages. */
    public void setViewPager(ViewPager viewPager, int tabCount) {
        // Old tabs go first, so a second call does not append to the previous set.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            // Unregistered from the previous pager so its scrolling no longer moves this strip.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        // A null pager leaves an empty strip that listens to nothing.
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = viewPager.getAdapter();
        // Capped by the page count: tabCount 5 with 3 pages gives 3 tabs.
        int count = adapter == null ? 0 : Math.min(tabCount, adapter.getCount());
        for (int i = 0; i < count; i++) {
            TextView tab = createTab(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, so it turns whichever pager is set then.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the indicator under the current page now, before any scroll event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private TextView createTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setText(title);
        tab.setTextColor(Color.WHITE);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab, moved on by offset times its width: a tab at left 300, width 100,
            // offset 0.5 in a 400 px view gives 300 + 50 - 150 = 200. HorizontalScrollView clamps
            // this to its scroll range, so the end tabs stop at the edges. A position with no tab
            // does nothing.
            scrollTo(tab.getLeft() + Math.round(offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Moves the indicator and the scroll with the finger before passing the event on.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A selection puts the indicator fully on the tab, dropping any partial offset.
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The row of tabs; draws the indicator under the selected one. */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final float indicatorHeight;
        TabColorizer colorizer;
        /**
         * Tab index and the fraction of the way the pager has moved towards the next page; set by
         * onPageScrolled.
         */
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the indicator would never be
            // drawn.
            setWillNotDraw(false);
            indicatorHeight = 3 * context.getResources().getDisplayMetrics().density;
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        private int colorFor(int index) {
            return colorizer != null ? colorizer.getIndicatorColor(index) : Color.WHITE;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            // No tab at this position (no tabs yet) means nothing to draw.
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            int color = colorFor(position);
            View next = getChildAt(position + 1);
            // Between pages the bar slides and stretches toward the next tab: offset 0.25, a tab
            // from 0 to 100 and the next from 100 to 200 give a bar from 25 to 125.
            if (offset > 0f && next != null) {
                left = left + offset * (next.getLeft() - left);
                right = right + offset * (next.getRight() - right);
                // Colours are blended only when the two tabs differ, so equal colours stay exact.
                if (colorFor(position + 1) != color) {
                    color = blend(colorFor(position + 1), color, offset);
                }
            }
            paint.setColor(color);
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
        }

        private static int blend(int to, int from, float ratio) {
            // Per-channel linear mix; Color.rgb makes the result opaque, dropping any alpha. Ratio
            // 0.25 from blue (0,0,255) toward red (255,0,0) gives (64,0,191).
            float inverse = 1f - ratio;
            return Color.rgb(
                    Math.round(Color.red(to) * ratio + Color.red(from) * inverse),
                    Math.round(Color.green(to) * ratio + Color.green(from) * inverse),
                    Math.round(Color.blue(to) * ratio + Color.blue(from) * inverse));
        }
    }
}
