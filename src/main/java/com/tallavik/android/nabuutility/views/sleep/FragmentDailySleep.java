/*
 * Shows one day's sleep as a bar chart with one bar per minute, each coloured by its sleep state.
 * The day start arrives through newInstance's arguments and is read in onCreate. onActivityCreated
 * then configures the chart, loads that day's SleepDetails rows from the local DAO and passes them
 * to populateChart, which builds the bars and the parallel sleepStates list. The marker view reads
 * sleepStates through findRunStart and findRunEnd to label a tapped run with its state and time
 * range. If an older day has no local rows, a delayed server request is scheduled, and a matching
 * TimedTask event received while resumed reloads and redraws the chart.
 */
package com.tallavik.android.nabuutility.views.sleep;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.tape.server.tasks.TimedTask;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskScheduler;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.ChartMarkerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentDailySleep extends Fragment {

    /**
     * Number of bars built by the last populateChart; the marker uses it to detect taps near
     * either chart edge.
     */
    int entryCount = 0;
    /**
     * Holds one state per bar, in bar index order, with -1 for the transparent gap bars, so a
     * chart x index can be used directly as an index into this list.
     */
    List<Integer> sleepStates = new ArrayList<>();
    ChartMarkerView markerView;
    /**
     * Start of the shown day in milliseconds; it stays 0 when the fragment was created without
     * arguments.
     */
    private long dayTimestamp;
    List<SleepDetails> sleepDetails;
    Handler handler;
    /**
     * Start time of the first row; bar index n is treated as this time plus n minutes.
     */
    long chartStartTime;
    /**
     * Requests the whole day, from dayTimestamp to the end of that day, from the server scheduler;
     * it is posted from onActivityCreated and cancelled in onStop.
     */
    Runnable fetchDataTask = new Runnable() {
        @Override
        public void run() {
            ServerTaskScheduler.getInstance().scheduleTypeThree(getActivity(), dayTimestamp, DateTimeUtils.endOfDay(getActivity(), dayTimestamp));
        }
    };

    @Bind(R.id.tvStart)
    TextView tvStart;
    @Bind(R.id.tvEnd)
    TextView tvEnd;
    @Bind(R.id.tvCurrentDate)
    TextView tvCurrentDate;
    @Bind(R.id.tvSleepDuration)
    TextView tvSleepDuration;
    @Bind(R.id.barchart)
    BarChart mChart;
    @Bind(R.id.tvNoMeasurement)
    TextView tvNoMeasurement;

    /**
     * Stores the day start under ARG_PARAM1 so that onCreate can read it back into dayTimestamp.
     */
    public static FragmentDailySleep newInstance(long dayStart) {
        FragmentDailySleep fragment = new FragmentDailySleep();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM1, dayStart);
        fragment.setArguments(args);
        return fragment;
    }

    static final String ARG_PARAM1 = "param1";

    /**
     * Depends on onCreateView having bound the views and on onCreate having set dayTimestamp,
     * because the query and date label both use it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Placeholder duration, which populateChart replaces only when the loaded rows add up to a
        // positive total.
        tvSleepDuration.setText("0" + getString(R.string.hour_abbr) + " 0" + getString(R.string.min_abbr));
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDoubleTapToZoomEnabled(false);
        handler = new Handler();

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setTextSize(10f);
        xAxis.setLabelsToSkip(3);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(getResources().getColor(R.color.white));
        xAxis.setTextSize(14);
        xAxis.setAxisLineWidth(1f);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        mChart.getLegend().setEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setGridBackgroundColor(getResources().getColor(R.color.white));
        mChart.setDescriptionColor(getResources().getColor(R.color.white));
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        leftAxis.setTextColor(getResources().getColor(R.color.white));
        leftAxis.setLabelCount(2,false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(getResources().getColor(R.color.t_white2));
        leftAxis.setGridLineWidth(1f);
        leftAxis.setTextSize(14);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        sleepDetails = new ArrayList<>();

        sleepDetails.clear();
        SleepDetailsDao dao = DatabaseProvider.getInstance().getHeartRateDao(getActivity());
        // Loads the rows between the day start and the end of the same day.
        sleepDetails = dao.getDetailsBetween(dayTimestamp, DateTimeUtils.endOfDay(getActivity(), dayTimestamp));

        populateChart(sleepDetails);
        tvCurrentDate.setText(DateTimeUtils.formatFullDate(getActivity(), dayTimestamp));

        // Marker shown on tap, with its arrow background and horizontal offset chosen by how close
        // the tapped bar is to either edge.
        markerView = new ChartMarkerView(getActivity(), R.layout.custom_marker_view_black) {
            int index;
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                index = e.getXIndex();

                // Point the marker's arrow inwards near the chart edges
                RelativeLayout rl = (RelativeLayout) markerView.findViewById(R.id.rlbase);

                // The edge zones are one ninth of the bars; with 90 bars, indices 0 to 9 get the
                // right arrow and indices 80 and above get the left arrow.
                if (index < entryCount/9) {
                    rl.setBackgroundResource(R.drawable.marker_view_black_right);
                }
                else if (index >= entryCount - entryCount/9) {
                    rl.setBackgroundResource(R.drawable.marker_view_black_left);
                }
                else {
                    rl.setBackgroundResource(R.drawable.marker_view_black);
                }

                TextView tvContent = (TextView) findViewById(R.id.tvContent);
                tvContent.setAllCaps(true);
                TextView tvDate = (TextView) findViewById(R.id.tvDate);

                // Gap bars hold -1, so they fall through to the active label, as does any state
                // other than 0, 1 or 2.
                int state = sleepStates.get(index);
                if(state == 1)
                    tvContent.setText(getString(R.string.restless));
                else if(state == 0)
                    tvContent.setText(getString(R.string.asleep));
                else if(state == 2)
                    tvContent.setText(getString(R.string.awake));
                else
                    tvContent.setText(getString(R.string.active_cap));

                // With states [0,0,1,1,1,2] and index 3, the run covers indices 2 to 5, so the
                // label shows chartStartTime plus 2 minutes through chartStartTime plus 5 minutes.
                tvDate.setText(DateTimeUtils.formatTime(getActivity(), chartStartTime + (findRunStart(index) * 60000)) + " - " + DateTimeUtils.formatTime(getActivity(), chartStartTime + (findRunEnd(index)*60000)));
            }

            @Override
            public int getXOffset() {
                // Centers the marker on the bar by default; in the edge zones it moves so its
                // arrow sits 33 px from the marker's left or right side, which keeps the marker
                // inside the chart.
                int xOffset = -(getWidth() / 2);

                if (index < entryCount/9) {
                    xOffset = -33;
                }
                else if (index >= entryCount - entryCount/9) {
                    xOffset = -getWidth() + 33;
                }

                return xOffset;
            }

            @Override
            public int getYOffset() {
                // Places the whole marker above the touched point.
                return -getHeight();
            }
        };

        mChart.setMarkerView(markerView);
        mChart.setTouchEnabled(true);
        mChart.setNoDataText(getString(R.string.no_measurement));

        // If the day is more than 15 days before today and nothing is stored locally,
        // request its data from the server
        if(DateTimeUtils.daysBetween(getActivity(), dayTimestamp, DateTimeUtils.getTodayStart(getActivity())) > 15) {
            // Posts the request only when no rows exist locally for that day, and delays it by one
            // second.
            if(sleepDetails.size() == 0) {
                handler.postDelayed(fetchDataTask, 1 * 1000);
            }
        }
    }

    // Finds the start index of the current run type (at startIndex).
    public int findRunStart(int startIndex) {
        // Sleep state at the given index
        int sampleRunType = sleepStates.get(startIndex);
        // Check left side [startIndex] to [0]
        while (startIndex >= 0 && sleepStates.get(startIndex) == sampleRunType) {
            // Walks left while the state matches; with [0,0,1,1,1,2] and index 3 it stops at index
            // 1 and returns 2, the first index of the run.
            startIndex--;
        }
        return startIndex+1; // [startIndex +1] is the first element of this range with same runtype, return it
    }

    // Finds the end index of the current run type (at startIndex).
    public int findRunEnd(int startIndex) {
        // Sleep state at the given index
        int sampleRunType = sleepStates.get(startIndex);
        // Check right side [startIndex] -> [size()-1]
        while (startIndex >= 0 && startIndex < sleepStates.size() && sleepStates.get(startIndex) == sampleRunType) {
            // Walks right while the state matches and stops at the list end; with [0,0,1,1,1,2]
            // and index 3 it returns 5, one past the run's last index.
            startIndex++;
        }
        return startIndex; // [startIndex] is the first element with different runtype
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops a fetch that is still pending, so no request is sent after the fragment stops.
        handler.removeCallbacks(fetchDataTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause, so a reload happens only while
        // the fragment is in the foreground.
        EventBusWrapper.getInstance().registerWithPriority(this, 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusWrapper.getInstance().unregister(this);
    }

    public void onEventMainThread(TimedTask task) {
        // The task start time is compared in seconds against the day start converted from
        // milliseconds; only a task for this exact day triggers a reload, which runs 500 ms later.
        if(task.getStartTime() == dayTimestamp /1000) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SleepDetailsDao dao = DatabaseProvider.getInstance().getHeartRateDao(getActivity());
                    sleepDetails = dao.getDetailsBetween(dayTimestamp, DateTimeUtils.endOfDay(getActivity(), dayTimestamp));
                    populateChart(sleepDetails);
                }
            }, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, dayTimestamp keeps its default of 0.
        if (getArguments() != null) {
            dayTimestamp = getArguments().getLong(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.f_daily_sleep, container, false);
        // Fills the @Bind fields from the inflated layout before onActivityCreated uses them.
        ButterKnife.bind(this, view);
        return view;
    }

    private void populateChart(List<SleepDetails> sleepDetails) {
        // Skips all work when the fragment is detached, because resources and formatting both need
        // the activity.
        if(getActivity() != null) {
            // With no rows, only the start and end labels are hidden, and the chart shows its
            // no-measurement text.
            if(sleepDetails.size() < 1) {
                tvStart.setVisibility(View.GONE);
                tvEnd.setVisibility(View.GONE);
                return;
            }
            tvStart.setVisibility(View.VISIBLE);
            tvEnd.setVisibility(View.VISIBLE);
            // Start from an empty chart so indices match a reload
            entryCount = 0;
            // Resets the counters so bar indices start at 0 again and sleepStates stays aligned
            // with the bars on a reload.
            sleepStates.clear();
            long totalSleepDuration = 0;

            // The chart spans from the first row's start to the last row's end.
            SleepDetails lastEntry = sleepDetails.get(sleepDetails.size()-1);
            SleepDetails firstEntry = sleepDetails.get(0);
            chartStartTime = firstEntry.startTime;
            tvStart.setText(DateTimeUtils.formatTime(getActivity(), firstEntry.startTime));
            tvEnd.setText(DateTimeUtils.formatTime(getActivity(), lastEntry.endTime));
            new SimpleDateFormat("hh:mm a", Locale.getDefault());

            int rest = getResources().getColor(R.color.rest);
            int restless = getResources().getColor(R.color.restless);
            int awake = getResources().getColor(R.color.awake);
            int emptyColor = getResources().getColor(R.color.transparent);

            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> yVals1 = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();
            long previousTime = firstEntry.startTime;

            for (int i = 0; i < sleepDetails.size(); i++) {
                SleepDetails details = sleepDetails.get(i);
                // Only the time inside rows is added to the total, so gaps between rows do not
                // count.
                totalSleepDuration += details.endTime - details.startTime;
                // Minutes between the end of the previous row and the start of this one, rounded
                // down; a 10:00 end followed by a 10:05 start adds 5 transparent bars.
                int emptyEntries = (int)((details.startTime - previousTime)/(1000*60)); // ms to min
                for(int k  = 0; k < emptyEntries; k++) {
                    // Every bar has height 1, so all bars are equally tall and only their colour
                    // shows the state.
                    yVals1.add(new BarEntry((float) 1, entryCount));
                    xVals.add("");
                    entryCount++;
                    colors.add(emptyColor);
                    sleepStates.add(-1);
                }
                // Each value in a row's data adds one bar with its matching state.
                List<Integer> data = details.getData();
                for (int j = 0; j < data.size(); j++) {
                    int sleepState = data.get(j);
                    BarEntry barEntry = new BarEntry((float) 1, entryCount);
                    if(sleepState == 1) {
                        colors.add(restless);
                    }
                    else if(sleepState == 0) {
                        colors.add(rest);
                    }
                    else if(sleepState == 2) {
                        colors.add(awake);
                    }
                    yVals1.add(barEntry);
                    sleepStates.add(sleepState);
                    entryCount++;
                    xVals.add("");
                }
                // The next row's gap is measured from this row's end.
                previousTime = details.endTime;
            }

            BarDataSet set1 = new BarDataSet(yVals1, "Data Set");
            set1.setColor(getResources().getColor(R.color.primary));
            set1.setHighLightAlpha(255);
            set1.setDrawValues(false);
            set1.setBarSpacePercent(0f);
            // When no colours were collected, the set keeps its single primary colour.
            if(colors.size() > 0) {
                set1.setColors(colors);
            }

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            set1.setDrawValues(false);
            BarData data = new BarData(xVals, dataSets);
            mChart.setDescription("");
            mChart.setScaleEnabled(false);
            // Setting new data replaces any earlier chart, and invalidate redraws it.
            mChart.setData(data);
            mChart.setHighlightEnabled(true);
            mChart.setDrawHighlightArrow(false);
            mChart.invalidate();
            // The duration text changes only for a positive total, so otherwise the earlier text
            // stays as it was.
            if(totalSleepDuration > 0) {
                tvSleepDuration.setText(DateTimeUtils.formatDurationMillis(getActivity(), totalSleepDuration));
            }
        }
    }
}
