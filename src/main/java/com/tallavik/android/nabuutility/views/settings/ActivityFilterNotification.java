/*
 * Shows installed apps in a checkable list and stores the checked package names through
 * NotificationWhiteListManager. onCreate binds the views, reloads the stored set and starts
 * LoadAppsTask. That task reads and sorts the packages off the main thread, then fills both
 * packages, the list the adapter draws, and filteredPackages, the full list each filter pass
 * searches. Menu toggles, search text and closing the search all rerun the adapter's Filter, whose
 * result replaces packages. Row clicks and the select-all and deselect-all dialogs write the
 * stored set, and invalidateOptionsMenu rebuilds the menu from the current flags.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.quinny898.library.persistentsearch.SearchBox;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityFilterNotification extends BaseActivity {
    @Bind(R.id.searchbox) SearchBox search;
    @Bind(R.id.toolbar) Toolbar toolbar;
    ListView appList;

    /**
     * The list the adapter currently draws; after a filter pass it holds that pass's result, and
     * getCount reports 0 while it is null.
     */
    List<PackageInfo> packages;
    /**
     * Despite the name, this holds the full loaded list that every filter pass searches, so
     * narrowing packages never loses entries that a later pass needs again.
     */
    private List<PackageInfo> filteredPackages;
    LayoutInflater inflater;
    ProgressBar progressBar;
    /**
     * When false, filter passes drop apps whose ApplicationInfo has FLAG_SYSTEM set, and
     * LoadAppsTask passes it on to loadPackages.
     */
    boolean showSystemApps = true;
    /**
     * When true, filter passes keep only packages whose names are in the stored set.
     */
    boolean selectedAppsOnly = false;
    /**
     * Chooses which of the select-all and deselect-all menu items is visible; onCreate sets it
     * false when a stored set exists, and the two dialogs flip it.
     */
    boolean allAppsEnabled = true;
    AppListAdapter appAdapter = new AppListAdapter();
    /**
     * True while the search box is open; during that time an empty query yields an empty list
     * rather than every app.
     */
    boolean searchActive = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu call, so the check marks and the
        // single visible select or deselect item follow the flags as they are at that moment.
        getMenuInflater().inflate(R.menu.filter_notification, menu);
        menu.findItem(R.id.mSystemApp).setChecked(showSystemApps);
        menu.findItem(R.id.mSelectedAppsOnly).setChecked(selectedAppsOnly);
        if (allAppsEnabled) {
            menu.findItem(R.id.mSelectAllApp).setVisible(false);
            menu.findItem(R.id.mDeselectAllApp).setVisible(true);
        } else {
            menu.findItem(R.id.mSelectAllApp).setVisible(true);
            menu.findItem(R.id.mDeselectAllApp).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            showSearch();

        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.mSystemApp) {
            showSystemApps = !showSystemApps;
            // Rerunning the filter with an empty constraint matches every label, so the list
            // changes only by the new toggle; while search is open the same empty constraint gives
            // an empty list.
            appAdapter.getFilter().filter("");
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.mSelectedAppsOnly) {
            selectedAppsOnly = !selectedAppsOnly;
            appAdapter.getFilter().filter("");
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.mDeselectAllApp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.notification_disable_all_warning));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    allAppsEnabled = false;
                    invalidateOptionsMenu();
                    // Saving an empty set leaves every row unchecked once notifyDataSetChanged
                    // redraws them, because getView checks each name against this set.
                    NotificationWhiteListManager.getInstance().saveWhiteList(ActivityFilterNotification.this, new HashSet<String>());
                    appAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel_, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } else if (item.getItemId() == R.id.mSelectAllApp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.notification_enable_all_warning));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    allAppsEnabled = true;
                    invalidateOptionsMenu();
                    // Working on a copy of the stored set keeps names already saved, including any
                    // not in the loaded list, when the loaded names are added.
                    Set<String> temp = new HashSet<>(NotificationWhiteListManager.getInstance().getWhiteList(ActivityFilterNotification.this));
                    // Every loaded app is added to the stored names, whatever the current filter
                    // shows.
                    if (filteredPackages != null) {
                        for (PackageInfo pkg : filteredPackages) {
                            temp.add(pkg.packageName);
                        }
                    }
                    NotificationWhiteListManager.getInstance().saveWhiteList(ActivityFilterNotification.this, temp);
                    appAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel_, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (item.getItemId() == R.id.mRefresh) {
            // loadPackages receives showSystemApps, but onPostExecute sets packages to the whole
            // loaded list, so selectedAppsOnly is not applied until the next filter pass.
            new LoadAppsTask().execute();
        }
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_filter_notification);
        // Binding must follow setContentView, because the binder looks up search and toolbar in
        // the inflated layout, and setSupportActionBar just below needs toolbar already set.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The stored set is reloaded before hasWhiteList is asked, so allAppsEnabled matches the
        // saved state when the menu is first built.
        NotificationWhiteListManager.getInstance().reloadWhiteList(this);
        if (NotificationWhiteListManager.getInstance().hasWhiteList(this)) {
            allAppsEnabled = false;
        }

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        packages = new ArrayList<>();
        inflater = getLayoutInflater();

        progressBar = (ProgressBar) findViewById(R.id.pgBar);
        appList = (ListView) findViewById(R.id.lvAppList);
        appList.setAdapter(appAdapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox chkApp = (CheckBox) view.findViewById(R.id.chkApp);
                Set<String> selectedItems = NotificationWhiteListManager.getInstance().getWhiteList(ActivityFilterNotification.this);
                // The checkbox is flipped first, and its new state decides whether the package
                // name is removed from or added to the set. The position indexes packages, the
                // filtered list the adapter draws, so it names the tapped row.
                chkApp.setChecked(!chkApp.isChecked());
                if (chkApp.isChecked() == false) {
                    selectedItems.remove(packages.get(position).packageName);
                } else {
                    selectedItems.add(packages.get(position).packageName);
                }
                NotificationWhiteListManager.getInstance().saveWhiteList(ActivityFilterNotification.this, selectedItems);
            }
        });
        // Both callbacks named a rerun the filter, one with the box's current text and the other
        // with the term passed in; the b callbacks do nothing.
        search.setSearchListener(new SearchBox.d() {
            @Override
            public void a() {
                appAdapter.getFilter().filter(search.getSearchText());
            }

            @Override
            public void b() {

            }

            @Override
            public void a(String searchTerm) {
                appAdapter.getFilter().filter(searchTerm);
            }

            @Override
            public void b(String searchTerm) {

            }
        });
        //call background task to load data
        new LoadAppsTask().execute();
    }

    /**
     * Holds one row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView systemLabel;
        public TextView downloadedLabel;
        public TextView appName;
        public TextView packageName;
        public CheckBox checkBox;
    }

    /**
     * Draws the entries of packages and supplies the Filter whose results replace that list.
     */
    private class AppListAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            if (packages == null) {
                return 0;
            } else {
                return packages.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // A null convertView means there is no row to recycle, so one is inflated and its
            // holder attached; otherwise the holder is read back from the tag.
            if (row == null) {
                row = inflater.inflate(R.layout.cell_app_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) row.findViewById(R.id.imgIcon);
                holder.systemLabel = (TextView) row.findViewById(R.id.tvSystem);
                holder.downloadedLabel = (TextView) row.findViewById(R.id.tvDownloaded);
                holder.appName = (TextView) row.findViewById(R.id.tvAppName);
                holder.checkBox = (CheckBox) row.findViewById(R.id.chkApp);
                holder.packageName = (TextView) row.findViewById(R.id.tvPackageName);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }


            holder.appName.setText(packages.get(position).applicationInfo.loadLabel(getPackageManager()));

            holder.packageName.setText(packages.get(position).packageName);
            Drawable icon = packages.get(position).applicationInfo.loadIcon(getPackageManager());
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
            }
            // The box is reset first because a recycled row still carries the checked state of the
            // package it showed before.
            holder.checkBox.setChecked(false);
            if (isPackageSelected(NotificationWhiteListManager.getInstance().getWhiteList(ActivityFilterNotification.this), packages.get(position).packageName)) {
                holder.checkBox.setChecked(true);
            }
            // The FLAG_SYSTEM bit picks which of the two labels shows; the other is set to GONE so
            // it takes no space.
            if ((packages.get(position).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                holder.systemLabel.setVisibility(View.VISIBLE);
                holder.downloadedLabel.setVisibility(View.GONE);
            } else {
                holder.systemLabel.setVisibility(View.GONE);
                holder.downloadedLabel.setVisibility(View.VISIBLE);
            }

            return row;
        }

        @Override
        public Filter getFilter() {
            // Each call builds a new Filter; Android runs performFiltering on a worker thread and
            // publishResults on the main thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<PackageInfo> searchResults = new ArrayList<PackageInfo>(2);

                    // Copies packages as the source list when no load has set filteredPackages
                    // yet.
                    if (filteredPackages == null) {
                        filteredPackages = new ArrayList<PackageInfo>(packages);
                    }
                    // With a null constraint no values are set, so publishResults sets packages to
                    // null and getCount then reports 0.
                    if (constraint != null) {
                        if (filteredPackages != null && filteredPackages.size() > 0) {
                            for (PackageInfo info : filteredPackages) {
                                // The match is a case-insensitive substring of the app label: a
                                // constraint of "ma" matches "Maps" because "maps" contains "ma",
                                // and an empty constraint matches every label.
                                if (info.applicationInfo.loadLabel(getPackageManager()).toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    // With both defaults no flag checks run. Otherwise a system
                                    // app passes only when showSystemApps is true, and under
                                    // selectedAppsOnly every kept app must also be in the stored
                                    // set. For example, with showSystemApps false and
                                    // selectedAppsOnly true, a downloaded app in the set is kept,
                                    // but a system app in the set is dropped.
                                    if (!selectedAppsOnly && showSystemApps) {
                                        searchResults.add(info);
                                    } else {
                                        if (showSystemApps) {
                                            if (selectedAppsOnly) {
                                                if (isPackageSelected(NotificationWhiteListManager.getInstance().getWhiteList(ActivityFilterNotification.this), info.packageName)) {
                                                    searchResults.add(info);
                                                }
                                            } else {
                                                searchResults.add(info);
                                            }
                                        } else {
                                            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                                                //show downloaded app
                                                if (selectedAppsOnly) {
                                                    if (isPackageSelected(NotificationWhiteListManager.getInstance().getWhiteList(ActivityFilterNotification.this), info.packageName)) {
                                                        searchResults.add(info);
                                                    }
                                                } else {
                                                    searchResults.add(info);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // While search is open, an empty query clears the results, so the list
                        // stays empty until text is typed.
                        if (searchActive && TextUtils.isEmpty(constraint)) searchResults.clear();
                        filterResults.values = searchResults;
                        filterResults.count = searchResults.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The filter result becomes the drawn list while filteredPackages keeps the
                    // full one, so a later pass can widen the list again.
                    packages = (List<PackageInfo>) results.values;

                    // A non-empty result refreshes the rows, and an empty one invalidates the data
                    // set.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }

    /**
     * Plain membership test against the stored set, used both by getView and by the filter.
     */
    boolean isPackageSelected(Set<String> whiteList, String packageName) {
        if (whiteList.contains(packageName))
            return true;
        return false;
    }

    /**
     * Loads packages off the main thread; onPreExecute and onPostExecute run on the main thread,
     * where the progress bar and adapter are updated.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        List<PackageInfo> loadedPackages;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadedPackages = loadPackages(showSystemApps);
            filteredPackages = new ArrayList<PackageInfo>(packages);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Both lists are replaced together, so the next filter pass searches the newly loaded
            // apps rather than the old ones.
            packages = loadedPackages;
            filteredPackages = new ArrayList<PackageInfo>(packages);
            progressBar.setVisibility(View.GONE);
            appAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();

        }
    }

    /**
     * Returns the installed packages, without FLAG_SYSTEM apps when showSystemApp is false, sorted
     * by label.
     */
    private ArrayList<PackageInfo> loadPackages(boolean showSystemApp) {
        ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>(2);
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // skip system apps if they shall not be included
            if (!showSystemApp
                    && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }
            packages.add(p);
        }

        Comparator<PackageInfo> comparator = new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return compareLabels(lhs, rhs);
            }

            public int compareLabels(PackageInfo item1, PackageInfo item2) {
                String label1 = item1.applicationInfo.loadLabel(getPackageManager()).toString();
                String label2 = item2.applicationInfo.loadLabel(getPackageManager()).toString();

                // String.compareTo orders by UTF-16 code, so case matters: "Zebra" sorts before
                // "apple" because 'Z' is 0x5A and 'a' is 0x61.
                return label1.compareTo(label2);
            }
        };

        // sort the list
        Collections.sort(packages, comparator);
        return packages;
    }

    /**
     * Sets searchActive and installs a menu listener whose callback closes the search through
     * hideSearch.
     */
    public void showSearch() {
        search.a(R.id.action_search, this);
        searchActive = true;
        search.setMenuListener(new SearchBox.a() {
            @Override
            public void a() {
                hideSearch();
            }
        });
    }

    protected void hideSearch() {
        search.a(this);
        // searchActive is cleared before filter("") runs, so the empty query brings back the full
        // list instead of being emptied by the search-open rule.
        searchActive = false;
        appAdapter.getFilter().filter("");
    }

    @Override
    public void onBackPressed() {
        // When the search box is visible, back closes the search instead of leaving the activity.
        if (search.getVisibility() == View.GONE) {
            super.onBackPressed();
        } else {
            hideSearch();
        }
    }
}
