/*
 * Lets the user pick the city whose time the paired device shows, and keeps a list of recently
 * used cities. The current city sits in a header with a live clock, and the other cities fill a
 * list that CityAdapter backs with recentCities. A city tapped in the list, a city returned by the
 * picker and a saved setting all go through setCurrentCity, which swaps the old current city into
 * the list. saveCities then rewrites the stored list, persists and uploads the settings, and sends
 * the city's current time to the device. Both methods read the device and settings that onResume
 * loads.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.models.City;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.event.DeviceTimeZoneInfo;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityWorldTime extends BaseSettingActivity
{
    /**
     * ButterKnife.bind in onCreate fills these fields, and the binder's unbind sets them back to
     * null.
     */
    @Bind(R.id.tvCurrentCity) TextView tvCurrentCity;
    @Bind(R.id.tvCurrentTimeZone) TextView tvCurrentTimeZone;
    @Bind(R.id.tvCurrentClock) TextClock tvCurrentClock;
    @Bind(R.id.imgCurrentFlag) ImageView imgCurrentFlag;
    @Bind(R.id.lvRecentCities) ListView lvRecentCities;
    @Bind(R.id.rlCurrentCity) RelativeLayout rlCurrentCity;
    @Bind(R.id.svBase)
    ScrollView svBase;


    /**
     * setCurrentCity keeps currentCity out of recentCities by removing the chosen city from the
     * list before taking it as current.
     */
    private City currentCity;
    private List<City> recentCities;
    /**
     * The adapter reads recentCities directly, so each change to the list needs
     * notifyDataSetChanged before the ListView shows it.
     */
    CityAdapter adapter;


    /**
     * Replaces the in-memory list with the cities saved in AvroStore, then shows the city stored
     * in the device settings if that city has a time zone id. It runs from onCreate, ahead of the
     * reload in onResume, so a null nabuSettings at that point skips the saved city and leaves the
     * header unset.
     */
    private void loadCities()
    {
        recentCities = AvroStore.getInstance(this).load(new City());
        City savedCity = nabuSettings == null ? null : nabuSettings.getCity();
        if(savedCity != null && !TextUtils.isEmpty(savedCity.timeZoneID))
        {
            this.currentCity = savedCity;
            setCurrentCity(currentCity);
        }
        adapter.notifyDataSetChanged();
        // Returns the scroll view to the top so the header with the current city is in view.
        svBase.smoothScrollTo(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_time);
        ButterKnife.bind(this);
        // The list and the adapter have to exist before loadCities runs, because it notifies the
        // adapter.
        recentCities = new ArrayList<>();
        adapter = new CityAdapter(this);
        lvRecentCities.setAdapter(adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        lvRecentCities.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped city leaves the list and becomes current, and setCurrentCity puts the
                // previous current city into the list, so a tap swaps the two before saveCities
                // stores and sends the result.
                City city = recentCities.get(position);
                recentCities.remove(position);
                setCurrentCity(city);
                saveCities();
            }
        });
        lvRecentCities.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                PopupMenu popup;
                // The constructor with a gravity argument is used from Lollipop on; older versions
                // use the default placement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    popup = new PopupMenu(ActivityWorldTime.this, view, Gravity.RIGHT);
                else
                    popup = new PopupMenu(ActivityWorldTime.this, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_delete_city, popup.getMenu());
                // Titles the delete entry with the delete label followed by the long-pressed
                // city's name.
                popup.getMenu().findItem(R.id.delete_city).setTitle(getString(R.string.delete_small) + " " + recentCities.get(position).cityName);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Any item in this popup deletes the city at the position captured when
                        // the menu opened. saveCities then also re-sends the unchanged current
                        // city and its time to the device.
                        recentCities.remove(position);
                        adapter.notifyDataSetChanged();
                        saveCities();
                        return true;
                    }
                });
                popup.show();
                // Returning true consumes the long press, so it does not also fire the item click.
                return true;
            }
        });
        loadCities();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // The device and its settings are fetched again on each resume. If either is missing, a
        // message is shown, and dismissing it finishes the activity, since saveCities needs both.
        currentDevice = PairingManager.getInstance().getSelectedDevice(this);

        if (currentDevice != null)
        {
            nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
            if (nabuSettings == null)
            {
                DialogHelper.showMessageWithListener(this, R.string.nabu_setting_not_found, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        } else
        {
            DialogHelper.showMessageWithListener(this, R.string.nabu_not_found, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * The header and the other-city text open the same picker; the view binder does the click
     * wiring.
     */
    @OnClick({R.id.rlCurrentCity})
    public void onCurrentCityClick()
    {
        startCityPicker();
    }

    @OnClick({R.id.tvOtherCity})
    public void onOtherCityClicked()
    {
        startCityPicker();
    }

    public void onEventMainThread(DeviceTimeZoneInfo ev) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_world_time, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; only a successful result that carries a SELECTED_CITY
        // parcelable changes the current city and saves.
        if (resultCode == RESULT_OK && data.hasExtra("SELECTED_CITY"))
        {
            setCurrentCity(data.<City>getParcelableExtra("SELECTED_CITY"));
            saveCities();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Handled items return true, and any other item goes to the superclass.
        if (id == R.id.add_city)
        {
            startCityPicker();
        } else if (id == android.R.id.home)
        {
            finish();
        } else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void startCityPicker()
    {
        // 500 is the request code, which onActivityResult does not check.
        startActivityForResult(new Intent(this, ActivityCityList.class), 500);
    }

    /**
     * Makes city current and refreshes the header and the list. Trace: with current A and list [B,
     * C], calling with B removes B, adds A and sets B, giving current B and list [A, C] after
     * sorting. Calling with the city that is already current only removes it from the list.
     * nabuSettings must be non-null here.
     */
    private void setCurrentCity(City city)
    {
        recentCities.remove(city);
        if (!city.equals(currentCity))
        {
            if (currentCity != null)
                recentCities.add(currentCity);
            currentCity = city;
        }
        boolean is24hr;
        // A city without a zone id falls back to a fixed-offset id built by appending
        // timezoneOffset to GMT.
        if (!TextUtils.isEmpty(currentCity.timeZoneID))
        {
            tvCurrentClock.setTimeZone(currentCity.timeZoneID);
        } else
        {
            tvCurrentClock.setTimeZone("GMT" + currentCity.timezoneOffset);
        }
        // With automatic time sync (value 1), the phone's 12/24-hour setting decides; otherwise a
        // WatchTimeFormat of 2 means 24-hour and any other value means 12-hour.
        is24hr = nabuSettings.AutomaticTimeSync == 1 ? CommonUtils.is24HourFormat(this) : nabuSettings.WatchTimeFormat == 2;

        // Both TextClock patterns get the same value, so the clock ignores which one the system
        // would pick and follows is24hr; "hh:mm a" gives, for example, 03:07 PM.
        if (is24hr)
        {
            // "H" counts hours 0–23, so midnight shows as 0:00.
            tvCurrentClock.setFormat24Hour("H:mm");
            tvCurrentClock.setFormat12Hour("H:mm");
        } else
        {
            tvCurrentClock.setFormat12Hour("hh:mm a");
            tvCurrentClock.setFormat24Hour("hh:mm a");
        }
        tvCurrentCity.setText(city.cityName);
        tvCurrentTimeZone.setText(city.countryName + " (GMT" + DateTimeUtils.getTimeZoneOffset(city) + ")");
        // Flag drawables are looked up by lower-case ISO country code. Locale.US keeps the
        // lower-casing independent of the device language. "do" is a Java keyword and cannot name
        // a resource, so that code maps to a drawable named do_.
        String isoCode = city.countryISO.toLowerCase(Locale.US);
        if (isoCode.equals("do"))
            isoCode = "do_";
        if (!TextUtils.isEmpty(isoCode))
        {
            imgCurrentFlag.setImageResource(getResources().getIdentifier(isoCode, "drawable", getPackageName()));
            imgCurrentFlag.setVisibility(View.GONE);
        } else
        {
            imgCurrentFlag.setVisibility(View.GONE);
        }
        // The list is re-sorted by City's natural order after each change.
        Collections.sort(recentCities);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the stored list and rewrites it in full. It then persists and uploads the settings
     * with the current city, and only after that sends the device the current time in that city.
     * currentCity, nabuSettings and currentDevice must all be set.
     */
    private void saveCities()
    {
        AvroStore db = AvroStore.getInstance(this);
        db.truncate(new City());
        db.saveAll(recentCities);
        nabuSettings.setCity(currentCity);
        persistSettings();
        NabuSettingsManager.getInstance().uploadSettings(this, currentDevice.deviceId);
        Calendar cal = Calendar.getInstance();
        // Picks the zone the same way as the clock in setCurrentCity, so the device gets the time
        // shown on screen.
        cal.setTimeZone(TimeZone.getTimeZone(TextUtils.isEmpty(currentCity.timeZoneID) ? "GMT" + currentCity.timezoneOffset : currentCity.timeZoneID));
        SimpleDateFormat format_yyyy = new SimpleDateFormat("yyyy", Locale.UK);
        try
        {
            // Parsing the four-digit year and formatting it with yy keeps its last two digits; for
            // example, a year ending in 07 gives the int 7.
            Date date = format_yyyy.parse(String.valueOf(cal.get(Calendar.YEAR)));
            int year = Integer.valueOf(new SimpleDateFormat("yy", Locale.UK).format(date));
            // Calendar months count from 0, so adding one gives 1–12.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting one gives 0–6 with
            // Sunday as 0.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
            setWorldTime(PairingManager.getInstance().getSelectedAddress(this), year, month, day, hour, minute, second, dayOfWeek, cal.getTimeZone());
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Shows recentCities by reading the outer field on each call, so it holds no data of its own.
     * The constructor's context is unused because the inflater comes from the activity.
     */
    public class CityAdapter extends BaseAdapter
    {
        private LayoutInflater inflater = getLayoutInflater();

        public CityAdapter(Context context)
        {
        }

        @Override
        public int getCount()
        {
            return recentCities.size();
        }

        @Override
        public Object getItem(int position)
        {
            return recentCities.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the position itself, so ids change whenever the list is reordered or
            // shrinks.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cell_city, parent, false);
                holder.cityNameText = (TextView) convertView.findViewById(R.id.tvCityName);
                holder.timeZoneText = (TextView) convertView.findViewById(R.id.tvTimeZone);
                holder.flagImage = (ImageView) convertView.findViewById(R.id.imgFlag);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.cityNameText.setText(recentCities.get(position).cityName);
            // Unlike the header, the row shows the offset without a GMT prefix.
            holder.timeZoneText.setText(recentCities.get(position).countryName + " (" + DateTimeUtils.getTimeZoneOffset(recentCities.get(position)) + ")");
            // Uses the same flag lookup as the header, including the do_ mapping.
            String isoCode = recentCities.get(position).countryISO.toLowerCase(Locale.US);
            if (isoCode.equals("do"))
                isoCode = "do_";
            if (!TextUtils.isEmpty(isoCode))
            {
                holder.flagImage.setImageResource(getResources().getIdentifier(isoCode, "drawable", getPackageName()));
                holder.flagImage.setVisibility(View.GONE);
            } else
            {
                holder.flagImage.setVisibility(View.GONE);

            }
            return convertView;
        }

        class ViewHolder
        {
            TextView cityNameText;
            TextView timeZoneText;
            ImageView flagImage;
        }
    }
}
