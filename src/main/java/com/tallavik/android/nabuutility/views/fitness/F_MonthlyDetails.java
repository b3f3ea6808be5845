/*
 * Shows one fitness measure as a day-by-day bar chart with a scrollable 30-day window, plus a
 * total, a daily average and a date range for the visible bars. onActivityCreated configures the
 * chart and marker, then starts LoadChartTask. In the background, the task runs loadHistory to
 * build a gap-free daily list (historyList) and turns it into barData. Back on the UI thread,
 * showChart attaches the data and reveals the chart after short delays. Each later scroll
 * recomputes the summary through updateSummary. The shared state is historyList, barData and the
 * unit label, which the loader, marker and summary all read.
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

public class F_MonthlyDetails extends Fragment {

    @Bind(R.id.barchart) BarChart mChart;
    @Bind(R.id.pgBar) ProgressBar pgBar;
    @Bind(R.id.tvAverage) TextView tvAverage;
    @Bind(R.id.tvRange) TextView tvRange;
    @Bind(R.id.tvTotal) TextView tvTotal;
    /**
     * Popup drawn over a highlighted bar, showing its value and date.
     */
    MarkerView marker;

    // 1 = steps, 2 = distance, 3 = calories, 4 = active minutes
    private int fitnessType = 0;
    /**
     * Target for the selected measure, read from the stored goals. Bars at or above it get a star
     * drawable. If fitnessType is not 1–4 it stays 0.
     */
    float goal;
    /**
     * Unit label written by the loader and by updateSummary, and appended to the marker text and
     * the total.
     */
    String unit;

    
    /**
     * One entry per calendar day, oldest first, ending today. Chart x-indexes map directly to
     * positions in this list.
     */
    List<FitnessHistory> historyList;
    BarData barData;

    /**
     * Stores the measure code under the "FITNESS" argument key, so it is restored when the
     * fragment is recreated.
     */
    public static F_MonthlyDetails newInstance(int fitnessType) {
        
        F_MonthlyDetails fragment = new F_MonthlyDetails();
        Bundle args = new Bundle();
        args.putInt("FITNESS", fitnessType);
        fragment.setArguments(args);
        return fragment;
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
        View view = inflater.inflate(R.layout.f_fitness_details, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Configures the chart and marker before loading any data. LoadChartTask is started last
     * because it needs historyList, goal and the marker to exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        historyList = new ArrayList<>();
        mChart.setNoDataText("");


        mChart.setPinchZoom(false);

        mChart.setDrawBarShadow(false);

        
        mChart.setDoubleTapToZoomEnabled(false);
        // Picks the goal that matches the measure; the switch has no default branch.
        Goals goals = PairingManager.getInstance().getGoals(getActivity());
        switch (fitnessType) {
            case 1: // steps
                goal = goals.steps;
                break;
            case 2: // distance
                goal = goals.distance;
                break;
            case 3: // calories
                goal = goals.calories;
                break;
            case 4: // active minutes
                goal = goals.activeMinutes;
                break;
        }

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setTextSize(8f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(getResources().getColor(R.color.white));
        xAxis.setTextSize(14);
        xAxis.setAxisLineWidth(1f);

        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getLegend().setEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setGridBackgroundColor(getResources().getColor(R.color.white));
        mChart.setDescriptionColor(getResources().getColor(R.color.white));
        
        mChart.getAxisRight().setEnabled(false);
        
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.white));
        leftAxis.setLabelCount(2, false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);


        // Distance bars hold raw stored values, so only the axis formatter is told whether to
        // label them in imperial or metric units.
        if (fitnessType == 2) {
            FitnessUnit heightUnit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();
            leftAxis.setValueFormatter(new DistanceValueFormatter(heightUnit == FitnessUnit.Imperial));
        } else {
            leftAxis.setValueFormatter(new LargeValueFormatter());
        }
        leftAxis.setGridColor(getResources().getColor(R.color.t_white2));

        leftAxis.setTextSize(14);
        leftAxis.setGridLineWidth(1f);
        leftAxis.setDrawAxisLine(false);



        // The marker's background and horizontal offset depend on where the bar sits, so a popup
        // near either edge of the data stays on screen.
        marker = new ChartMarkerView(getActivity(), R.layout.custom_marker_view) {
            // Remembered by refreshContent so that getXOffset, called afterwards, can position the
            // popup for the same bar.
            int xIndex;

            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                xIndex = e.getXIndex();
                RelativeLayout rl = (RelativeLayout)marker.findViewById(R.id.rlbase);

                // bars near either edge get a marker pointing inwards
                int xAxisValueSize = 5;
                // The first five bars use a right-pointing background; the last five (index ≥ size
                // − 5) use a left-pointing one. For example, with 40 days, indexes 0–4 and 35–39
                // get the edge styles.
                if (xIndex < xAxisValueSize) {
                    rl.setBackgroundResource(R.drawable.marker_view_right);
                } else if (xIndex >= historyList.size() - xAxisValueSize) {
                    rl.setBackgroundResource(R.drawable.marker_view_left);
                } else {
                    rl.setBackgroundResource(R.drawable.marker_view);
                }

                float val = e.getVal();
                // Converts the raw distance for display: times 0.000621371 (miles per metre) for
                // imperial, otherwise divided by 1000. For example, 5000 gives 3.11 miles or 5 km.
                if (fitnessType == 2) {
                    FitnessUnit heightUnit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();
                    if (heightUnit == FitnessUnit.Imperial) {
                        val *= 0.000621371f;
                    } else
                        val /= 1000;
                }
                // The bar's index is also its position in historyList, which supplies the date
                // line.
                int xIndex = e.getXIndex();
                ((TextView)findViewById(R.id.tvContent)).setText(AppUtils.formatDecimal(val) + " " + unit);
                ((TextView)findViewById(R.id.tvDate)).setText(DateTimeUtils.formatDateOrToday(getActivity(), historyList.get(xIndex).recordDate));
            }

            @Override
            public int getXOffset() {
                // Centres the popup on the bar by default. Edge bars shift it by the marker's
                // offset instead, so it extends inwards.
                int width = getWidth();
                int offset = -(width/2);

                int xAxisValueSize = 5;
                if (xIndex < xAxisValueSize) {
                    offset = -this.offset;
                } else if (xIndex >= historyList.size() - xAxisValueSize) {
                    offset = -getWidth() + this.offset;
                }
                return offset;
            }

            // A negative height places the popup entirely above the touched point.
            @Override
            public int getYOffset() {
                return -getHeight();
            }
        };
        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            // Dragging changes which bars are visible, so the range, total and average are
            // recomputed each time.
            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                updateSummary();
            }
        });
        mChart.setMarkerView(marker);

        new LoadChartTask().execute();
    }

    /**
     * Final reveal step. It hides the spinner, shows the chart scrolled to the newest days, and
     * fills the summary once the data is attached.
     */
    final Runnable showChartRunnable = new Runnable() {
        @Override
        public void run() {
            pgBar.setVisibility(View.GONE);
            mChart.setVisibility(View.VISIBLE);
            mChart.moveViewToX(historyList.size() - 2);

            mChart.invalidate();
            updateSummary();

        }
    };

    /**
     * Hides the chart now, binds the data and viewport after 800 ms, then reveals it at 900 ms.
     * This order means the chart is never shown without data.
     */
    private void showChart() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mChart.setData(barData);
                mChart.setDescription("");
                mChart.setScaleEnabled(false);

                mChart.setHighlightEnabled(true);
                mChart.setDrawHighlightArrow(false);
                mChart.moveViewToX(historyList.size() - 2);
                // Fixes the viewport at exactly 30 bars, which matches the window size used by
                // updateSummary.
                mChart.setVisibleXRange(30,30);
                mChart.invalidate();
            }
        }, 800);
        new Handler().postDelayed(showChartRunnable, 900);
        mChart.setVisibility(View.GONE);
    }
    /**
     * Derives the summary for the visible bars. The chart's visible x-range gives first and last
     * indexes, which are clamped into historyList. Those days' values are summed and divided by
     * the day count.
     */
    private void updateSummary() {
        if (!isAdded())
            return;
        // visibleRange is the index span of a full window (29 for 30 days), or size − 1 when the
        // list is shorter.
        int defaultVisibileRange = 30;
        int visibleRange =defaultVisibileRange-1;

        if (historyList.size() <= defaultVisibileRange)
            visibleRange = historyList.size()-1;

        if (historyList.isEmpty()) {
            return;
        }

        int lastIndex = mChart.getHighestVisibleXIndex();
        int firstIndex = mChart.getLowestVisibleXIndex();

        // If the chart reports an index past the data, or a reversed range, the window snaps to
        // the newest days. For example, with 45 days, last becomes 44 and first becomes 15.
        if (lastIndex > historyList.size()-1 || firstIndex > lastIndex && firstIndex != 0) {
            lastIndex = historyList.size()-1;
            firstIndex = lastIndex-visibleRange;
        }
        // If the window starts at 0 or is clearly narrower than a full one, it snaps to the oldest
        // days: with 45 days, first is 0 and last is 29.
        if (firstIndex <= 0 || lastIndex < firstIndex+visibleRange - 2 || lastIndex < 0) {
            firstIndex = 0;
            lastIndex = firstIndex+visibleRange;
        }

        // Final bounds check. The list reads below run only with both indexes inside historyList.
        if (lastIndex > historyList.size()-1 || lastIndex < 0
                || firstIndex > historyList.size()-1 || firstIndex < 0) {
            return;
        }

        String startDate = DateTimeUtils.formatDayMonth(getActivity(), historyList.get(firstIndex).recordDate);
        String endDate = DateTimeUtils.formatDayMonth(getActivity(), historyList.get(lastIndex).recordDate);
        // The end label reads "today" only when the last visible entry's date equals today's start
        // exactly.
        if (historyList.get(lastIndex).recordDate == DateTimeUtils.getTodayStart(getActivity()))
            endDate = getString(R.string.today);

        tvRange.setText(startDate + " - " + endDate);

        float totalTimeFrame = 0;

        // Sums the selected measure across the inclusive range. Distance is converted per day, and
        // the unit label is set at the same time.
        for (int i=firstIndex; i <= lastIndex; i++) {
            switch (fitnessType) {
                case 1:
                    totalTimeFrame += historyList.get(i).steps;
                    break;
                case 2:
                    FitnessUnit heightUnit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();
                    if (heightUnit == FitnessUnit.Imperial) {
                        unit = getString(R.string.miles);
                        totalTimeFrame += historyList.get(i).distanceWalked*0.000621371f;
                    } else {
                        unit = getString(R.string.km);
                        totalTimeFrame += historyList.get(i).distanceWalked/1000f;
                    }
                    break;
                case 3:
                    totalTimeFrame += historyList.get(i).calories;
                    break;
                case 4:
                    totalTimeFrame += historyList.get(i).activeMins;
                    break;
            }
        }

        tvTotal.setText(AppUtils.formatDecimal(totalTimeFrame) + " " + unit);
        // Divides by the number of days shown, padding days included. For example, a total of
        // 60000 over indexes 15–44 gives 2000 per day.
        float average = totalTimeFrame/(lastIndex - firstIndex + 1);

        // Steps are rounded to a whole number; the other measures keep decimals.
        if (fitnessType == 1) {
            tvAverage.setText(String.format("%s %s", getResources().getString(R.string.daily_avg), AppUtils.formatWholeNumber(Math.round(average))));
        } else {
            tvAverage.setText(String.format("%s %s", getResources().getString(R.string.daily_avg), AppUtils.formatDecimal(average)));
        }

    }

    /**
     * Runs on the background thread. Daily totals from the device database are expanded into one
     * entry per calendar day, from the first record through today. Empty entries are added before
     * the first record until there are at least 30 days. Today's entry may then be replaced by
     * newer in-memory figures.
     */
    private void loadHistory() {
        Cursor cursor = DatabaseProvider.getInstance().getDeviceDao(getActivity()).queryAllDailyTotals();

        List<FitnessHistory> origHistoryList = new ArrayList<>();
        // Reads the columns by position: date, steps, distance, calories, active minutes. The
        // first row's date is used as the start of the sequence.
        while (cursor.moveToNext()) {
            FitnessHistory his = new FitnessHistory();
            his.recordDate =  cursor.getLong(0);
            his.steps =  cursor.getInt(1);
            his.distanceWalked =  cursor.getInt(2);
            his.calories =  cursor.getInt(3);
            his.activeMins =  cursor.getInt(4);
            origHistoryList.add(his);
        }
        cursor.close();
        // make records in every day, padded to at least 30 days
        if (origHistoryList.size() < 1)
            return;
        // inputDate walks forward one calendar day per loop pass and is compared with each
        // record's date for exact equality.
        long inputDate = origHistoryList.get(0).recordDate;
        long today = DateTimeUtils.getTodayStart(getActivity());
        // Counts days inclusively. A first record 10 days ago gives 11, so extra = 19 and the loop
        // runs from −19 to 10, making 30 entries.
        int totalDays = DateTimeUtils.daysBetween(getActivity(), inputDate, today)+1;
        int i = 0;
        int defaultVisibileRange = 30;
        int extra = 0;
        if (totalDays < defaultVisibileRange)
            extra = defaultVisibileRange-totalDays;
        for (int day = -extra; day < totalDays; day++) {
            if (day < 0) {
                // empty days before the first record
                FitnessHistory his = new FitnessHistory();
                // Leading padding steps back from the first record by calendar days.
                Calendar pc = DateTimeUtils.getCalendar(getActivity());
                // inputDate has not moved yet at this point, so negative offsets count back from
                // the first record's date.
                pc.setTimeInMillis(inputDate);
                pc.add(Calendar.DATE, day);
                his.recordDate = pc.getTimeInMillis();
                historyList.add(his);
            } else {

                // Once every record is used, the remaining days up to today become empty entries.
                if (i > origHistoryList.size()-1) {
                    FitnessHistory his = new FitnessHistory();
                    his.recordDate = inputDate;
                    historyList.add(his);
                } else {
                    FitnessHistory history = origHistoryList.get(i);
                    // A record is used only on the day it matches exactly. Otherwise that day gets
                    // an empty entry, and the same record is checked against the next day.
                    if (inputDate == history.recordDate) {
                        historyList.add(history);
                        i++;
                    } else {
                        FitnessHistory his = new FitnessHistory();
                        his.recordDate = inputDate;
                        historyList.add(his);
                    }
                }

                Calendar c = DateTimeUtils.getCalendar(getActivity());
                c.setTimeInMillis(inputDate);
                c.add(Calendar.DATE, 1);
                inputDate = c.getTimeInMillis();
            }
        }


        // The last entry stands for today, because the loop ends at today's date.
        FitnessHistory today_history;
        if (historyList.size() > 0)
            today_history = historyList.get(historyList.size()-1); // today
        else
            today_history = new FitnessHistory();

        // Sums the cached figures from the paired device so they can be compared with today's
        // stored totals.
        NabuFitnessDetails lastGoal = PairingManager.getInstance().getFitnessDetails();
        int lastTotalStats = 0;
        if (lastGoal != null)
            lastTotalStats = lastGoal.steps + lastGoal.distanceWalked + lastGoal.calories + lastGoal.activeMinutes;

        int todayTotalStats = today_history.steps + today_history.distanceWalked + today_history.calories + today_history.activeMins;

        // Uses the cached figures only if they are larger than today's totals and were updated
        // after today began. The same entry object is then moved back into the last position.
        if (lastTotalStats != 0 && lastTotalStats > todayTotalStats && PairingManager.getInstance().getLastUpdateMillis() > DateTimeUtils.getTodayStart(getActivity())) {
            today_history.activeMins = lastGoal.activeMinutes;
            today_history.steps = lastGoal.steps;
            today_history.calories = lastGoal.calories;
            today_history.distanceWalked = lastGoal.distanceWalked;
            if (historyList.size() > 0) // replace today's entry
                historyList.remove(historyList.size()-1);
            historyList.add(today_history);
        }
    }

    /**
     * Loads the history and builds barData off the UI thread. It shows the spinner first and hands
     * off to showChart when done.
     */
    private class LoadChartTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            pgBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadHistory();

            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<BarEntry> entries = new ArrayList<>();

            for (int i = 0; i < historyList.size(); i++) {
                // Stops building if the fragment has been detached, since getString and
                // getResources need an attached fragment.
                if (!isAdded())
                    return null;

                // Defaults to steps; the switch overrides this and sets the unit label for known
                // measures.
                float val = historyList.get(i).steps;

                switch (fitnessType) {
                    case 1:
                        unit = getString(R.string.steps);
                        val = historyList.get(i).steps;
                        break;
                    case 2:
                        val = historyList.get(i).distanceWalked;
                        FitnessUnit heightUnit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();
                        if (heightUnit == FitnessUnit.Imperial) {
                            unit = getString(R.string.miles);
                        } else {
                            unit= getString(R.string.km);
                        }
                        break;
                    case 3:
                        val = historyList.get(i).calories;
                        unit = getString(R.string.calories);
                        break;
                    case 4:
                        unit = getString(R.string.min);
                        val = historyList.get(i).activeMins;
                        break;
                }

                // The x-value is the list index, which the marker and updateSummary rely on when
                // mapping bars back to days.
                BarEntry entry = new BarEntry(val, i);
                // Compares the raw bar value with goal. A bar at or above it is drawn with a star.
                if (val >= goal)
                    entry.setDrawableID(R.drawable.star);

                entries.add(entry);
                labels.add(DateTimeUtils.formatDayLabel(getActivity(), historyList.get(i).recordDate));
            }


            BarDataSet dataSet = new BarDataSet(entries, "Data Set");
            dataSet.setRes(getResources());
            dataSet.setDrawableSize(20);
            dataSet.setColor(getResources().getColor(R.color.t_white));
            dataSet.setHighLightAlpha(255);
            dataSet.setHighLightColor(getResources().getColor(R.color.white));
            dataSet.setBarShadowColor(getResources().getColor(R.color.t_white2));
            dataSet.setDrawValues(false);
            // Leaves 40% of each slot as space between bars.
            dataSet.setBarSpacePercent(40);

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            dataSet.setDrawValues(false);

            // Each label is the day label for the same index as its entry. barData is only stored
            // here; showChart attaches it to the chart.
            barData = new BarData(labels, dataSets);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips showing the chart if the fragment no longer has an activity.
            if (getActivity() != null) {
                showChart();
                super.onPostExecute(aVoid);
            }
        }
    }
}
