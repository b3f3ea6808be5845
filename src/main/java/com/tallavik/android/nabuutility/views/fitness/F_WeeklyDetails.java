/*
 * Shows a bar chart of daily fitness totals, one bar per calendar day, for the metric chosen by
 * fitnessType (1 steps, 2 distance, 3 calories, 4 active minutes), with the date range, total and
 * daily average of the visible window. onActivityCreated configures the chart and its marker, then
 * starts LoadChartTask. Off the main thread, that task fills the shared history list through
 * loadHistory and turns it into chartData and unit. onPostExecute posts delayed runnables that
 * attach the data and reveal the chart. updateSummary then recomputes the text from the chart's
 * visible x-range, both at reveal time and on every chart translation.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.app.Fragment;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.DistanceValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.custom_ui.ChartMarkerView;
import com.tallavik.synapsesdk.FitnessUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class F_WeeklyDetails extends Fragment {

    /**
     * Built on the background thread in doInBackground and handed to the chart only inside
     * animateChart's delayed runnable.
     */
    BarData chartData;
    @Bind(R.id.tvAverage)
    TextView tvAverage;
    @Bind(R.id.tvRange)
    TextView tvRange;
    @Bind(R.id.tvTotal)
    TextView tvTotal;
    @Bind(R.id.barchart)
    BarChart mChart;
    @Bind(R.id.pgBar)
    ProgressBar pgBar;
    /**
     * Threshold for drawing the star on a bar; it stays 0 when fitnessType is outside 1–4, because
     * the switch in onActivityCreated sets no case for it.
     */
    float goal;
    /**
     * Read from the "FITNESS" argument in onCreate; it stays 0 when the fragment has no arguments.
     */
    private int fitnessType = 0;
    /**
     * One entry per calendar day, oldest first and ending today, filled by loadHistory. Index i
     * equals the bar's x-index, which the marker and updateSummary rely on.
     */
    List<FitnessHistory> history;
    /**
     * Display label for the metric, assigned in doInBackground; it is null until that has run.
     */
    private String unit;
    MarkerView marker;

    /**
     * Passing the metric through the arguments bundle lets the framework restore it when it
     * re-creates the fragment.
     */
    public static F_WeeklyDetails newInstance(int fitnessType) {
        F_WeeklyDetails frag = new F_WeeklyDetails();
        Bundle bundle = new Bundle();
        bundle.putInt("FITNESS", fitnessType);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fitnessType = getArguments().getInt("FITNESS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_fitness_details, container, false);
        // Fills the @Bind fields; they must be set before onActivityCreated touches mChart.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new list on each call, because loadHistory only appends to it.
        history = new ArrayList<>();

        mChart.setMaxVisibleValueCount(7);
        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setNoDataText("");

        //Setup x-axis
        XAxis xaxis = mChart.getXAxis();
        xaxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xaxis.setSpaceBetweenLabels(0);
        xaxis.setDrawAxisLine(false);
        xaxis.setDrawGridLines(false);
        xaxis.setTextSize(14f);
        xaxis.setTextColor(getResources().getColor(R.color.white));

        mChart.setMaxVisibleValueCount(7);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getLegend().setEnabled(false);

        mChart.setDrawGridBackground(false);
        mChart.setGridBackgroundColor(getResources().getColor(R.color.white));
        mChart.setDescriptionColor(getResources().getColor(R.color.white));
        mChart.getAxisRight().setEnabled(false);

        //Setup y-axis
        YAxis yaxis = mChart.getAxisLeft();
        yaxis.setTextColor(getResources().getColor(R.color.white));
        yaxis.setTextSize(14f);
        yaxis.setLabelCount(2, false);
        yaxis.setDrawGridLines(true);
        yaxis.setGridLineWidth(1f);

        yaxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        // Distance is stored in metres, as the divide-by-1000 to km shows, so its axis gets a
        // unit-aware formatter; the other metrics use compact large-number labels.
        if (fitnessType == 2) {
            boolean isImperial = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial;
            yaxis.setValueFormatter(new DistanceValueFormatter(isImperial));
        } else {
            yaxis.setValueFormatter(new LargeValueFormatter());
        }

        yaxis.setDrawAxisLine(false);
        yaxis.setGridColor(getResources().getColor(R.color.t_white2));

        //Goal for the selected fitness type
        Goals goals = PairingManager.getInstance().getGoals(getActivity());
        // Picks the goal that matches the charted metric; doInBackground compares it with each
        // bar's raw value.
        switch (fitnessType) {
            case 1: {
                goal = goals.steps;
                break;
            }
            case 4: {
                goal = goals.activeMinutes;
                break;
            }
            case 3: {
                goal = goals.calories;
                break;
            }
            case 2: {
                goal = goals.distance;
                break;
            }
        }
        // Marker drawn over a highlighted bar. Near either end of history it switches background
        // drawable and horizontal offset.
        marker = new ChartMarkerView(F_WeeklyDetails.this.getActivity(), R.layout.custom_marker_view) {

            int xIndex = 0;

            @Override
            public void refreshContent(Entry e, Highlight hl) {
                // Stored so that getXOffset positions the marker for the same bar index.
                xIndex = e.getXIndex();

                RelativeLayout rlBase = (RelativeLayout) marker.findViewById(R.id.rlbase);
                // Example with 10 days: indices 0–1 get marker_view_right and 8–9 get
                // marker_view_left. With 5 or fewer days the plain marker_view is always used.
                if (xIndex < 2 && history.size() > 5) {
                    rlBase.setBackgroundResource(R.drawable.marker_view_right);
                } else if (xIndex >= history.size() - 2 && history.size() > 5) {
                    rlBase.setBackgroundResource(R.drawable.marker_view_left);
                } else {
                    rlBase.setBackgroundResource(R.drawable.marker_view);
                }
                TextView tvContent = (TextView) findViewById(R.id.tvContent);
                float value = e.getVal();
                // Converts stored metres to miles (0.000621371 per metre) or to km, matching
                // updateSummary; the other metrics are shown raw.
                if (fitnessType == 2) {
                    if (PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                        value *= 0.000621371f;
                    } else {
                        value = value / 1000f;
                    }
                }
                tvContent.setText(AppUtils.formatDecimal(value) + " " + unit);

                TextView tvDate = (TextView) findViewById(R.id.tvDate);
                // Indexes history directly, relying on doInBackground creating exactly one bar per
                // history entry.
                tvDate.setText(DateTimeUtils.formatDateComma(getActivity(), history.get(xIndex).recordDate));
            }

            @Override
            public int getXOffset() {
                // Centres the marker on the bar by default. For the first two and last two indices
                // it uses the inherited offset field instead, and this check does not depend on
                // history size.
                int offset = -(getWidth() / 2);
                if (xIndex < 2) {
                    offset = -this.offset;
                } else if (xIndex >= history.size() - 2) {
                    offset = -getWidth() + this.offset;
                }
                return offset;
            }


            @Override
            public int getYOffset() {
                // Places the marker entirely above the touched point.
                return -getHeight();
            }
        };
        mChart.setMarkerView(marker);

        // Only translation changes which days are visible, so only that callback recomputes the
        // summary.
        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartLongPressed(MotionEvent motionEvent) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent motionEvent) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent motionEvent) {

            }

            @Override
            public void onChartFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            }

            @Override
            public void onChartScale(MotionEvent motionEvent, float v, float v1) {

            }

            @Override
            public void onChartTranslate(MotionEvent motionEvent, float v, float v1) {
                updateSummary();
            }
        });
        // Runs loading off the main thread because loadHistory queries the database.
        LoadChartTask loadChart = new LoadChartTask();
        loadChart.execute();
    }

    private class LoadChartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            pgBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Fills history before the loop below reads it.
            loadHistory();

            //Fill chart data
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> yVals1 = new ArrayList<>();
            for (int i = 0; i < history.size(); i++) {
                // Stops early if the fragment has been detached, since the getString and
                // getResources calls below need an attached fragment.
                if (!isAdded())
                    return null;
                float val = history.get(i).steps;
                switch (fitnessType) {
                    case 1: {
                        unit = getString(R.string.steps);
                        val = history.get(i).steps;
                        break;
                    }
                    case 4: {
                        unit = getString(R.string.min);
                        val = history.get(i).activeMins;
                        break;
                    }
                    case 3: {
                        unit = getString(R.string.calories);
                        val = history.get(i).calories;
                        break;
                    }
                    case 2: {
                        val = history.get(i).distanceWalked;
                        // The bar keeps raw metres; only the unit label depends on the user's
                        // imperial or metric setting.
                        if (PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                            unit = getString(R.string.miles);
                        } else {
                            unit = getString(R.string.km);
                        }
                        break;
                    }
                }

                BarEntry barEntry = new BarEntry(val, i);
                // Uses the raw value, e.g. with a steps goal of 10000, a 10000-step day gets the
                // star drawable.
                if (val >= goal) {
                    barEntry.setDrawableID(R.drawable.star);
                }
                yVals1.add(barEntry);
                // Labels only every third day plus the last one. With 8 days, indices 0, 3, 6 and
                // 7 get weekday text and the rest get "".
                if (i != history.size() - 1 && i % 3 != 0) {
                    xVals.add("");
                } else {
                    xVals.add(DateTimeUtils.formatWeekdayOrToday(getActivity(), history.get(i).recordDate));
                }
            }

            //Customize data set, assign data, assign xValue
            BarDataSet set1 = new BarDataSet(yVals1, "Data Set");
            set1.setColor(getResources().getColor(R.color.t_white));
            set1.setHighLightAlpha(255);
            set1.setHighLightColor(getResources().getColor(R.color.white));
            set1.setBarShadowColor(getResources().getColor(R.color.t_white2));
            set1.setDrawValues(false);
            set1.setBarSpacePercent(40f);

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            set1.setRes(getResources());
            set1.setDrawValues(false);

            // Assigned from the background thread and read later on the main thread by
            // animateChart's runnable.
            chartData = new BarData(xVals, dataSets);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the reveal if the fragment lost its activity while loading.
            if (getActivity() != null) {
                animateChart();
                super.onPostExecute(result);
            }
        }
    }

    private void animateChart() {
        // After 800 ms, attaches the data, fixes the window at exactly 7 bars and scrolls toward
        // the newest days.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mChart.setData(chartData);
                mChart.setScaleEnabled(false);
                mChart.setHighlightEnabled(true);
                mChart.setDrawHighlightArrow(false);
                mChart.setDescription("");
                mChart.setVisibleXRange(7, 7);
                mChart.moveViewToX(history.size() - 2);
                mChart.invalidate();

            }
        }, 800);

        // The chart is hidden immediately. revealChart runs 100 ms after the data is attached, so
        // the first frame shown already has the data and scroll position.
        new Handler().postDelayed(revealChart, 900);
        mChart.setVisibility(View.GONE);
    }

    /**
     * Repeats the scroll, then computes the summary from the visible x-range that the chart
     * reports once the data is set.
     */
    final Runnable revealChart = new Runnable() {
        @Override
        public void run() {
            pgBar.setVisibility(View.GONE);
            mChart.setVisibility(View.VISIBLE);
            mChart.moveViewToX(history.size() - 2);
            mChart.invalidate();
            updateSummary();
        }
    };

    private void updateSummary() {
        if (!isAdded())
            return;
        // range is the index distance from the first to the last summed day: 6 for a 7-day window,
        // or size - 1 when fewer than 7 days exist.
        int range = 6;
        if (history.size() <= 6) {
            range = history.size() - 1;
        }

        if (!history.isEmpty()) {
            int last = mChart.getHighestVisibleXIndex();
            int first = mChart.getLowestVisibleXIndex();

            // If the chart reports an index past the end, the window is pinned to the last range +
            // 1 days.
            if (last > history.size() - 1) {
                last = history.size() - 1;
                first = last - range;
            }
            // Falls back to the first range + 1 days when the window starts at 0 or is narrower
            // than range. Example with 10 days and visible indices 0..5: the summary covers 0..6.
            if (first <= 0 || last < first + range) {
                first = 0;
                last = first + range;
            }

            // Reads history only when both indices are inside its bounds.
            if (last <= history.size() - 1 && last >= 0 && first <= history.size() - 1 && first >= 0) {
                String start = DateTimeUtils.formatShortDate(getActivity(), history.get(first).recordDate);
                String end = DateTimeUtils.formatShortDate(getActivity(), history.get(last).recordDate);
                // Uses the today wording only when the last day's timestamp equals today's start
                // exactly.
                if (history.get(last).recordDate == DateTimeUtils.getTodayStart(getActivity())) {
                    end = getString(R.string.today);
                }
                tvRange.setText(start + " - " + end);

                float total = 0;
                for (int i = first; i <= last; i++) {
                    float val = 0;
                    switch (fitnessType) {
                        case 1: {
                            val = history.get(i).steps;
                            break;
                        }
                        case 4: {
                            val = history.get(i).activeMins;
                            break;
                        }
                        case 3: {
                            val = history.get(i).calories;
                            break;
                        }
                        // Uses the same metres-to-miles and metres-to-km conversion as the marker,
                        // so the totals match the marker values.
                        case 2: {
                            if (PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                                val = history.get(i).distanceWalked * 0.000621371f;
                            } else {
                                val = history.get(i).distanceWalked / 1000f;
                            }
                            break;
                        }
                    }
                    total += val;
                }
                tvTotal.setText(AppUtils.formatDecimal(total) + " " + unit);

                // Divides by the number of days in the window. Example: 49000 steps over indices
                // 0..6 gives 7000, and steps are rounded to a whole number.
                float avg = total / (last - first + 1);
                if (fitnessType == 1) {
                    tvAverage.setText(String.format("%s %s", getResources().getString(R.string.daily_avg), AppUtils.formatWholeNumber(Math.round(avg))));
                } else {
                    tvAverage.setText(String.format("%s %s", getResources().getString(R.string.daily_avg), AppUtils.formatDecimal(avg)));
                }
            }
        }
    }

    private void loadHistory() {
        // Columns are read by position (0 date, 1 steps, 2 distance, 3 calories, 4 active
        // minutes). The filling loop below expects rows in ascending date order, since it consumes
        // each row once while walking days forward.
        Cursor cursor = DatabaseProvider.getInstance().getDeviceDao(getActivity()).queryAllDailyTotals();

        List<FitnessHistory> historyFromDb = new ArrayList<>();
        while (cursor.moveToNext()) {
            FitnessHistory history = new FitnessHistory();
            history.recordDate = cursor.getLong(0);
            history.steps = cursor.getInt(1);
            history.distanceWalked = cursor.getInt(2);
            history.calories = cursor.getInt(3);
            history.activeMins = cursor.getInt(4);
            historyFromDb.add(history);
        }
        cursor.close();

        // With no rows nothing is added, so history stays empty and updateSummary writes nothing.
        if (historyFromDb.size() >= 1) {
            long tempDate = historyFromDb.get(0).recordDate;
            long today = DateTimeUtils.getTodayStart(getActivity());
            // Inclusive day count from the first record to today. Example: a first record 3 days
            // ago gives 4, so startBlank is 3 and history ends up with 7 entries.
            int daysBetweenFirstAndToday = (DateTimeUtils.daysBetween(getActivity(), tempDate, today) + 1);
            // Pad with empty days before the first record so at least a week is shown
            int startBlank = 0;
            if (daysBetweenFirstAndToday < 7)
                startBlank = 7 - daysBetweenFirstAndToday;
            // Negative i adds blank padding days before the first record, in ascending date order.
            // Non-negative i walks each day from the first record up to today.
            for (int i = -startBlank, cursor1 = 0; i < daysBetweenFirstAndToday; i++) {
                if (i < 0) {
                    FitnessHistory fh = new FitnessHistory();
                    // Padding steps back by calendar days, as real days advance.
                    Calendar pc = DateTimeUtils.getCalendar(getActivity());
                    pc.setTimeInMillis(tempDate);
                    pc.add(Calendar.DATE, i);
                    fh.recordDate = pc.getTimeInMillis();
                    history.add(fh);
                } else {
                    // Once all rows have been used, the remaining days up to today get empty
                    // entries.
                    if (cursor1 > historyFromDb.size() - 1) {
                        FitnessHistory fh = new FitnessHistory();
                        fh.recordDate = tempDate;
                        history.add(fh);
                    } else {
                        FitnessHistory fh_db = historyFromDb.get(cursor1);
                        // Rows are matched by exact timestamp. A non-matching day gets an empty
                        // entry, and the same row is tried again on the next day.
                        if (tempDate == fh_db.recordDate) {
                            history.add(fh_db);
                            cursor1++;
                        } else {
                            FitnessHistory f = new FitnessHistory();
                            f.recordDate = tempDate;
                            history.add(f);
                        }
                    }

                    // Adding a calendar day, rather than a fixed number of milliseconds, keeps
                    // tempDate on day starts even when a day is not 24 hours long.
                    Calendar c = DateTimeUtils.getCalendar(getActivity());
                    c.setTimeInMillis(tempDate);
                    c.add(Calendar.DATE, 1);
                    tempDate = c.getTimeInMillis();
                }
            }

            // Replace the last day with the device's live totals when they are newer and larger
            FitnessHistory fh_api;
            if (history.size() > 0) {
                fh_api = history.get(history.size() - 1);
            } else {
                fh_api = new FitnessHistory();
            }
            NabuFitnessDetails fd = PairingManager.getInstance().getFitnessDetails();
            int fd_total = 0;
            if (fd != null) {
                // Adds the four metrics together only to compare how much activity each side
                // holds. Example: live totals of 5200 against a stored 4300 replace the last day,
                // provided the last update came after today's start.
                fd_total = fd.steps + fd.distanceWalked + fd.calories + fd.activeMinutes;
            }
            int fh_api_total = fh_api.steps + fh_api.distanceWalked + fh_api.calories + fh_api.activeMins;
            if (fd_total != 0 && fd_total > fh_api_total
                    && PairingManager.getInstance().getLastUpdateMillis() > DateTimeUtils.getTodayStart(getActivity())) {
                // The last entry is overwritten in place. Removing it and adding it back keeps it
                // last, and also covers the case where a new entry was created above.
                fh_api.activeMins = fd.activeMinutes;
                fh_api.steps = fd.steps;
                fh_api.calories = fd.calories;
                fh_api.distanceWalked = fd.distanceWalked;
                if (history.size() > 0) {
                    history.remove(history.size() - 1);
                }
                history.add(fh_api);
            }
        }
    }
}
