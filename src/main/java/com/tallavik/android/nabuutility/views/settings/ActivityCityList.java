/*
 * Shows a city picker. A background task reads cities from a bundled JSON asset, sorts them and
 * lists them under headers keyed on each name's first character, and tapping a row returns that
 * City to the caller as the activity result. A search box filters the list through the adapter's
 * Filter by a case-insensitive substring of city or country name. The Filter takes a snapshot in
 * allCities the first time it runs and then replaces the shared cities field, which getCount,
 * getView, the headers and the click handler all read. Hiding the search sends a null term, which
 * restores that snapshot.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.quinny898.library.persistentsearch.SearchBox;
import com.tallavik.android.nabu.base.db.models.City;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.custom_ui.StickyHeaderListView;
import com.tallavik.android.nabuutility.views.custom_ui.HeaderListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCityList extends AppCompatActivity {
    /**
     * Unfiltered snapshot, copied from cities by the first filter pass only. It stays null until
     * that pass runs.
     */
    private List<City> allCities;

    @Bind(R.id.listview)
    StickyHeaderListView listview;

    @Bind(R.id.searchbox)
    SearchBox search;

    @Bind(R.id.toolbar)
    Toolbar toolbar;

    /**
     * The list on screen. The loader and each published filter result replace it as a whole, so a
     * row position always indexes into the last list that was published.
     */
    List<City> cities;
    CityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_city_list);
        // Must follow setContentView, because the bound ids are looked up in the inflated layout.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        cities = new ArrayList<>();
        adapter = new CityAdapter(this);
        // The load runs asynchronously, and the adapter shows zero rows until onCitiesLoaded swaps
        // in the parsed list and notifies.
        new LoadCitiesTask().execute();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The City is read from cities, which holds the filtered list while a search is
                // active, so the returned City matches the tapped row.
                data.putExtra("SELECTED_CITY", cities.get(position));
                ActivityCityList.this.setResult(RESULT_OK, data);
                finish();
            }
        });

        search.setSearchHint(getString(R.string.search_city));
        // Two callbacks run the filter, one with the box's current text and one with the term it
        // receives. The other two do nothing.
        search.setSearchListener(new SearchBox.d() {
            @Override
            public void a() {
                adapter.getFilter().filter(search.getSearchText());
            }

            @Override
            public void b() {
            }

            @Override
            public void a(String term) {
                adapter.getFilter().filter(term);
            }

            @Override
            public void b(String query) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        search.e();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_city_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true, and any other item returns the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                showSearch();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void showSearch() {
        search.a(R.id.action_search, this);
        search.setMenuListener(new SearchBox.a() {
            @Override
            public void a() {
                hideSearch();
            }
        });
    }

    /**
     * A null term makes the filter publish the full snapshot and so undo the search. An empty term
     * would publish an empty list instead.
     */
    protected void hideSearch() {
        search.a(this);
        adapter.getFilter().filter(null);
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible search box and only leaves the screen once the box is GONE.
        if (search.getVisibility() == View.GONE)
            super.onBackPressed();
        else
            hideSearch();
    }

    /**
     * Parses off the main thread and hands the list over in onPostExecute, which runs on the main
     * thread, so cities is replaced only there.
     */
    private class LoadCitiesTask extends AsyncTask<Void, Void, Void> {
        private List<City> loadedCities;

        @Override
        protected Void doInBackground(Void... voids) {
            String jsonString = AppUtils.readAsset(ActivityCityList.this, "cities.json");
            List<City> _cities = new ArrayList<>();
            try {
                JSONObject jobject = new JSONObject(jsonString);
                JSONArray jarray = jobject.optJSONArray("city_list");
                for (int i = 0; i < jarray.length(); i++) {
                    City city = City.init(jarray.getJSONObject(i));
                    _cities.add(city);
                }
                Collections.sort(_cities);
                // This is assigned only after every entry has parsed and the list is sorted, so a
                // JSONException on any entry throws away the whole load.
                loadedCities = _cities;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onCitiesLoaded(aVoid);
        }

        protected void onCitiesLoaded(Void result) {
            super.onPostExecute(result);
            // After a failed parse loadedCities is null, so the current list stays but the adapter
            // is still notified.
            if (loadedCities != null)
                cities = loadedCities;
            adapter.notifyDataSetChanged();
        }
    }

    public class CityAdapter extends BaseAdapter implements Filterable, HeaderListAdapter {
        public CityAdapter(Context context) {
        }

        class CityViewHolder {
            TextView cityNameText;
            TextView timeZoneText;
            ImageView flagImage;
        }

        class HeaderHolder {
            TextView titleText;
        }

        private LayoutInflater inflater;

        {
            // Instance initializer that runs before the constructor body and takes the inflater
            // from the enclosing activity.
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Reports zero rows while cities is null.
            return cities != null ? cities.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the current list, so ids shift whenever a filter result is
            // published.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder viewHolder;
            // Only a fresh row is inflated and has its child views cached in a tag holder. A
            // recycled row reuses the holder from its tag.
            if (convertView == null) {
                viewHolder = new CityViewHolder();
                convertView = inflater.inflate(R.layout.cell_city, parent, false);
                viewHolder.cityNameText = (TextView) convertView.findViewById(R.id.tvCityName);
                viewHolder.timeZoneText = (TextView) convertView.findViewById(R.id.tvTimeZone);
                viewHolder.flagImage = (ImageView) convertView.findViewById(R.id.imgFlag);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CityViewHolder) convertView.getTag();
            }

            viewHolder.cityNameText.setText(cities.get(position).cityName);
            String timeOffset = DateTimeUtils.getTimeZoneOffset(cities.get(position));
            viewHolder.timeZoneText.setText(String.format("%s (%s)", cities.get(position).countryName, timeOffset));
            // The ISO code names a drawable and is lower-cased with Locale.US, so the result does
            // not depend on the device locale. "do" becomes "do_" because a resource name must be
            // a valid Java identifier and do is a keyword.
            String flagName = cities.get(position).countryISO.toLowerCase(Locale.US);
            if (flagName.equals("do")) flagName = "do_";
            if (!TextUtils.isEmpty(flagName)) {
                // getIdentifier resolves the drawable by name at run time and returns 0 when no
                // drawable has that name.
                viewHolder.flagImage.setImageResource(
                        getResources().getIdentifier(
                                flagName, "drawable", getPackageName()));

                viewHolder.flagImage.setVisibility(View.GONE);
            } else {
                viewHolder.flagImage.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderHolder viewHolder;
            if (convertView == null) {
                viewHolder = new HeaderHolder();
                convertView = inflater.inflate(R.layout.cell_header, parent, false);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HeaderHolder) convertView.getTag();
            }
            //set header text as first char in name
            CharSequence headerChar = "" + cities.get(position).cityName.charAt(0);
            viewHolder.titleText.setText(headerChar);
            return convertView;
        }

        /**
         * Widening the char to long gives its char code: 'O' becomes 79, while 'o' gives 111 and
         * so starts a separate header.
         */
        @Override
        public long getHeaderId(int position) {
            //return the first character of the city name as ID because this is what headers are based upon
            return cities.get(position).cityName.charAt(0);
        }


        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. Filter runs performFiltering on a worker thread
            // and publishResults on the main thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence term) {

                    FilterResults results = new FilterResults();
                    // The capacity of 2 is only a starting size, and the list grows as matches are
                    // added.
                    ArrayList<City> searchResults = new ArrayList<>(2);
                    // The first call snapshots the current list before matching the term.
                    if (allCities == null)
                        allCities = new ArrayList(cities);
                    // A null term restores the full snapshot, an empty term yields no rows, and
                    // any other term is matched.
                    if (term == null)
                        results.values = allCities;
                    else if (TextUtils.isEmpty(term))
                        results.values = searchResults;
                    else {

                        if (allCities != null && allCities.size() > 0) {
                            for (final City city : allCities) {
                                // Case-insensitive substring match on city or country name. For
                                // example, "osl" matches Oslo, and "nor" matches every city whose
                                // country name contains it.
                                if (city.cityName.toLowerCase().contains(term.toString().toLowerCase()) || city.countryName.toLowerCase().contains(term.toString().toLowerCase())) {
                                    searchResults.add(city);
                                }
                            }
                        }

                        results.values = searchResults;
                    }
                    // count mirrors the list size, and publishResults uses it to choose between
                    // refreshing and invalidating.
                    results.count = results.values != null ? ((List<?>) results.values).size() : 0;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // Replacing cities here, on the main thread, is what changes the visible rows,
                    // the click target and the header ids.
                    cities = (List<City>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        // With zero matches the adapter is invalidated rather than just refreshed.
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }
}
