/*
 * Shows the apps that hold access to the account and lets the user revoke one. On create it checks
 * the network, then fetches the list through ConnectedAppsApi and replaces connectedApps on
 * success. A tap opens a confirm dialog; confirming checks the network again and calls the delete
 * API, and the entry is removed locally only when the server reports success. Every outcome path
 * ends in showList, which hides the progress bar, toggles the empty label and refreshes the
 * adapter.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallavik.android.nabu.api.auth.AuthorizedAppDeleteApi;
import com.tallavik.android.nabu.api.auth.ConnectedAppsApi;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.models.ConnectedApp;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the third-party apps the user has authorized to use the account. Tapping one asks to
 * remove its access; after the server confirms, it leaves the list.
 */
public class ActivityConnectedApps extends BaseActivity {

    ListView lvConnectedApps;
    TextView tvEmpty;
    ProgressBar pgBar;

    /**
     * Replaced whole by a fetch and shrunk by one per delete. The adapter and the click handler
     * read it directly by position.
     */
    List<ConnectedApp> connectedApps = new ArrayList<>();
    LayoutInflater inflater;
    ConnectedAppAdapter adapter = new ConnectedAppAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_connected_apps);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        inflater = getLayoutInflater();

        lvConnectedApps = (ListView) findViewById(R.id.lvConnectedApps);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        pgBar = (ProgressBar) findViewById(R.id.pgBar);
        lvConnectedApps.setAdapter(adapter);
        lvConnectedApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position indexes straight into connectedApps, which is the list
                // the adapter shows.
                confirmDelete(connectedApps.get(position));
            }
        });

        loadConnectedApps();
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
     * The token refresh inside the request uses the same client id as the other account APIs.
     */
    private void loadConnectedApps() {
        // Without a connection no request is made; showList still runs so the progress bar is
        // hidden and the empty label shows for an empty list.
        if (!CommonUtils.isNetworkConnected(this)) {
            DialogHelper.showMessageRes(this, R.string.no_internet_connection_);
            showList();
            return;
        }
        pgBar.setVisibility(View.VISIBLE);
        new ConnectedAppsApi().fetchConnectedApps(this, Endpoints.PREFS_NAME, new Callback<ConnectedApp[]>() {
            @Override
            public void onSuccess(ConnectedApp[] result) {
                // Copied into an ArrayList because Arrays.asList is fixed-size, and the remove in
                // deleteApp would throw UnsupportedOperationException on it.
                connectedApps = new ArrayList<>(Arrays.asList(result));
                showList();
            }

            @Override
            public void onError(String error) {
                // An error keeps the previous list; showList runs before the dialog so the
                // progress bar is gone under it.
                showList();
                DialogHelper.showMessage(ActivityConnectedApps.this, error);
            }
        });
    }

    private void confirmDelete(final ConnectedApp app) {
        DialogHelper.showConfirmDialog(this, "", getString(R.string.remove_connected_app, app.name),
                getString(R.string.remove), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // The network is checked again at confirm time, since the connection may
                        // have dropped while the dialog was open.
                        if (CommonUtils.isNetworkConnected(ActivityConnectedApps.this)) {
                            deleteApp(app);
                        } else {
                            DialogHelper.showMessageRes(ActivityConnectedApps.this, R.string.no_internet_connection_);
                        }
                    }

                    // Cancel needs no action: nothing was changed before the dialog.
                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * The app is taken off the list only after the server accepted the delete.
     */
    private void deleteApp(final ConnectedApp app) {
        // The spinner stays visible until one of the callbacks below calls showList.
        pgBar.setVisibility(View.VISIBLE);
        // The server identifies the authorization by the app's clientId, not by its name or list
        // position.
        new AuthorizedAppDeleteApi().deleteAuthorizedApp(this, app.clientId, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // ArrayList.remove(Object) drops the first element equal to app; app came from
                // this list, so its own entry matches.
                connectedApps.remove(app);
                showList();
            }

            @Override
            public void onError(String error) {
                showList();
                DialogHelper.showMessage(ActivityConnectedApps.this, error);
            }
        });
    }

    /**
     * The single place that ends a load or delete, so each callback path must call it to hide the
     * spinner.
     */
    private void showList() {
        pgBar.setVisibility(View.GONE);
        tvEmpty.setVisibility(connectedApps.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private class ConnectedAppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return connectedApps.size();
        }

        @Override
        public Object getItem(int position) {
            return connectedApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position serves as the id; rows have no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Rows are inflated only when no recycled view is given; the fields below are set
                // on every call.
                row = inflater.inflate(R.layout.cell_connected_app, parent, false);
            }
            ConnectedApp app = connectedApps.get(position);
            ((TextView) row.findViewById(R.id.tvAppName)).setText(app.name);
            ((TextView) row.findViewById(R.id.tvScope)).setText(app.scope);
            return row;
        }
    }
}
