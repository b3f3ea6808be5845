/*
 * Shows weekly totals of one fitness metric (steps, distance, calories or active minutes, picked
 * by an int argument) as a scrollable bar chart, with a summary of the weeks in view. newInstance
 * stores the metric in the arguments, onCreate reads it, onCreateView binds the views, and
 * onActivityCreated picks the goal, styles the chart and starts FitnessLoadTask. On a worker
 * thread the task runs loadHistory, which turns daily database rows plus live device totals into
 * one record per week in fitnessHistory, then buildChartData turns those records into barData.
 * Back on the UI thread, populateChart shows the chart after short delays. updateSummary
 * recomputes range, total and weekly average from the bars in view once the chart appears and
 * whenever it is scrolled; goal, unitLabel, fitnessHistory and barData are fields shared by all of
 * these steps.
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

public class F_ThreeMonthDetails extends Fragment {
    /**
     * Metric codes: 1 steps, 2 distance, 3 calories, 4 active minutes. Any other value, including
     * the default 0 when no argument was given, matches no switch case, so goal stays 0 and
     * unitLabel stays unset; buildChartData then charts steps, while updateSummary sums zeros.
     */
    private int fitnessType = 0;

    /**
     * Stores the metric under the FITNESS key of the arguments so onCreate can read it back, also
     * when the system recreates the fragment from its saved arguments.
     */
    public static F_ThreeMonthDetails newInstance(int fitnessType) {
        F_ThreeMonthDetails fragment = new F_ThreeMonthDetails();
        // Supply type input as an argument.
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

    /**
     * These fields are filled by ButterKnife.bind in onCreateView through the generated binder and
     * must not be touched before that call.
     */
    @Bind(R.id.pgBar)
    ProgressBar pgBar;
    @Bind(R.id.tvAverage)
    TextView tvAverage;
    @Bind(R.id.tvRange)
    TextView tvRange;
    @Bind(R.id.tvTotal)
    TextView tvTotal;
    @Bind(R.id.barchart)
    BarChart mChart;
    /**
     * Built on the worker thread in buildChartData and handed to the chart by populateChart's
     * delayed runnable.
     */
    BarData barData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_fitness_details, container, false);
        // Binding has to happen here, before onActivityCreated, because that method styles mChart
        // straight away.
        ButterKnife.bind(this, v);
        return v;
    }

    MarkerView markerView;
    /**
     * After loadHistory this holds one record per week in date order, each dated at its week's
     * start. Bar x index i maps to element i, and both the marker and updateSummary rely on that.
     */
    List<FitnessHistory> fitnessHistory;
    /**
     * Unit text appended to totals and marker values; set in buildChartData and, for distance, set
     * again in updateSummary.
     */
    String unitLabel;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts empty because loadHistory only appends weeks to it.
        fitnessHistory = new ArrayList<>();
        final Goals goals = PairingManager.getInstance().getGoals(getActivity());
        mChart.setNoDataText("");
        // Picks the goal for the chosen metric; buildChartData compares each week's value against
        // it to decide which bars get a star.
        switch (fitnessType) {
            case 1:
                goal = goals.steps;
                break;
            case 2:
                goal = goals.distance;
                break;
            case 4:
                goal = goals.activeMinutes;
                break;
            case 3:
                goal = goals.calories;
                break;
        }
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDoubleTapToZoomEnabled(false);
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setTextSize(10f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(getResources().getColor(R.color.white));
        // This 14f replaces the 10f set a few lines earlier.
        xAxis.setTextSize(14f);
        xAxis.setAxisLineWidth(1f);
        YAxis leftAxis = mChart.getAxisLeft();
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getLegend().setEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setGridBackgroundColor(getResources().getColor(R.color.white));
        mChart.setDescriptionColor(getResources().getColor(R.color.white));
        mChart.getAxisRight().setEnabled(false); // no right axis
        leftAxis.setTextColor(getResources().getColor(R.color.white));
        leftAxis.setLabelCount(2, false); // force 2 labels
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(getResources().getColor(R.color.t_white2));
        leftAxis.setGridLineWidth(1f);
        leftAxis.setTextSize(14f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        // The distance axis formatter gets a flag that is true when the user's height unit is
        // imperial; all other metrics use LargeValueFormatter, which abbreviates large numbers.
        if (fitnessType == 2) {
            FitnessUnit unit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();
            leftAxis.setValueFormatter(new DistanceValueFormatter(unit == FitnessUnit.Imperial));
        } else {
            leftAxis.setValueFormatter(new LargeValueFormatter());
        }
        leftAxis.setDrawAxisLine(false);
        // Marker shown over a tapped bar. refreshContent stores the bar's index in index, and
        // getXOffset later reads that value to place the bubble.
        markerView = new ChartMarkerView(getActivity(), R.layout.custom_marker_view) {
            int index;

            // callbacks every time the MarkerView is redrawn, can be used to update the
            // content (user-interface)
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                index = e.getXIndex();
                RelativeLayout rlBase = (RelativeLayout) markerView.findViewById(R.id.rlbase);

                // The first two bars get marker_view_right, the last two get marker_view_left and
                // all others get marker_view, matching the offsets chosen in getXOffset; with 13
                // weeks, indexes 11 and 12 satisfy index >= 11.
                if (index < 2)
                    rlBase.setBackgroundResource(R.drawable.marker_view_right);
                else if (index >= fitnessHistory.size() - 2)
                    rlBase.setBackgroundResource(R.drawable.marker_view_left);
                else
                    rlBase.setBackgroundResource(R.drawable.marker_view);

                int i = e.getXIndex();
                float num = e.getVal();
                // Distance bars hold the stored value, so it is converted here for display:
                // multiplied by 0.000621371 for miles when the unit is imperial, otherwise divided
                // by 1000; for example, 8000 becomes about 4.97 mi or 8 km.
                if (fitnessType == 2) {
                    FitnessUnit unit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();
                    if (unit == FitnessUnit.Imperial) {
                        num = num * 0.000621371f;
                    } else {
                        num = num / 1000f;
                    }
                }
                ((TextView) findViewById(R.id.tvContent)).setText(AppUtils.formatDecimal(num) + " " + unitLabel);
                TextView tvDate = ((TextView) findViewById(R.id.tvDate));
                // The label runs from the week's start date to the end of the week containing the
                // day six days later, so a bar dated at a week start reads as that whole week.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(fitnessHistory.get(i).recordDate);
                cal.add(Calendar.DAY_OF_MONTH, 6);
                tvDate.setText(DateTimeUtils.formatDayMonth(getActivity(), fitnessHistory.get(i).recordDate) + " - " + DateTimeUtils.formatDateComma(getActivity(), DateTimeUtils.endOfWeek(getActivity(), cal.getTimeInMillis()).getTime()));
            }

            @Override
            public int getXOffset() {
                // The marker is centred by default. Near the left edge it shifts only by offset,
                // and near the right edge by almost its full width, so it opens toward the inside
                // of the chart.
                int startX = -(getWidth() / 2);
                if (index < 2)
                    startX = -(offset);
                else if (index >= fitnessHistory.size() - 2)
                    startX = -getWidth() + offset;
                return startX;
            }

            @Override
            public int getYOffset() {
                // place the marker above the selected bar
                return -getHeight();
            }
        };
        mChart.setMarkerView(markerView);
        // Only scrolling is handled: each translate recomputes the summary for the bars now in
        // view. The activity check skips the update once the fragment is detached, and any
        // exception is printed rather than propagated out of the listener.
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

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                try {
                    if (getActivity() != null) {
                        updateSummary();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Loading starts only after the chart and marker are configured; the task finishes in
        // populateChart.
        new FitnessLoadTask().execute();

    }

    /**
     * Goal of the chosen metric, set in onActivityCreated and read on the worker thread in
     * buildChartData. It stays 0 for an unknown type, so every non-negative bar then gets a star.
     */
    float goal;

    /**
     * Hides the chart at once, installs barData after 800 ms and shows the chart after 900 ms. The
     * second step depends on the first having already run, so the data is in place before
     * updateSummary reads the visible range. Each Handler binds to the calling thread, which is
     * the UI thread when reached from onPostExecute.
     */
    private void populateChart() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mChart.setData(barData);
                mChart.setDescription("");
                mChart.setScaleEnabled(false);
                mChart.setHighlightEnabled(true);
                mChart.setDrawHighlightArrow(false);
                // Scrolls to the newest weeks and fixes the view at 13 bars, which matches the
                // window of numberofweeks + 1 = 13 bars that updateSummary totals.
                mChart.moveViewToX(fitnessHistory.size() - 2);
                mChart.setVisibleXRange(13, 13);
                mChart.setMarkerView(markerView);
                mChart.invalidate(); // refresh
            }
        }, 800);

        new Handler().postDelayed(showChartRunnable, 900);
        mChart.setVisibility(View.GONE);
    }

    /**
     * Second stage of populateChart: hides the progress bar, shows the chart, scrolls again to the
     * newest weeks and fills the summary texts for the bars in view.
     */
    final Runnable showChartRunnable = new Runnable() {
        @Override
        public void run() {
            pgBar.setVisibility(View.GONE);
            mChart.setVisibility(View.VISIBLE);
            mChart.moveViewToX(fitnessHistory.size() - 2);
            mChart.invalidate();
            updateSummary();
        }
    };

    /**
     * Runs loadHistory and buildChartData off the UI thread, then draws the chart on it; the Void
     * result is always null.
     */
    private class FitnessLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return buildChartData(params);
        }

        @Override
        protected void onPreExecute() {
            // The progress bar stays visible until showChartRunnable hides it.
            pgBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onDataLoaded(aVoid);
        }

        protected void onDataLoaded(Void aVoid) {
            // If the fragment has lost its activity by the time loading finishes, the chart is
            // never populated and the progress bar stays on screen.
            if (getActivity() != null) {
                populateChart();
                super.onPostExecute(aVoid);
            }
        }

        /**
         * Builds one bar per week from fitnessHistory, using the week's position as the x index
         * and a label from formatWeekLabel. If the fragment is detached mid-loop, it returns early
         * and barData keeps its earlier value. unitLabel is rewritten on each pass with the same
         * text for the metric.
         */
        protected Void buildChartData(Void... arg0) {
            loadHistory();
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> yVals1 = new ArrayList<>();
            for (int i = 0; i < fitnessHistory.size(); i++) {
                if (!isAdded()) {
                    return null;
                }
                // Steps serve as the fallback for a type outside 1 to 4.
                float value = fitnessHistory.get(i).steps;
                switch (fitnessType) {
                    case 1:
                        unitLabel = getString(R.string.steps);
                        value = fitnessHistory.get(i).steps;
                        break;
                    case 2:
                        // The stored distance goes onto the bar unconverted; the axis formatter
                        // and the marker handle display units.
                        value = fitnessHistory.get(i).distanceWalked;
                        FitnessUnit unit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();
                        if (unit == FitnessUnit.Imperial) {
                            unitLabel = getString(R.string.miles);
                        } else {
                            unitLabel = getString(R.string.km);
                        }
                        break;
                    case 4:
                        value = fitnessHistory.get(i).activeMins;
                        unitLabel = getString(R.string.min);
                        break;
                    case 3:
                        value = fitnessHistory.get(i).calories;
                        unitLabel = getString(R.string.calories);
                        break;
                }

                BarEntry entry = new BarEntry(value, i);
                // A week whose value reaches goal gets the star drawable; for example, with a goal
                // of 70000, a week of 72000 steps is starred. Distance is compared in its stored
                // units.
                if (value >= goal)
                    entry.setDrawableID(R.drawable.star);
                yVals1.add(entry);
                xVals.add(DateTimeUtils.formatWeekLabel(getActivity(), fitnessHistory.get(i).recordDate));
            }

            // A single white dataset with no value labels; bars leave 40% of their slot as space,
            // and a highlighted bar turns fully opaque white.
            BarDataSet set1 = new BarDataSet(yVals1, "Data Set");
            set1.setColor(getResources().getColor(R.color.t_white));
            set1.setHighLightAlpha(255);
            set1.setHighLightColor(getResources().getColor(R.color.white));
            set1.setBarShadowColor(getResources().getColor(R.color.t_white2));
            set1.setDrawValues(false);
            set1.setBarSpacePercent(40f);
            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            // create a data object with the datasets

            set1.setRes(getResources());
            set1.setDrawValues(false);

            // Week labels and bar entries are paired by index.
            barData = new BarData(
                    xVals, dataSets);

            return null;
        }
    }

    /**
     * Fills range, total and weekly average for a window of numberofweeks + 1 bars: the weeks in
     * view, or the first weeks when the view sits near the start. It returns early if the fragment
     * is detached, if there is no history, or if the window falls outside the list.
     */
    private void updateSummary() {
        if (!isAdded())
            return;
        // numberofweeks is at most 12, so the window holds up to 13 weeks; with 5 weeks it is 4,
        // which covers all five.
        int numberofweeks = 12;

        if (fitnessHistory.size() > 12) {
            numberofweeks = 12;
        } else {
            numberofweeks = fitnessHistory.size() - 1;
        }

        if (fitnessHistory.isEmpty())
            return;

        // If the chart reports an index past the last week, the window is pulled back to end on
        // that week; for example, 14 weeks and a highest index of 15 give last 13 and first 1.
        int lastvisibleindex = mChart.getHighestVisibleXIndex();
        int firstvisibleindex = mChart.getLowestVisibleXIndex();

        if (lastvisibleindex > fitnessHistory.size() - 1) {
            lastvisibleindex = fitnessHistory.size() - 1;
            firstvisibleindex = lastvisibleindex - numberofweeks;
        }

        // A window that touches index 0, or is shorter than numberofweeks + 1, is replaced by
        // weeks 0 to numberofweeks; for example, 5 weeks give 0 to 4.
        if (firstvisibleindex <= 0 || lastvisibleindex < (firstvisibleindex + numberofweeks)) {
            firstvisibleindex = 0;
            lastvisibleindex = 0 + numberofweeks;
        }

        // Out-of-range indexes leave the earlier summary texts unchanged.
        if (lastvisibleindex > fitnessHistory.size() - 1 || lastvisibleindex < 0 || firstvisibleindex > fitnessHistory.size() - 1 || firstvisibleindex < 0) {
            return;
        }


        // The range runs from the first week's start to the end of the last week in the window.
        tvRange.setText(DateTimeUtils.formatDayRange(getActivity(), fitnessHistory.get(firstvisibleindex).recordDate, DateTimeUtils.endOfWeek(getActivity(), fitnessHistory.get(lastvisibleindex).recordDate).getTime()));
        float total = 0;
        // The texts are rewritten on every pass, so they show the full window only after the last
        // iteration. The average divides by the bar count; for example, 13 weeks totalling 91000
        // steps show 7000, rounded to a whole number for steps and shown as a decimal for the
        // other metrics.
        for (int i = firstvisibleindex; i <= lastvisibleindex; i++) {
            float value = 0;
            switch (fitnessType) {
                case 1:
                    value = fitnessHistory.get(i).steps;
                    break;
                case 2:
                    // Unlike the chart values, distance is converted here (multiplied by
                    // 0.000621371 for miles or divided by 1000 for km), and unitLabel is reset to
                    // match.
                    FitnessUnit unit = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit();
                    if (unit == FitnessUnit.Imperial) {
                        value = fitnessHistory.get(i).distanceWalked * 0.000621371f;
                        unitLabel = getString(R.string.miles);
                    } else {
                        value = fitnessHistory.get(i).distanceWalked / 1000f;
                        unitLabel = getString(R.string.km);
                    }
                    break;
                case 4:
                    value = fitnessHistory.get(i).activeMins;
                    break;
                case 3:
                    value = fitnessHistory.get(i).calories;
                    break;

            }
            total = total + value;
            tvTotal.setText(AppUtils.formatDecimal(total) + " " + unitLabel);

            float Averagetotal = total / (((lastvisibleindex - firstvisibleindex + 1)));
            if (fitnessType == 1)
                tvAverage.setText(String.format("%s %s", getResources().getString(R.string.weekly_avg), AppUtils.formatWholeNumber(Math.round(Averagetotal))));
            else {
                tvAverage.setText(String.format("%s %s", getResources().getString(R.string.weekly_avg), AppUtils.formatDecimal(Averagetotal)));
            }
        }
    }

    /**
     * Builds fitnessHistory in four stages: read daily totals from the database, replace or add
     * today's row using the device's live totals, pad missing days with empty records, then sum
     * the days into weekly records. It runs on the worker thread and only appends to
     * fitnessHistory.
     */
    private void loadHistory() {
        List<FitnessHistory> resultData;
        DatabaseProvider dbProvider = DatabaseProvider.getInstance();
        Cursor cursor = dbProvider.getDeviceDao(getActivity()).queryAllDailyTotals();
        List<FitnessHistory> data = new ArrayList<>();
        resultData = new ArrayList<>();
        // Columns are read by position (date, steps, distance, calories, active minutes), and rows
        // are kept in cursor order, which the later stages treat as oldest first.
        while (cursor.moveToNext()) {
            FitnessHistory hist = new FitnessHistory();
            hist.recordDate = cursor.getLong(0);
            hist.steps = cursor.getInt(1);
            hist.distanceWalked = cursor.getInt(2);
            hist.calories = cursor.getInt(3);
            hist.activeMins = cursor.getInt(4);
            resultData.add(hist);
        }
        cursor.close();

        // If the last stored day is not today, a blank record for today is compared instead, so
        // live totals can add a new day.
        if (resultData.size() >= 1) {
            FitnessHistory last = resultData.get(resultData.size() - 1);
            if (last.recordDate != DateTimeUtils.getTodayStart(getActivity())) {   // if last has recordDate is not today...
                last = new FitnessHistory();
                last.recordDate = (DateTimeUtils.getTodayStart(getActivity()));
            }

            int currentFitness = 0;
            NabuFitnessDetails details = PairingManager.getInstance().getFitnessDetails();
            if (details != null) {
                // The four raw metrics are summed only to compare live totals against stored ones;
                // for example, 5000 steps, 4000 distance, 200 calories and 30 minutes give 9230.
                currentFitness = details.steps + details.distanceWalked + details.calories + details.activeMinutes;
            }

            int lastFitness = (last.steps + last.distanceWalked + last.calories + last.activeMins);

            if (currentFitness != 0) {
                // Live values win only when their sum is larger and the device was last updated
                // after today began.
                if (currentFitness > lastFitness && PairingManager.getInstance().getLastUpdateMillis() > DateTimeUtils.getTodayStart(getActivity())) {
                    last.activeMins = details.activeMinutes;
                    last.steps = details.steps;
                    last.calories = details.calories;
                    last.distanceWalked = details.distanceWalked;

                    // An existing today row is replaced rather than duplicated; otherwise today is
                    // appended.
                    if (resultData.get(resultData.size() - 1).recordDate == last.recordDate) {
                        resultData.remove(resultData.size() - 1);
                    }
                    resultData.add(last);
                }
            }
        }
        // Day padding covers the start of the first record's week through the end of the current
        // week, both inclusive, hence the increment. It only runs when there are more days than
        // rows; otherwise data stays empty at this point.
        if (resultData.size() >= 1) {
            long firstDate = DateTimeUtils.startOfWeek(getActivity(), resultData.get(0).recordDate).getTime();
            long endDate = DateTimeUtils.endOfWeek(getActivity(), DateTimeUtils.getTodayStart(getActivity())).getTime();

            int daysBetween = DateTimeUtils.daysBetween(getActivity(), firstDate, endDate);
            daysBetween++;
            // if days between difference is more than count of list. add in zeros.
            if (daysBetween > resultData.size()) {
                long currentDatetime = firstDate;
                int currentIndex = 0;
                // Walks one day at a time, using the stored row when its start of day equals the
                // current day and inserting an empty record otherwise; rows for days 1 and 3
                // become row, empty, row.
                for (int i = 0; i < daysBetween; i++) {
                    // if current index > num of resultData data. just add zeros
                    if (currentIndex > resultData.size() - 1) {
                        FitnessHistory fh = new FitnessHistory();
                        fh.recordDate = (currentDatetime);
                        data.add(fh);
                    } else {
                        FitnessHistory historyAtIndex = resultData.get(currentIndex);
                        long historyAtIndexDate = DateTimeUtils.startOfDay(getActivity(), historyAtIndex.recordDate);
                        if (currentDatetime == historyAtIndexDate) {
                            data.add(historyAtIndex);
                            currentIndex++;
                        } else {
                            FitnessHistory fh = new FitnessHistory();
                            fh.recordDate = (currentDatetime);
                            data.add(fh);
                        }
                    }
                    Calendar current = DateTimeUtils.getCalendar(getActivity());
                    current.setTimeInMillis(currentDatetime);
                    current.add(Calendar.DATE, 1);
                    // Passing the next day through startOfDay keeps currentDatetime on day
                    // boundaries, which the equality test above depends on.
                    currentDatetime = DateTimeUtils.startOfDay(getActivity(), current.getTimeInMillis());
                }
            }

            // so that when days between is less than 90 we can add zeros
            if (DateTimeUtils.daysBetween(getActivity(), DateTimeUtils.startOfDay(getActivity(), resultData.get(0).recordDate), DateTimeUtils.getTodayStart(getActivity())) < 91) {
                // Builds a 91-day window starting 90 days before now: earlier rows are skipped,
                // then each day takes its matching row or an empty one, stopping early once data
                // runs out.
                List<FitnessHistory> oldNew = new ArrayList<>(2);
                Calendar currentDate = DateTimeUtils.getCalendar(getActivity());
                currentDate.add(Calendar.DATE, -90);
                long startTime = DateTimeUtils.startOfDay(getActivity(), currentDate.getTimeInMillis());
                int x = 0;
                while (x < data.size() && DateTimeUtils.startOfDay(getActivity(), data.get(x).recordDate) < startTime)
                    x++;
                for (int i = 0; i < 91; i++) {
                    if (x >= data.size())
                        break;
                    FitnessHistory history = data.get(x);
                    long startOfDayOfRecord = DateTimeUtils.startOfDay(getActivity(), history.recordDate);
                    if (startTime == startOfDayOfRecord) {
                        oldNew.add(history);
                        x++;
                    } else {
                        FitnessHistory fh = new FitnessHistory();
                        fh.recordDate = (startTime);
                        oldNew.add(fh);
                    }

                    Calendar current = DateTimeUtils.getCalendar(getActivity());
                    current.setTimeInMillis(startTime);
                    current.add(Calendar.DATE, 1);
                    startTime = DateTimeUtils.startOfDay(getActivity(), current.getTimeInMillis());
                }
                data = oldNew;
            } else if (data.size() < 1) {
                data.addAll(resultData);
            }

            long currentDatetime = DateTimeUtils.startOfWeek(getActivity(), data.get(0).recordDate).getTime();
            DateTimeUtils.daysBetween(getActivity(), currentDatetime, endDate);

            DateTimeUtils.startOfMonth(getActivity(), data.get(0).recordDate);

            FitnessHistory result = new FitnessHistory();
            float total3WeeksAvg = 0;

            // Week grouping: lastDayOfWeek and weekendTime hold the start and end of the current
            // week. Days inside those bounds are added into result, and days outside are skipped.
            long weekendTime = DateTimeUtils.endOfWeek(getActivity(), data.get(0).recordDate).getTime();
            long lastDayOfWeek = DateTimeUtils.startOfWeek(getActivity(), data.get(0).recordDate).getTime();
            try {
                for (int i = 0; i < data.size(); i++) {
                    FitnessHistory history = data.get(i);
                    long startOfDayOfHistory = DateTimeUtils.startOfDay(getActivity(), history.recordDate);

                    if (startOfDayOfHistory < lastDayOfWeek || startOfDayOfHistory > weekendTime) {

                    } else {
                        result.steps += history.steps;
                        result.distanceWalked += history.distanceWalked;
                        result.calories += history.calories;
                        result.activeMins += history.activeMins;
                        total3WeeksAvg += goal;
                        if (history.steps > 0) {
                        }
                    }

                    Calendar current = DateTimeUtils.getCalendar(getActivity());
                    current.setTimeInMillis(history.recordDate);
                    current.add(Calendar.DATE, 1);
                    long startOfDayInMillis = DateTimeUtils.startOfDay(getActivity(), current.getTimeInMillis());


                    // A week closes when the next day falls past its end or at the last day, so a
                    // partial current week still gets a bar. The record is dated at the week's
                    // start, and the bounds move to the week containing the next day.
                    if (startOfDayInMillis > weekendTime || i == data.size() - 1) {
                        result.recordDate = lastDayOfWeek;
                        fitnessHistory.add(result);
                        total3WeeksAvg = 0;
                        result = new FitnessHistory();
                        lastDayOfWeek = DateTimeUtils.startOfWeek(getActivity(), startOfDayInMillis).getTime();
                        weekendTime = DateTimeUtils.endOfWeek(getActivity(), lastDayOfWeek).getTime();
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                result.recordDate = (lastDayOfWeek);
                fitnessHistory.add(result);
                total3WeeksAvg = 0;
                e.printStackTrace();
            }
        }
    }
}
