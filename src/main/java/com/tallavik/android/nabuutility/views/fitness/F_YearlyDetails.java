/*
 * Shows a bar chart of monthly fitness totals for one metric (steps, distance, calories or active
 * minutes, chosen by the FITNESS argument), along with the visible date range, its total and its
 * monthly average. onActivityCreated sets up the chart and its marker, then starts FetchDataTask.
 * In the background, that task loads the stored daily totals, merges in the paired device's live
 * figures for today, fills missing days with empty records, and sums the days into per-month
 * totals in historyList and per-month goal sums in periodValues. It then builds barData with one
 * bar per month, starring months that met their goal sum, and showChart installs the data after
 * short delays. updateVisibleRange reads the chart's visible window and rewrites the range, total
 * and average text, both after loading and whenever the chart is dragged.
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

public class F_YearlyDetails extends Fragment {
    /**
     * One entry per calendar month in date order, each holding that month's summed totals with
     * recordDate at the month start; it is filled by loadHistory and indexed by bar x index.
     */
    List<FitnessHistory> historyList;
    @Bind(R.id.pgBar) ProgressBar pgBar;
    @Bind(R.id.tvAverage) TextView tvAverage;
    @Bind(R.id.tvRange) TextView tvRange;
    @Bind(R.id.tvTotal) TextView tvTotal;
    @Bind(R.id.barchart) BarChart mChart;
    BarData barData;
    /**
     * Unit text appended to marker and total values; it is set while the bars are built and, for
     * distance, set again in updateVisibleRange.
     */
    String unitLabel;
    /**
     * Parallel to historyList: for each month, goalValue times the number of day records counted
     * in it. A bar gets the star drawable when its value reaches this sum.
     */
    List<Float> periodValues;
    /**
     * Daily goal for the selected metric, read from the paired device's goals; it stays 0 for a
     * type outside 1 to 4.
     */
    float goalValue;
    MarkerView markerView;

    /**
     * 1 is steps, 2 distance, 3 calories and 4 active minutes in every switch below; it stays 0
     * when no argument was given.
     */
    private int fitnessType = 0;

    /**
     * The type is stored in the arguments Bundle, so it is still there when the system recreates
     * the fragment and onCreate reads it back.
     */
    public static F_YearlyDetails newInstance(int fitness) {
        F_YearlyDetails f = new F_YearlyDetails();

        Bundle args = new Bundle();
        args.putInt("FITNESS", fitness);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( getArguments() != null) {
            fitnessType = getArguments().getInt("FITNESS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_fitness_details, container, false);
        // Fills the @Bind fields from v; they must be set before onActivityCreated uses mChart.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // New lists each time, because loadHistory only appends to them.
        historyList = new ArrayList<>();
        periodValues = new ArrayList<>();

        mChart.setNoDataText("");
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDoubleTapToZoomEnabled(false);

        // goalValue feeds the per-month goal sums built in loadHistory, so it must be set before
        // FetchDataTask starts.
        Goals goals = PairingManager.getInstance().getGoals(getActivity());

        switch (fitnessType) {
            case 1:
                goalValue = goals.steps;
                break;
            case 2:
                goalValue = goals.distance;
                break;
            case 3:
                goalValue = goals.calories;
                break;
            case 4:
                goalValue = goals.activeMinutes;
                break;
        }

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setTextSize(10);
        xAxis.setLabelsToSkip(3);

        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(getResources().getColor(R.color.white));
        // Overrides the text size of 10 set above.
        xAxis.setTextSize(14);
        xAxis.setAxisLineWidth(1);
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
        leftAxis.setGridLineWidth(1);
        leftAxis.setGridColor(getResources().getColor(R.color.t_white2));
        leftAxis.setTextSize(14);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        // Distance bars hold the raw stored value, so the axis formatter is told whether the
        // user's height unit is imperial; every other metric uses LargeValueFormatter.
        if(fitnessType==2)
            leftAxis.setValueFormatter(new DistanceValueFormatter(PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial));
        else
            leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawAxisLine(false);


        // Marker drawn above a tapped bar. It switches its background and horizontal offset near
        // either end of the chart, and shows the bar's value with unitLabel plus that month's
        // month and year.
        markerView = new ChartMarkerView(getActivity(), R.layout.custom_marker_view) {
            int entryIndex;

            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                entryIndex = e.getXIndex();

                RelativeLayout baseLayout = (RelativeLayout) markerView.findViewById(R.id.rlbase);
                // Bars 0 to 4 get marker_view_right and the last five bars get marker_view_left;
                // with 13 months, for example, indexes 8 to 12 count as the last five.
                if (entryIndex < 5)
                    baseLayout.setBackgroundResource(R.drawable.marker_view_right);

                else if (entryIndex >= historyList.size() - 5)
                    baseLayout.setBackgroundResource(R.drawable.marker_view_left);
                else
                    baseLayout.setBackgroundResource(R.drawable.marker_view);

                int index = e.getXIndex();
                TextView tvContent = (TextView) findViewById(R.id.tvContent);
                float data = e.getVal();
                // Distance entries hold the raw stored value, so it is converted here. Multiplying
                // by 0.000621371 turns metres into miles and dividing by 1000 gives kilometres, so
                // 8047 becomes about 5.0 miles or 8.047 km.
                if(fitnessType == 2) {
                    FitnessUnit unit = PairingManager.getInstance().getUserData(
                            getActivity()).GetHeightFitnessUnit();
                    if (unit == FitnessUnit.Imperial) {
                        data *= 0.000621371f;
                    } else {
                        data /= 1000f;
                    }
                }
                tvContent.setText(AppUtils.formatDecimal(data)+" "+unitLabel);
                TextView tvContentDate = (TextView) findViewById(R.id.tvDate);
                // The entry's x index is its position in historyList, so the date shown is that
                // month's start.
                tvContentDate.setText(DateTimeUtils.formatMonthYear(getActivity(),historyList.get(index).recordDate));
            }

            @Override
            public int getXOffset() {
                // this will center the marker-view horizontally
                int xOffset = -(getWidth() /2);
                // Uses entryIndex from the last refreshContent. Near the left end the marker
                // starts offset pixels left of the bar instead of centering, and near the right
                // end it ends offset pixels right of it.
                if (entryIndex < 5)
                    xOffset = -offset;

                else if (entryIndex >= historyList.size() - 5)
                    xOffset = -getWidth() + offset;

                return xOffset;
            }

            @Override
            public int getYOffset() {
                // this will cause the marker-view to be above the selected value
                return -getHeight();
            }
        };
        mChart.setMarkerView(markerView);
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

            // Dragging changes which months are visible, so the range, total and average text is
            // recomputed.
            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                updateVisibleRange();
            }
        });
        // Loads and sums history off the main thread; the chart is filled once onPostExecute runs.
        new FetchDataTask().execute();
    }

    /**
     * Hides the chart at once, sets its data 800 ms later and reveals it at 900 ms. Both runnables
     * run through Handlers created on the calling thread, which is the main thread when called
     * from onPostExecute.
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
                // Points the viewport at the newest months; with 13 months it moves to index 11,
                // and setVisibleXRange then fixes the window at 12 bars.
                mChart.moveViewToX(historyList.size() - 2);
                mChart.setVisibleXRange(12, 12);
                mChart.invalidate();
            }
        }, 800);
        final Handler handler = new Handler();
        handler.postDelayed(showChartRunnable, 900);

        mChart.setVisibility(View.GONE);
    }

    /**
     * Runs after the data runnable has set data and viewport, so updateVisibleRange sees the final
     * window.
     */
    final Runnable showChartRunnable = new Runnable() {
        @Override
        public void run() {
            pgBar.setVisibility(View.GONE);
            mChart.setVisibility(View.VISIBLE);
            mChart.moveViewToX(historyList.size() - 2);
            mChart.invalidate();
            updateVisibleRange();
        }
    };


    /**
     * onPreExecute shows the spinner, doInBackground fills historyList, periodValues and barData,
     * and onPostExecute passes control to showChart.
     */
    private class FetchDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return buildChartData(params);
        }
        @Override
        protected void onPostExecute(Void result) {
            finishLoad(result);
        }

        @Override
        protected void onPreExecute() {
            pgBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected void finishLoad(Void result) {
            // Skips showing the chart if the fragment was detached while loading, since showChart
            // needs its views and resources.
            if(isAdded()) {
                showChart();
                super.onPostExecute(result);
            }
        }

        /**
         * Builds one bar per month from historyList, with month names as x labels. If the fragment
         * is detached mid-loop it returns null early and leaves barData unset.
         */
        protected Void buildChartData(Void... params){
            loadHistory();
            ArrayList<String> chartXValue = new ArrayList<>();
            int resId = R.drawable.star;

            ArrayList<BarEntry> entries = new ArrayList<>();
            for (int i=0;i < historyList.size();i++) {
                if (!isAdded()) {
                    return null;
                }
                // Default for any other type; each case below replaces it with the chosen metric
                // and sets unitLabel.
                float value = historyList.get(i).steps;
                switch (fitnessType) {
                    case 1:
                        value = historyList.get(i).steps;
                        unitLabel = getString(R.string.steps);
                        break;
                    case 2:
                        value = historyList.get(i).distanceWalked;
                        if (PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                            unitLabel = getString(R.string.miles);
                        } else {
                            unitLabel = getString(R.string.km);
                        }
                        break;
                    case 3:
                        unitLabel = getString(R.string.calories);
                        value = historyList.get(i).calories;
                        break;
                    case 4:
                        unitLabel = getString(R.string.min);
                        value = historyList.get(i).activeMins;
                        break;
                }
                BarEntry entry = new BarEntry(value, i);

                // The star marks a month whose total reached its goal sum. A 10000-step daily goal
                // over a fully counted 30-day month gives 300000, so 310000 steps earns the star.
                if (value >= periodValues.get(i)) {
                    entry.setDrawableID(resId);
                }

                entries.add(entry);
                // Labels are added in the same order as the entries' x index i.
                chartXValue.add(DateTimeUtils.formatMonth(getActivity(), historyList.get(i).recordDate));
            }

            BarDataSet dataSet = new BarDataSet(entries, "Data Set");
            dataSet.setRes(getResources());
            dataSet.setColor(getResources().getColor(R.color.t_white));
            dataSet.setHighLightAlpha(255);
            dataSet.setHighLightColor(getResources().getColor(R.color.white));
            dataSet.setBarShadowColor(getResources().getColor(R.color.t_white2));
            dataSet.setDrawValues(false);

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            dataSet.setDrawValues(false);
            // barData is read by showChart on the main thread after this task has finished.
            barData = new BarData(chartXValue, dataSets);

            return null;
        }
    }

    /**
     * Finds the first and last month in the visible window, then writes the date range, the total
     * and the average per month for those months.
     */
    private void updateVisibleRange() {
        if(getActivity()==null)
            return;

        // The window spans months + 1 bars, which is 12; with fewer months of history it covers
        // all of them (size - 1).
        int months = 11;

        if (historyList.size() <= months)
            months = historyList.size() - 1;

        if (historyList.isEmpty())
            return;

        int highestVisibleXIndex;  // may exceed count - 1
        int lowestVisibleXIndex = 0;
        highestVisibleXIndex = mChart.getHighestVisibleXIndex();
        lowestVisibleXIndex = mChart.getLowestVisibleXIndex();

        // Pulls a window that runs past the last bar back to the end; with 14 months and a highest
        // index of 15, the window becomes 2 to 13.
        if (highestVisibleXIndex > historyList.size() - 1) {
            highestVisibleXIndex = historyList.size() - 1;
            lowestVisibleXIndex = highestVisibleXIndex - months;
        }

        // A window starting at 0 or narrower than months + 1 bars is reset to the first bars; with
        // 5 months, months is 4 and the window becomes 0 to 4.
        if ((lowestVisibleXIndex <= 0) || (highestVisibleXIndex < lowestVisibleXIndex + months)) {
            lowestVisibleXIndex = 0;
            highestVisibleXIndex = 0 + months;
        }

        // If any index is still outside historyList, the text is left unchanged.
        if (highestVisibleXIndex > historyList.size() - 1 || highestVisibleXIndex < 0 || lowestVisibleXIndex > historyList.size() - 1  || lowestVisibleXIndex < 0)
            return;

        String strFrom = DateTimeUtils.formatMonth(getActivity(), historyList.get(lowestVisibleXIndex).recordDate);
        String strTo = DateTimeUtils.formatMonth(getActivity(), DateTimeUtils.endOfMonth(getActivity(), historyList.get(highestVisibleXIndex).recordDate));
        if (historyList.get(highestVisibleXIndex).recordDate == DateTimeUtils.getTodayStart(getActivity())) {
            strTo = getString(R.string.today);
        }
        tvRange.setText(DateTimeUtils.formatMonthRange(getActivity(), historyList.get(lowestVisibleXIndex).recordDate, historyList.get(highestVisibleXIndex).recordDate));

        float fTotal = 0;
        // Distance is converted to miles or kilometres before it is added up; the other metrics
        // are added as stored.
        for (int i = lowestVisibleXIndex; i <= highestVisibleXIndex; i++) {
            float value;
            switch (fitnessType) {
                case 1:
                    value = historyList.get(i).steps;
                    break;
                case 2:
                    if (PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                        value = historyList.get(i).distanceWalked * 0.000621371f;
                        unitLabel = getString(R.string.miles);
                    } else {
                        value = historyList.get(i).distanceWalked / 1000f;
                        unitLabel = getString(R.string.km);
                    }
                    break;
                case 3:
                    value = historyList.get(i).calories;
                    break;
                case 4:
                    value = historyList.get(i).activeMins;
                    break;
                default:
                    value = 0;
                    break;
            }
            fTotal += value;
            tvTotal.setText(AppUtils.formatDecimal(fTotal)+" "+unitLabel);
            // Average per visible month: 120000 steps over 12 months gives 10000. Steps are
            // rounded to a whole number, while other metrics keep decimals.
            float fMonthlyTotal = fTotal / (highestVisibleXIndex - lowestVisibleXIndex + 1);
            if(fitnessType ==1) {
                tvAverage.setText(String.format("%s %s", getResources().getString(R.string.monthly_avg), AppUtils.formatWholeNumber(Math.round(fMonthlyTotal))));
            } else {
                tvAverage.setText(String.format("%s %s", getResources().getString(R.string.monthly_avg), AppUtils.formatDecimal(fMonthlyTotal)));
            }
        }
    }

    /**
     * Fills historyList and periodValues. It reads the daily totals, patches today's row with the
     * device's live figures, pads missing days with empty records, then sums the days into months.
     * The rows are treated as oldest first: the last row counts as the newest, and gaps are found
     * by walking the rows and the days in step.
     */
    private void loadHistory() {
        Cursor cursor = DatabaseProvider.getInstance().getDeviceDao(getActivity()).queryAllDailyTotals();
        List<FitnessHistory> chartData = new ArrayList<>();
        List<FitnessHistory> dbRecords = new ArrayList<>();

        while (cursor.moveToNext()) {
            FitnessHistory record = new FitnessHistory();
            // Columns are read by position: date, steps, distance, calories and active minutes.
            record.recordDate = cursor.getLong(0);
            record.steps = cursor.getInt(1);
            record.distanceWalked = cursor.getInt(2);
            record.calories = cursor.getInt(3);
            record.activeMins = cursor.getInt(4);
            dbRecords.add(record);
        }
        cursor.close();

        // With no rows, historyList stays empty and no bars are built.
        if (dbRecords.size() < 1)
            return;

        // If the newest row is not today, a blank record for today takes its place so the live
        // figures can still be compared and added.
        FitnessHistory fhCurrentDay = dbRecords.get(dbRecords.size() - 1);
        if (fhCurrentDay.recordDate != DateTimeUtils.getTodayStart(getActivity())) {
            fhCurrentDay = new FitnessHistory();
            fhCurrentDay.recordDate = DateTimeUtils.getTodayStart(getActivity());
        }

        int intSynapseMins = 0;
        NabuFitnessDetails fitnessDetails = PairingManager.getInstance().getFitnessDetails();
        if(fitnessDetails != null) {
            // The four live figures are added together only for the comparison below.
            intSynapseMins = fitnessDetails.steps + fitnessDetails.distanceWalked + fitnessDetails.calories + fitnessDetails.activeMinutes;
        }

        int intDBMins = fhCurrentDay.steps + fhCurrentDay.distanceWalked + fhCurrentDay.calories + fhCurrentDay.activeMins;
        // Live figures replace today's record only when their sum is nonzero, larger than the
        // stored sum and updated since today's start. The stored row for today is removed first so
        // the day is not listed twice.
        if ( (intSynapseMins != 0) && (intSynapseMins) > intDBMins && (PairingManager.getInstance().getLastUpdateMillis() > DateTimeUtils.getTodayStart(getActivity()))) {

            fhCurrentDay.activeMins = fitnessDetails.activeMinutes;
            fhCurrentDay.steps = fitnessDetails.steps;
            fhCurrentDay.calories = fitnessDetails.calories;
            fhCurrentDay.distanceWalked = fitnessDetails.distanceWalked;
            if (dbRecords.get(dbRecords.size() - 1).recordDate == fhCurrentDay.recordDate)
                dbRecords.remove(dbRecords.size() - 1);
            dbRecords.add(fhCurrentDay);
        }

        if (dbRecords.size() < 1)
            return;

        // Padding starts at the first day of the earliest record's month, so that month is filled
        // from its first day.
        long startDate = DateTimeUtils.startOfMonth(getActivity(),dbRecords.get(0).recordDate);
        long endDate = DateTimeUtils.endOfMonth(getActivity(), DateTimeUtils.getTodayStart(getActivity()));
        long recordStartDate = DateTimeUtils.startOfDay(getActivity(),dbRecords.get(0).recordDate);
        int daysBetween = DateTimeUtils.daysBetween(getActivity(),recordStartDate, DateTimeUtils.getTodayStart(getActivity()));

        // More elapsed days than rows means some days are missing, so every day from startDate to
        // today gets its matching row or an empty record. With rows on the 1st and 3rd and today
        // the 5th, daysBetween is 4 against 2 rows, and the 2nd, 4th and 5th get empty records.
        if (daysBetween > dbRecords.size()) {
            int index = 0;
            int loopDays = DateTimeUtils.daysBetween(getActivity(), startDate, DateTimeUtils.getTodayStart(getActivity())) + 1;
            for (int i = 0; i < loopDays; i++) {
                if (index > dbRecords.size() - 1) {
                    FitnessHistory history = new FitnessHistory();
                    history.recordDate = startDate;
                    chartData.add(history);
                } else {
                    FitnessHistory historyDB = dbRecords.get(index);
                    if (startDate == DateTimeUtils.startOfDay(getActivity(),historyDB.recordDate)) {
                        chartData.add(historyDB);
                        index++;
                    } else {
                        FitnessHistory emptyHistory = new FitnessHistory();
                        emptyHistory.recordDate = startDate;
                        chartData.add(emptyHistory);
                    }
                }
                Calendar cal = DateTimeUtils.getCalendar(getActivity());
                cal.setTimeInMillis(startDate);
                cal.add(Calendar.DATE, 1);
                // Moving to the next day and taking its start keeps the dates exactly comparable
                // with startOfDay of each row.
                startDate = DateTimeUtils.startOfDay(getActivity(),cal.getTimeInMillis());
            }
        }
        //Show only last 365 days
        if (daysBetween < 365) {
            // With less than a year of history, the list is rebuilt over exactly 365 days ending
            // today, and days before the earliest row become empty records.
            chartData = new ArrayList<>(2);
            Calendar calendar = DateTimeUtils.getCalendar(getActivity());
            // Going back 364 days and then including today gives the 365 days looped below.
            calendar.add(Calendar.DAY_OF_MONTH, -364);
            long itDate = DateTimeUtils.startOfDay(getActivity(),calendar.getTimeInMillis() );
            int index = 0;

            for (int i = 0; i < 365; i++) {
                if (index > dbRecords.size() - 1) {
                    FitnessHistory history = new FitnessHistory();
                    history.recordDate = itDate;
                    chartData.add(history);
                } else {
                    FitnessHistory historyDB = dbRecords.get(index);
                    if (itDate == DateTimeUtils.startOfDay(getActivity(), historyDB.recordDate)) {
                        chartData.add(historyDB);
                        index++;
                    } else {
                        FitnessHistory emptyHistory = new FitnessHistory();
                        emptyHistory.recordDate = itDate;
                        chartData.add(emptyHistory);
                    }
                }
                Calendar cal = DateTimeUtils.getCalendar(getActivity());
                cal.setTimeInMillis(itDate);
                cal.add(Calendar.DATE, 1);
                itDate = DateTimeUtils.startOfDay(getActivity(),cal.getTimeInMillis());
            }
        } else{
            // With a year or more and no missing days, chartData is still empty here, so the rows
            // are used directly.
            if ( chartData.size() < 1)
                chartData.addAll(dbRecords);
        }

        //Get Monthly data from history chart array
        int monthsCount = DateTimeUtils.daysBetween(getActivity(), DateTimeUtils.startOfMonth(getActivity(), chartData.get(0).recordDate), endDate);
        long itDate = DateTimeUtils.startOfMonth( getActivity(),chartData.get(0).recordDate );

        FitnessHistory periodTotal = new FitnessHistory();//Will hold monthly total
        // Goal sum for the current month; goalValue is added once for each day record counted in
        // it.
        float monthlyActivityCount = 0;
        long monthEnd = DateTimeUtils.endOfMonth(getActivity(),chartData.get(0).recordDate );
        long monthStartTime = DateTimeUtils.startOfMonth(getActivity(),chartData.get(0).recordDate );
        // Walks the days in order. A month is closed when the next day falls past monthEnd or the
        // list ends, and the bounds then move to the month of that next day. A list starting on 15
        // March closes March after the 31st with 17 days counted, giving a goal sum of 17 times
        // goalValue.
        for (int i = 0; i < chartData.size(); i++) {
            try {
                FitnessHistory record = chartData.get(i);
                if (DateTimeUtils.startOfDay(getActivity(),record.recordDate) >= monthStartTime && DateTimeUtils.startOfDay(getActivity(),record.recordDate) <= monthEnd) {
                    periodTotal.steps += record.steps;
                    periodTotal.distanceWalked += record.distanceWalked;
                    periodTotal.calories += record.calories;
                    periodTotal.activeMins += record.activeMins;
                    monthlyActivityCount += goalValue;
                    if (record.steps > 0) {

                    }
                }

                Calendar cal = DateTimeUtils.getCalendar(getActivity());
                cal.setTimeInMillis(record.recordDate);
                cal.add(Calendar.DATE, 1);
                itDate = DateTimeUtils.startOfDay(getActivity(), cal.getTimeInMillis());
                if (itDate > monthEnd || i == chartData.size() - 1) {
                    periodTotal.recordDate = monthStartTime;
                    historyList.add(periodTotal);
                    periodValues.add(monthlyActivityCount);
                    monthlyActivityCount = 0;
                    periodTotal = new FitnessHistory();
                    monthStartTime = itDate = DateTimeUtils.startOfMonth(getActivity(), itDate);
                    monthEnd = DateTimeUtils.endOfMonth(getActivity(), itDate);
                }
            } catch (IndexOutOfBoundsException e){
                periodTotal.recordDate = monthStartTime;
                historyList.add(periodTotal);
                periodValues.add(monthlyActivityCount);
                monthlyActivityCount =0;
                e.printStackTrace();
                return;
            }
        }
    }
}
