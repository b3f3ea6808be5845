package com.tallavik.android.nabuutility.views.custom_ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter for {@link StickyHeaderListView}: rows with the same header id form one section, shown
 * under the header view of its first row.
 */
public interface HeaderListAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
