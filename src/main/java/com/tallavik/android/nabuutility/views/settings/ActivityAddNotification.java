/*
 * Lists launcher apps that have no notification config yet and lets the user pick one. A
 * background task filters and sorts the apps into the apps list, and the adapter reads that list
 * directly. Tapping a row records the package in pendingPackage and starts the details screen for
 * a result. pendingPackage has to survive that round trip, because onActivityResult adds it to the
 * white list only on RESULT_OK and then closes the screen.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Picks an installed app that has no notification pattern yet. The choice opens
 * ActivityNotificationDetailsX as a new config; once it is saved there, the app is added to the
 * notification white list and this screen closes.
 */
public class ActivityAddNotification extends BaseActivity {

    /**
     * Request code that onActivityResult matches to tell the details screen's answer apart from
     * any other result.
     */
    private static final int REQUEST_NEW_CONFIG = 300;

    ListView lvAppList;
    ProgressBar pgBar;

    /**
     * Row positions index into this list, so the click handler and the adapter must read the same
     * instance. It stays empty until LoadAppsTask replaces it.
     */
    List<ResolveInfo> apps = new ArrayList<>();
    /** Package of the app whose new config is being edited. */
    String pendingPackage;
    LayoutInflater inflater;
    /**
     * Reads the apps field on every call, so assigning a new list and calling notifyDataSetChanged
     * is enough to refresh the rows.
     */
    AppAdapter appAdapter = new AppAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_add_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        inflater = getLayoutInflater();
        pgBar = (ProgressBar) findViewById(R.id.pgBar);
        lvAppList = (ListView) findViewById(R.id.lvAppList);
        lvAppList.setAdapter(appAdapter);
        lvAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAppClicked(position);
            }
        });
        // Keeps the PackageManager query and the store read off the main thread; the list shows no
        // rows until onPostExecute.
        new LoadAppsTask().execute();
    }

    private void onAppClicked(int position) {
        ResolveInfo app = apps.get(position);
        // Stored before launching so that onActivityResult knows which package to add when the
        // details screen answers.
        pendingPackage = app.activityInfo.packageName;
        // The config carries the package name and the label loaded now, so the details screen gets
        // both without querying again.
        NotificationItemConfig config = new NotificationItemConfig(pendingPackage,
                app.loadLabel(getPackageManager()).toString());
        Intent i = new Intent(this, ActivityNotificationDetailsX.class);
        i.putExtra("NOTIFICATION_ITEM", config);
        i.putExtra("IS_NEW_CONFIG", true);
        startActivityForResult(i, REQUEST_NEW_CONFIG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ActivityNotificationDetailsX answers RESULT_OK only after Save stored the config.
        if (requestCode == REQUEST_NEW_CONFIG && resultCode == RESULT_OK && pendingPackage != null) {
            // Read-modify-write of the stored set. Adding a package that is already present leaves
            // the set unchanged, so saving again does no harm.
            Set<String> whiteList = NotificationWhiteListManager.getInstance().getWhiteList(this);
            whiteList.add(pendingPackage);
            NotificationWhiteListManager.getInstance().saveWhiteList(this, whiteList);
            // Only reached on RESULT_OK. A cancelled or failed edit leaves this screen open so the
            // user can pick again.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Launcher apps without a stored config and not on the white list, sorted by label. Both of
     * those already have a row on the notification settings screen.
     */
    private List<ResolveInfo> loadApps() {
        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The store is given an empty NotificationItemConfig and returns the stored configs, which
        // the loop below tests each package against.
        List<NotificationItemConfig> configs = AvroStore.getInstance(this).load(new NotificationItemConfig());
        Set<String> whiteList = NotificationWhiteListManager.getInstance().getWhiteList(this);

        List<ResolveInfo> result = new ArrayList<>();
        // Keeps a package with several launcher activities to one row. For example, if a package
        // has two launcher entries, the first is kept and the second is skipped here.
        List<String> seen = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(mainIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            // The config test probes configs.contains with a config built from the package name
            // and an empty label, so whether it matches depends on NotificationItemConfig.equals.
            if (packageName.equals(getPackageName()) || seen.contains(packageName)
                    || whiteList.contains(packageName)
                    || configs.contains(new NotificationItemConfig(packageName, ""))) {
                continue;
            }
            seen.add(packageName);
            result.add(info);
        }
        final PackageManager labels = pm;
        // Sorts case-insensitively by label, loading both labels on each comparison; for example
        // "camera" sorts before "Clock".
        Collections.sort(result, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                return lhs.loadLabel(labels).toString().compareToIgnoreCase(rhs.loadLabel(labels).toString());
            }
        });
        return result;
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so only the last two touch views or the apps field.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, List<ResolveInfo>> {
        @Override
        protected void onPreExecute() {
            pgBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ResolveInfo> doInBackground(Void... params) {
            return loadApps();
        }

        @Override
        protected void onPostExecute(List<ResolveInfo> result) {
            // Swaps the whole reference on the main thread; the list the adapter was showing is
            // never mutated while loading.
            apps = result;
            pgBar.setVisibility(View.GONE);
            appAdapter.notifyDataSetChanged();
        }
    }

    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, since rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView was inflated here before, so its checkbox is already hidden
            // and only the data fields need setting.
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.cell_app_item, parent, false);
                // This list picks one app, so the row's checkbox is not used.
                row.findViewById(R.id.chkApp).setVisibility(View.GONE);
            }
            ResolveInfo app = apps.get(position);
            ((TextView) row.findViewById(R.id.tvAppName)).setText(app.loadLabel(getPackageManager()));
            ((TextView) row.findViewById(R.id.tvPackageName)).setText(app.activityInfo.packageName);
            ((ImageView) row.findViewById(R.id.imgIcon)).setImageDrawable(app.loadIcon(getPackageManager()));
            // Tests the FLAG_SYSTEM bit of the app's flags. Exactly one of the system and
            // downloaded labels is shown per row.
            boolean system = (app.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            row.findViewById(R.id.tvSystem).setVisibility(system ? View.VISIBLE : View.GONE);
            row.findViewById(R.id.tvDownloaded).setVisibility(system ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
