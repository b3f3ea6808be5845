/*
 * Shows a per-day history of one fitness metric (steps, distance, calories or active minutes,
 * chosen by an integer intent extra from 1 to 4) as a list grouped under sticky week headers, with
 * a seven-day bar chart as the list's header row. onCreate picks the metric's unit label and goal,
 * builds the chart, then calls loadHistory, which turns the database's daily totals into a
 * newest-first list with one entry per calendar day and fills gaps with empty entries. That list,
 * histories, is shared by the chart, the adapter and applyDetails, which overwrites today's entry
 * with newer totals reported by the selected device. Tapping a row opens that day's screen, and
 * tapping the chart opens a details screen for the same metric.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.DistanceValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.event.DeviceNameEvent;
import com.tallavik.android.nabu.controller.event.FitnessDataParser;
import com.tallavik.android.nabu.controller.event.KeyValuePacket;
import com.tallavik.android.nabu.controller.holders.TripleString;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.custom_ui.HeaderListAdapter;
import com.tallavik.android.nabuutility.views.custom_ui.StickyHeaderListView;
import com.tallavik.android.nabuutility.views.splash.ActivitySplash;
import com.tallavik.synapsesdk.FitnessUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityFitnessSummary extends BaseBLEActivity {

    /**
     * Intent extra keys; EXTRA_SUMMARY_TYPE also passes the metric code on to the details screen
     * that the chart opens.
     */
    public static String EXTRA_SUMMARY_TYPE = "FITNESS";
    public static String EXTRA_START_TIME = "START_TIME";
    /**
     * Bound in onCreate by ButterKnife.bind; position 0 of this list is the chart header, so day
     * rows start at position 1.
     */
    @Bind(R.id.listview) StickyHeaderListView listview;
    TextView todayView;
    SummaryAdapter adapter;
    private int defaultDays = 5;
    private int fetchCount = 0;
    private boolean autoScroll = true;
    /**
     * True only for distance when the user's height unit is imperial; it switches cell and week
     * values from kilometres to miles.
     */
    private boolean imperial = false;

    /**
     * Metric code: 1 steps, 2 distance, 3 calories, 4 active minutes; any other value leaves
     * unitLabel null and goalValue 0.
     */
    private int summaryType = 1;
    /**
     * One entry per calendar day, with index 0 for today and higher indexes going back in time;
     * filled by loadHistory and patched by applyDetails.
     */
    List<FitnessHistory> histories;
    BarChart chart;
    private String unitLabel;
    Goals goals;
    /**
     * Goal for the chosen metric, compared with raw stored values to decide which chart bars get a
     * star.
     */
    float goalValue = 0;


    /**
     * Days between the start time passed in the intent and today's start, used to scroll the list
     * to that day.
     */
    int todayOffset = 0;
    /**
     * Earliest timestamp in the device table, read at the start of each loadHistory call and used
     * by getRangeStart.
     */
    long firstRecordDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        histories = new ArrayList<>();

        setContentView(R.layout.a_fitness_summary);
        ButterKnife.bind(this);
        adapter = new SummaryAdapter(this);

        // The header is inflated without a parent and added before setAdapter, so it occupies list
        // position 0 ahead of every day row.
        View finalHeader = getLayoutInflater().inflate(R.layout.chart_summary, null);
        listview.addHeaderView(finalHeader);
        listview.setAdapter(adapter);

        todayView = (TextView) finalHeader.findViewById(R.id.tvToday);

        // getExtras must be non-null here; a missing type falls back to steps.
        summaryType = getIntent().getExtras().getInt(EXTRA_SUMMARY_TYPE, 1);

        todayOffset = DateTimeUtils.daysBetween(this, getIntent().getExtras().getLong(EXTRA_START_TIME, 0), DateTimeUtils.getTodayStart(this));

        goals = PairingManager.getInstance().getGoals(this);

        switch (summaryType) {
            // Steps
            case (1):
                unitLabel = getString(R.string.steps);
                setTitle(unitLabel);

                goalValue = goals.steps;
                break;

            // Distance
            case (2):
                // The distance unit follows the unit of the user's height setting.
                if (PairingManager.getInstance().getUserData(this).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                    unitLabel = getString(R.string.miles);
                    imperial = true;
                } else {
                    unitLabel = getString(R.string.km);
                }
                setTitle(R.string.distance);
                goalValue = goals.distance;
                break;

            // Calories
            case (3):
                unitLabel = getString(R.string.calories);
                setTitle(R.string.calories);

                goalValue = goals.calories;
                break;

            // Active Minutes
            case (4):
                setTitle(R.string.active_minutes);
                unitLabel = getString(R.string.min);

                goalValue = goals.activeMinutes;
                break;
        }

        // setupChart must run after the switch because it reads summaryType to choose the axis
        // formatter and hint.
        setupChart(finalHeader);

        // At this point histories is still empty, so getRangeEnd returns the end of today.
        loadHistory(getRangeStart(), getRangeEnd());

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps do nothing until at least one day entry exists.
                if (histories.size() > 0) {
                    Intent intent = new Intent(ActivityFitnessSummary.this, ActivityFitnessDay.class);
                    Calendar calendar = DateTimeUtils.getCalendar(ActivityFitnessSummary.this);
                    calendar.setTimeInMillis(DateTimeUtils.getTodayStart(ActivityFitnessSummary.this));
                    // Subtracting one skips the header row: position 1 is today (0 days back), and
                    // position 4 is three days back.
                    int day = position - 1;
                    calendar.add(Calendar.DATE, -day);
                    intent.putExtra(ActivityFitnessDay.extraStartDay, calendar.getTimeInMillis());
                    intent.putExtra(ActivityFitnessDay.extraFitness, summaryType);

                    startActivity(intent);
                }
            }
        });

        chart.setNoDataText(getResources().getString(R.string.no_measurement));

        // The +1 skips the header row; for example, an offset of 3 selects position 4, the row for
        // three days before today.
        if (todayOffset != 0) {
            listview.setSelection(todayOffset + 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerDevice(PairingManager.getInstance().getSelectedAddress(this));
        // Merges the last cached device totals into today's entry each time the screen returns to
        // the foreground.
        applyDetails(PairingManager.getInstance().getFitnessDetails());
    }

    private void setupChart(View finalHeader) {
        this.chart = (BarChart) finalHeader.findViewById(R.id.barchart);
        this.chart.setMaxVisibleValueCount(7);
        this.chart.setPinchZoom(false);
        this.chart.setDrawBarShadow(false);
        this.chart.setDoubleTapToZoomEnabled(false);

        XAxis xAxis = this.chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setTextSize(10);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(getResources().getColor(R.color.white));
        xAxis.setAxisLineWidth(1f);


        YAxis leftAxis = this.chart.getAxisLeft();
        this.chart.getAxisLeft().setDrawGridLines(false);
        Legend l = chart.getLegend();
        l.setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setGridBackgroundColor(getResources().getColor(R.color.white));
        chart.setDescriptionColor(getResources().getColor(R.color.white));

        YAxis rightAxis = this.chart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis = this.chart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.white));
        leftAxis.setLabelCount(2, false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridLineWidth(1f);
        leftAxis.setGridColor(getResources().getColor(R.color.t_white2));
        leftAxis.setDrawAxisLine(false);

        // Distance axis labels use a formatter told whether the user is imperial; the other
        // metrics use a large-number formatter.
        if (summaryType == 2) {
            leftAxis.setValueFormatter(new DistanceValueFormatter(PairingManager.getInstance().getUserData(this).GetHeightFitnessUnit() == FitnessUnit.Imperial));
        } else {
            leftAxis.setValueFormatter(new LargeValueFormatter());
        }

        TextView tvHint = (TextView) finalHeader.findViewById(R.id.tvHint);
        // Every case hides the hint; steps also sets its text and icon before hiding it.
        switch (summaryType) {
            // Steps
            case (1):
                tvHint.setText(getString(R.string.step_hint));
                tvHint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.steps_gray, 0, 0, 0);
                tvHint.setVisibility(View.GONE);
                break;

            // Distance
            case (2):
                tvHint.setVisibility(View.GONE);
                break;

            // Calories
            case (3):
                tvHint.setVisibility(View.GONE);
                break;

            // Active Minutes
            case (4):
                tvHint.setVisibility(View.GONE);
                break;
        }

        // A tap anywhere on the chart opens the details screen for the same metric code.
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityFitnessSummary.this, ActivityFitnessDetails.class);
                intent.putExtra(EXTRA_SUMMARY_TYPE, summaryType);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reports RESULT_CANCELED to any caller and closes the screen.
                setResult(Activity.RESULT_CANCELED);
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void loadHistory(long startDate, long endDate) {
        FitnessHistoryDao dao = DatabaseProvider.getInstance().getDeviceDao(this);
        // firstRecordDate is updated before the getRangeStart call below, so the day count
        // reflects the earliest stored record.
        firstRecordDate = dao.getEarliestTimestamp();

        // Columns are read by index: 0 date, 1 steps, 2 distance, 3 calories, 4 active minutes;
        // the cursor is closed once fully read.
        Cursor c = dao.queryDailyTotalsBetween(startDate, endDate);
        List<FitnessHistory> histories = new ArrayList<>();
        while (c.moveToNext()) {
            FitnessHistory history = new FitnessHistory();
            history.recordDate = c.getLong(0);
            history.steps = c.getInt(1);
            history.distanceWalked = c.getInt(2);
            history.calories = c.getInt(3);
            history.activeMins = c.getInt(4);
            histories.add(history);
        }
        c.close();

        // The number of calendar days to fill, counting both ends; the walk starts at today and
        // steps back one day per iteration.
        int daysBetween = DateTimeUtils.daysBetween(this, getRangeStart(), endDate) + 1;
        long dayIter = DateTimeUtils.getTodayStart(this);

        int index = 0;
        // Merges the rows into one entry per day. The matching expects rows newest first, with at
        // most one per day. For example, rows for today and two days ago give today's row, then an
        // empty entry for yesterday, then the row from two days ago.
        for (int i = 0; i < daysBetween; i++) {
            // Once every row has been used, each remaining day gets an empty entry dated to that
            // day.
            if (index > histories.size() - 1) {
                // no records remaining, add an empty cell
                FitnessHistory emptyHistory = new FitnessHistory();
                emptyHistory.recordDate = dayIter;
                this.histories.add(emptyHistory);
            } else {
                FitnessHistory nextHistory = histories.get(index);
                if (dayIter == DateTimeUtils.startOfDay(this, nextHistory.recordDate)) {
                    this.histories.add(nextHistory);
                    index++;
                } else {
                    FitnessHistory emptyHistory = new FitnessHistory();
                    emptyHistory.recordDate = dayIter;
                    this.histories.add(emptyHistory);
                }
            }

            // Calendar.add moves back one calendar day and keeps the wall-clock time, so dayIter
            // stays on day starts even when a day is not 24 hours long.
            Calendar calendar = DateTimeUtils.getCalendar(this);
            calendar.setTimeInMillis(dayIter);
            calendar.add(Calendar.DATE, -1);
            dayIter = calendar.getTimeInMillis();
        }

        // The adapter and the chart both read this.histories, so both are refreshed after it is
        // filled.
        adapter.notifyDataSetChanged();
        refreshChart();
    }

    private void refreshChart() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<BarEntry> entries = new ArrayList<>();

        // With no entries, only the today label is hidden, and the chart keeps whatever it showed
        // before, or its no-data text.
        if (histories.size() <= 0) {
            todayView.setVisibility(View.GONE);
        } else {
            todayView.setVisibility(View.VISIBLE);

            // Needs at least seven entries. Bar x index 0 takes histories[6] (six days ago) and
            // index 6 takes histories[0] (today), so the newest day is drawn on the right.
            for (int i = 0; i < 7; i++) {
                int value = histories.get(7 - i - 1).steps;
                // For metric 2 the bar uses the raw stored distance; the axis formatter handles
                // the unit.
                switch (summaryType) {
                    case (1):
                        value = histories.get(7 - i - 1).steps;
                        break;

                    case (2):
                        value = histories.get(7 - i - 1).distanceWalked;
                        break;

                    case (3):
                        value = histories.get(7 - i - 1).calories;
                        break;

                    case (4):
                        value = histories.get(7 - i - 1).activeMins;
                        break;
                }
                BarEntry entry = new BarEntry(value, i);
                // The test is >=, so 10000 steps against a 10000 goal is starred; with goalValue 0
                // every bar gets a star.
                if (value >= goalValue) {
                    entry.setDrawableID(R.drawable.star);
                }
                entries.add(entry);
                labels.add(DateTimeUtils.formatWeekday(this, histories.get(7 - i - 1).recordDate));
            }
            BarDataSet set1 = new BarDataSet(entries, "Data Set");
            set1.setColor(getResources().getColor(R.color.t_white));
            set1.setHighLightAlpha(255);
            set1.setRes(getResources());
            set1.setHighLightColor(getResources().getColor(R.color.white));
            set1.setBarShadowColor(getResources().getColor(R.color.t_white2));
            set1.setDrawValues(false);
            set1.setBarSpacePercent(40f);
            List<BarDataSet> sets = new ArrayList<BarDataSet>();
            sets.add(set1);
            set1.setDrawValues(false);
            BarData data = new BarData(labels, sets);
            chart.setData(data);
            chart.setDescription("");
            chart.setScaleEnabled(false);
            chart.setHighlightEnabled(false);
            chart.setDrawHighlightArrow(false);

            chart.invalidate();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterDevice(PairingManager.getInstance().getSelectedAddress(this));
    }

    private long getRangeStart() {
        // The range starts at the earlier of the first stored record and the date startOfMonthsAgo
        // gives for 12 from today's start, so older records widen the range.
        long d = DateTimeUtils.startOfMonthsAgo(this, DateTimeUtils.getTodayStart(this), 12);
        return firstRecordDate < d ? firstRecordDate : d;

    }

    private long getRangeEnd() {
        // Because histories runs newest first, its last entry is the oldest day; with no entries
        // the range ends at the end of today.
        return histories.size() > 0 ? histories.get(histories.size() - 1).recordDate : DateTimeUtils.getTodayEnd(this);
    }

    /**
     * Any DeviceNameEvent shows the low battery message; the event's contents are not read.
     */
    public void onEventMainThread(DeviceNameEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showMessageRes(ActivityFitnessSummary.this, R.string.low_battery_message);
            }
        });
    }

    /**
     * Shows the packet's value as a plain message dialog.
     */
    public void onEventMainThread(final KeyValuePacket event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showMessage(ActivityFitnessSummary.this, event.getValue());
            }
        });
    }

    public void onEventMainThread(FitnessDataParser event) {
        // Details are stored only when they came from the selected device, and only while it is
        // in the synced set.
        if (PairingManager.getInstance().getConnectedAddresses().contains(PairingManager.getInstance().getSelectedDevice(this).address)
                && TextUtils.equals(event.getDeviceAddress(), PairingManager.getInstance().getSelectedDevice(this).address)) {
            PairingManager.getInstance().setFitnessDetails(this, event.getFitnessDetails());

            if (TextUtils.equals(event.getDeviceAddress(), PairingManager.getInstance().getSelectedDevice(this).address)) {
                applyDetails(event.getFitnessDetails());
            }
        }
    }

    /**
     * Replaces today's totals with the device's totals when the device reports more in total and
     * was updated today, then redraws the chart and list.
     */
    private void applyDetails(NabuFitnessDetails details) {
        FitnessHistory today = histories.size() > 0 ? histories.get(0) : new FitnessHistory();
        // The sums of all four metrics decide which source is ahead; for example, device totals of
        // 8200 against stored totals of 8000 replace today's entry, while 7900 leaves it.
        int totalTodayFb = details != null ? details.steps + details.distanceWalked + details.calories + details.activeMinutes : 0;
        int totalTodayData = today.steps + today.distanceWalked + today.calories + today.activeMins;
        if (totalTodayFb != 0 && totalTodayFb > totalTodayData) {
            // The device values apply only if the last update came after today's start, so totals
            // from an earlier day do not overwrite today.
            if (PairingManager.getInstance().getLastUpdateMillis() > DateTimeUtils.getTodayStart(this)) {
                today.activeMins = details.activeMinutes;
                today.steps = details.steps;
                today.calories = details.calories;
                today.distanceWalked = details.distanceWalked;

                // When the list is not empty, today is the same object as histories[0], so
                // removing and reinserting keeps it at index 0; when the list is empty, the new
                // entry becomes the only one.
                if (histories.size() > 0) {
                    histories.remove(0);
                }

                histories.add(0, today);
            }
        }

        // The chart and list redraw even when nothing was replaced.
        refreshChart();
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(TripleString tripleString) {
        // The first value is always logged; the prompt appears only when the third value is
        // non-empty.
        Logger.e("ActivityFitnessSummary: Try auto login failed. " + tripleString.getFirst());

        if (!TextUtils.isEmpty(tripleString.getThird())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessageWithListener(ActivityFitnessSummary.this, R.string.try_auto_login_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent i = new Intent(ActivityFitnessSummary.this, ActivitySplash.class);
                            // CLEAR_TOP removes activities above the splash screen if it is
                            // already in the task, and this screen then finishes itself.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Adapter over histories that also supplies the week headers the sticky list groups rows
     * under, through getHeaderView and getHeaderId.
     */
    public class SummaryAdapter extends BaseAdapter implements HeaderListAdapter {
        private LayoutInflater inflater;

        public SummaryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return histories.size();
        }

        @Override
        public Object getItem(int i) {
            return histories.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // The row's views are cached in its tag on first inflate, so recycled rows skip
            // findViewById.
            CellViewHolder cellViewHolder = null;

            if (view == null) {
                cellViewHolder = new CellViewHolder();
                view = inflater.inflate(R.layout.cell_fitness, viewGroup, false);

                cellViewHolder.valueView = (TextView) view.findViewById(R.id.tvValue);
                cellViewHolder.dateView = (TextView) view.findViewById(R.id.tvDate);
                cellViewHolder.unitView = (TextView) view.findViewById(R.id.tvUnit);
                cellViewHolder.starView = (ImageView) view.findViewById(R.id.imgStar);
                view.setTag(cellViewHolder);
            } else {
                cellViewHolder = (CellViewHolder) view.getTag();
            }

            // Steps are the default value when the metric code matches no case.
            float value = histories.get(position).steps;
            switch (summaryType) {
                case (1):
                    value = histories.get(position).steps;
                    // With no goals loaded, the star stays hidden.
                    if (goals != null && histories.get(position).steps >= goals.steps) {
                        cellViewHolder.starView.setVisibility(View.VISIBLE);
                    } else {
                        cellViewHolder.starView.setVisibility(View.GONE);
                    }
                    break;

                case (2):
                    // The factors convert metres: 5000 becomes 5 km or about 3.11 miles. The goal
                    // star still compares the raw stored value with goals.distance.
                    value = imperial ? histories.get(position).distanceWalked * 0.000621371f : histories.get(position).distanceWalked / 1000.0f;
                    if (goals != null && histories.get(position).distanceWalked >= goals.distance) {
                        cellViewHolder.starView.setVisibility(View.VISIBLE);
                    } else {
                        cellViewHolder.starView.setVisibility(View.GONE);
                    }
                    break;

                case (3):
                    value = histories.get(position).calories;
                    if (goals != null && histories.get(position).calories >= goals.calories) {
                        cellViewHolder.starView.setVisibility(View.VISIBLE);
                    } else {
                        cellViewHolder.starView.setVisibility(View.GONE);
                    }
                    break;

                case (4):
                    value = histories.get(position).activeMins;
                    if (goals != null && histories.get(position).activeMins >= goals.activeMinutes) {
                        cellViewHolder.starView.setVisibility(View.VISIBLE);
                    } else {
                        cellViewHolder.starView.setVisibility(View.GONE);
                    }
                    break;
            }

            cellViewHolder.valueView.setText("" + AppUtils.formatDecimal(value));
            cellViewHolder.unitView.setText(unitLabel);
            cellViewHolder.dateView.setText(DateTimeUtils.formatShortWeekday(ActivityFitnessSummary.this, histories.get(position).recordDate));
            return view;
        }

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            HeaderViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_fitness_header, viewGroup, false);

                holder = new HeaderViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
                holder.valueView = (TextView) view.findViewById(R.id.tvValue);

                view.setTag(holder);
            } else {
                holder = (HeaderViewHolder) view.getTag();
            }

            // The header shows the label of the week containing entry i and the total for the days
            // of that week present in histories.
            String label = DateTimeUtils.formatWeekRangeLabel(ActivityFitnessSummary.this, histories.get(i).recordDate);
            // Because newer days sit at lower indexes, start moves toward the week's end and end
            // moves toward its start. For example, if entry 10 lies four days before its week's
            // end and two days after its week's start, then start is 6 and end is 12, and the loop
            // sums indexes 6 to 12.
            int start = i - DateTimeUtils.daysBetween(ActivityFitnessSummary.this,
                    histories.get(i).recordDate,
                    DateTimeUtils.endOfWeekDate(ActivityFitnessSummary.this, new Date(histories.get(i).recordDate)).getTime()
            );
            int end = i + DateTimeUtils.daysBetween(ActivityFitnessSummary.this,
                    DateTimeUtils.startOfWeek(ActivityFitnessSummary.this, histories.get(i).recordDate).getTime(),
                    histories.get(i).recordDate
            );

            float value = 0;


            // start is clamped to 0 when the week runs past today, and the loop also stops at the
            // end of the list, so the oldest week sums only the days that were loaded.
            start = start < 0 ? 0 : start;
            for (int j = start; j <= end && j < histories.size(); j++) {
                float indexValue = histories.get(j).steps;
                switch (summaryType) {
                    case (1):
                        indexValue = histories.get(j).steps;
                        break;

                    case (2):
                        indexValue = imperial ? histories.get(j).distanceWalked * 0.000621371f : histories.get(j).distanceWalked / 1000.0f;
                        break;

                    case (3):
                        indexValue = histories.get(j).calories;
                        break;

                    case (4):
                        indexValue = histories.get(j).activeMins;
                        break;
                }
                value += indexValue;
            }

            holder.titleView.setText(label);
            holder.valueView.setText(AppUtils.formatDecimal(value) + " " + unitLabel);
            return view;
        }

        @Override
        public long getHeaderId(int i) {
            // Parses the compact week string as base 36, so every day in the same week gets the
            // same id and falls under one header; the string must hold only base-36 digits or
            // parseLong throws NumberFormatException.
            return Long.parseLong(DateTimeUtils.formatWeekRangeCompact(ActivityFitnessSummary.this, histories.get(i).recordDate), Character.MAX_RADIX);
        }

        class HeaderViewHolder {
            TextView titleView;
            TextView valueView;
        }
    }

    /**
     * Holds a day row's views; it is stored in the row's tag by getView.
     */
    class CellViewHolder {
        TextView valueView;
        TextView dateView;
        TextView unitView;
        ImageView starView;
    }

}
