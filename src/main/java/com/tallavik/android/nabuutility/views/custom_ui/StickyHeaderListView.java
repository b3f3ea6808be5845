/*
 * Adds section headers to a ListView in two ways. setAdapter wraps the HeaderListAdapter in
 * SectionAdapter, whose SectionRows stack a header view above the item view and show it only on a
 * section's first row. After the list draws its children, dispatchDraw paints one more header, for
 * the topmost visible row's section, over the top of the list. That pinned header is shifted up
 * when the next section's first row comes within a header's height of the top. Both paths rely on
 * startsSection, which compares the header ids of neighbouring positions.
 */
package com.tallavik.android.nabuutility.views.custom_ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * ListView with section headers from a {@link HeaderListAdapter}. Each row that starts a section
 * shows the section's header above it, and the header of the topmost section stays pinned at the
 * top of the list until the next section's header pushes it away. Positions (clicks, selection)
 * are the adapter's positions plus any views added with addHeaderView, as in a plain ListView.
 */
public class StickyHeaderListView extends ListView {

    /**
     * The unwrapped adapter; startsSection and the pinned header read from it.
     */
    private HeaderListAdapter headerAdapter;
    /**
     * The last pinned header view, given back to getHeaderView as its convertView so one view is
     * reused across frames.
     */
    private View stickyHeader;
    private SectionAdapter sectionAdapter;

    public StickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(HeaderListAdapter adapter) {
        headerAdapter = adapter;
        // The cached header came from the old adapter and must not be handed to the new one.
        stickyHeader = null;
        if (sectionAdapter != null) {
            // Unregisters the old wrapper from its adapter, so changes there no longer refresh
            // this list.
            sectionAdapter.release();
        }
        sectionAdapter = adapter == null ? null : new SectionAdapter(adapter);
        super.setAdapter(sectionAdapter);
    }

    private boolean startsSection(int position) {
        // A section starts at position 0 and wherever the header id differs from the row before:
        // ids 5, 5, 7 start sections at 0 and 2.
        return position == 0 || headerAdapter.getHeaderId(position) != headerAdapter.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children first, so the pinned header is drawn on top of them.
        super.dispatchDraw(canvas);
        if (headerAdapter == null || headerAdapter.getCount() == 0 || getChildCount() == 0) {
            return;
        }
        // Adapter position of the top child; views added with addHeaderView come first in the
        // list's positions and are subtracted.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        View firstChild = getChildAt(0);
        // Negative while an added header view is on top, past the count while a footer is; neither
        // gets a pinned header.
        if (first < 0 || first >= headerAdapter.getCount()) {
            return;
        }
        // While the section's first row is fully in view its own header shows; nothing to pin.
        if (startsSection(first) && firstChild.getTop() >= getPaddingTop()) {
            return;
        }
        View header = headerAdapter.getHeaderView(first, stickyHeader, this);
        stickyHeader = header;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Laid out at the origin; the canvas translation below places it.
        header.layout(0, 0, width, header.getMeasuredHeight());

        // The next section's header pushes the pinned one up.
        int offset = getPaddingTop();
        // Finds the first visible row below the top one that starts a section; child i shows
        // adapter position first + i.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            // Beyond the adapter's rows come footer views; stop there.
            if (position >= headerAdapter.getCount()) {
                break;
            }
            if (startsSection(position)) {
                int top = getChildAt(i).getTop();
                if (top < header.getMeasuredHeight() + getPaddingTop()) {
                    // With a 60 px header, no top padding and the next section's row at 40, offset
                    // is -20: the header spans -20 to 40 and ends where that row begins.
                    offset = top - header.getMeasuredHeight();
                }
                break;
            }
        }
        int save = canvas.save();
        // Clipped below the top padding, so a pushed-up header vanishes there instead of drawing
        // over the padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
        canvas.translate(getPaddingLeft(), offset);
        header.draw(canvas);
        canvas.restoreToCount(save);
    }

    /** One row: the section header (shown when the row starts a section) above the item view. */
    private static class SectionRow extends LinearLayout {
        /**
         * The views now in the row, kept so they can be given back to the wrapped adapter as
         * convertViews.
         */
        View header;
        View item;

        SectionRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }
    }

    private class SectionAdapter extends BaseAdapter {
        private final HeaderListAdapter adapter;
        private final DataSetObserver observer;

        SectionAdapter(HeaderListAdapter adapter) {
            this.adapter = adapter;
            // Forwards the wrapped adapter's changes so the list refreshes.
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                                notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };
            adapter.registerDataSetObserver(observer);
        }

        private void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // View types are forwarded so the ListView only recycles a row into a position of the
            // same type, whose item view the wrapped adapter can then reuse.
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused whole; a convertView that is not a SectionRow is ignored and a new
            // row made.
            SectionRow row = convertView instanceof SectionRow ? (SectionRow) convertView : new SectionRow(getContext());
            View item = adapter.getView(position, row.item, row);
            // A different view from the wrapped adapter replaces the old one in the row.
            if (item != row.item) {
                if (row.item != null) {
                    row.removeView(row.item);
                }
                row.item = item;
                row.addView(item);
            }
            if (startsSection(position)) {
                View header = adapter.getHeaderView(position, row.header, row);
                if (header != row.header) {
                    if (row.header != null) {
                        row.removeView(row.header);
                    }
                    row.header = header;
                    // Index 0 keeps the header above the item view.
                    row.addView(header, 0);
                }
                // Made visible again, since a recycled row may have hidden it.
                header.setVisibility(View.VISIBLE);
            } else if (row.header != null) {
                // GONE rather than INVISIBLE, so a hidden header takes no space; it stays in the
                // row for reuse.
                row.header.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
