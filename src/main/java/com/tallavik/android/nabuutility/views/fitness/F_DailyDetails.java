/*
 * Shows one day's fitness data for a selected metric as a bar chart of 96 quarter-hour bars, with
 * a total and a goal star; the type switches read steps for 1, distance for 2, calories for 3 and
 * active minutes for 4. newInstance packs the day start and type into arguments, and onCreate
 * reads them back and derives the day end. onActivityCreated sets up the chart, then
 * loadDailyRecords fills the shared fitnessList, barColors and totalValue from the database, and
 * updateChart turns them into bar data and the goal threshold. A custom marker view then reads
 * fitnessList and unitLabel when a bar is tapped, and updateTotals overlays live device values
 * when the day is today. For a day more than 15 days back with no records, a server sync is posted
 * after one second and cancelled in onStop.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.DistanceValueFormatter;
import com.github.mikephil.charting.formatter.IntValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskScheduler;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.custom_ui.ChartMarkerView;
import com.tallavik.synapsesdk.FitnessUnit;

import java.util.ArrayList;
import java.util.List;

public class F_DailyDetails extends Fragment {
    /**
     * Millisecond bounds of the shown day; dayStart comes from the arguments and dayEnd is derived
     * from it in onCreate.
     */
    private long dayStart;
    private long dayEnd;
    /**
     * Selects the metric in every switch below; stays 1 when the fragment has no arguments, and
     * values outside 1 to 4 match no case.
     */
    private int fitnessType = 1;
    Goals goals;
    /**
     * Either empty (no rows for the day) or exactly 96 entries, one per quarter hour; bar x
     * indices and marker lookups index into it.
     */
    List<Fitness> fitnessList;

    @Bind(R.id.barchart)
    BarChart mChart;
    @Bind(R.id.tvTotal)
    TextView tvTotal;
    @Bind(R.id.tvDate)
    TextView tvDate;
    @Bind(R.id.btnExpand)
    ImageButton btnExpand;
    @Bind(R.id.imgStar)
    ImageView imgStar;

    Handler handler;
    /**
     * Set from the goals only in updateChart, so it stays 0 when the day has no records.
     */
    float goalThreshold;
    /**
     * One color per fitnessList entry in the same order, applied to the bars by updateChart.
     */
    List<Integer> barColors;
    /**
     * Day total in raw stored units, including raw distance; conversion to km or miles happens
     * only when it is displayed.
     */
    float totalValue = 0f;
    /**
     * Unit text appended to marker values; set after the first updateChart and read only by the
     * marker.
     */
    String unitLabel = "";
    ChartMarkerView markerView;
    public static String fitnessTypeKey = "FITNESS";
    /**
     * Stores the day start under "param1" and the type under fitnessTypeKey, the two keys onCreate
     * reads.
     */
    public static F_DailyDetails newInstance(long dayStart,int fitnessType) {
        F_DailyDetails fragment = new F_DailyDetails();
        Bundle args = new Bundle();
        args.putLong("param1", dayStart);
        args.putInt(fitnessTypeKey, fitnessType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments dayStart and dayEnd stay 0 and the type stays 1.
        if (getArguments() != null) {
            dayStart = getArguments().getLong("param1");
            dayEnd = DateTimeUtils.endOfDay(getActivity(), dayStart);
            fitnessType = getArguments().getInt(fitnessTypeKey);
        }
    }

    /**
     * For today, shows the live device reading if the device reported since midnight; for any
     * other day, reloads from the database instead.
     */
    public void updateTotals(){
        if(dayStart == DateTimeUtils.getTodayStart(getActivity())) {
            // A last update from before today means the live details still hold an older day, so
            // nothing is changed.
            if (PairingManager.getInstance().getLastUpdateMillis() >= DateTimeUtils.getTodayStart(getActivity())) {
                NabuFitnessDetails fitnessDetails = PairingManager.getInstance().getFitnessDetails();
                float tempValue = 0f;
                switch (fitnessType)
                {
                    case 1:
                    {
                        tempValue = fitnessDetails.steps;
                        break;
                    }
                    case 2:
                    {
                        tempValue = fitnessDetails.distanceWalked;
                        if(PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                            // Imperial users see miles via the metres-to-miles factor, others km;
                            // for example 5000 becomes about 3.107 miles or 5 km.
                            tempValue = tempValue * 0.000621371f;
                        }else{
                            tempValue = tempValue / 1000;
                        }
                        break;
                    }
                    case 3:
                    {
                        tempValue = fitnessDetails.calories;
                        break;
                    }
                    case 4:
                    {
                        tempValue = fitnessDetails.activeMinutes;
                        break;
                    }
                }
                // Comparisons use the unconverted distance because totalValue and goalThreshold
                // are both in raw units.
                float rawValue = (fitnessType == 2) ? fitnessDetails.distanceWalked : tempValue;
                // The live value only replaces the text when it is not below the database total,
                // so an older device reading never lowers the shown total.
                if(rawValue >= totalValue) {
                    tvTotal.setText(getString(R.string.total) + AppUtils.formatDecimal(tempValue));
                }
                // Unlike updateChart, this also hides the star when the live value is below the
                // goal.
                if (rawValue >= goalThreshold){
                    imgStar.setVisibility(View.VISIBLE);
                }else{
                    imgStar.setVisibility(View.GONE);
                }
            }
        }else{
            reloadData();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_daily_details, container, false);
        // Assigns the @Bind fields through the generated binder; onActivityCreated relies on them
        // being set.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must exist before loadDailyRecords, which clears and fills it.
        barColors = new ArrayList<>();
        // Placeholder total until updateChart or updateTotals writes the real one.
        tvTotal.setText(getString(R.string.total) + AppUtils.formatWholeNumber(0));
        tvTotal.setVisibility(View.VISIBLE);
        mChart.setDescription("");
        mChart.setScaleEnabled(false);
        mChart.setHighlightEnabled(true);
        mChart.setDrawHighlightArrow(false);
        handler = new Handler();
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setNoDataText(getString(R.string.no_measurement));
        mChart.setSelected(false);
        mChart.getAxisLeft().setDrawGridLines(false);
        Legend legend = mChart.getLegend();
        legend.setEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setGridBackgroundColor(getResources().getColor(R.color.white));
        mChart.setDescriptionColor(getResources().getColor(R.color.white));
        tvDate.setText(DateTimeUtils.formatLongDate(getActivity(), dayStart));
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setTextSize(10);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(14f);
        xAxis.setTextColor(getResources().getColor(R.color.black));
        mChart.getAxisRight().setEnabled(false);
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.black));
        leftAxis.setTextSize(9f);
        leftAxis.setLabelCount(2, false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setValueFormatter(new LargeValueFormatter());
        if(fitnessType == 2) {
            // The formatter is told whether to use imperial units, matching the km/mile choice
            // made for the totals.
            leftAxis.setValueFormatter(new DistanceValueFormatter(PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial));
        }else{
            leftAxis.setValueFormatter(new IntValueFormatter());
        }
        leftAxis.setGridColor(getResources().getColor(R.color.text_dark_gray));
        // Loading must precede updateChart, which reads fitnessList, barColors and totalValue.
        loadDailyRecords();
        updateChart();
        // Runs after updateChart; only the marker reads unitLabel.
        switch (fitnessType)
        {
            case 1:
            {
                unitLabel = getString(R.string.steps);
                break;
            }
            case 2:
            {
                if(PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial)
                {
                    unitLabel = getString(R.string.miles);
                }else {
                    unitLabel = getString(R.string.km);
                }
                break;
            }
            case 3:
            {
                unitLabel = getString(R.string.calories);
                break;
            }
            case 4:
            {
                unitLabel = getString(R.string.min);
                break;
            }
        }
        // Marker shown above a tapped bar with its value, its activity level and its quarter-hour
        // time range.
        markerView = new ChartMarkerView(getActivity(), R.layout.custom_marker_view_black) {

            int entryIndex;

            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                entryIndex = e.getXIndex();
                RelativeLayout rlbase = (RelativeLayout) markerView.findViewById(R.id.rlbase);
                // With 96 bars, indices 0 to 8 use a right-pointing background and 87 to 95 a
                // left-pointing one, mirrored by getXOffset so the popup stays inside the chart
                // near the edges.
                if(entryIndex < 9){
                    rlbase.setBackgroundResource(R.drawable.marker_view_black_right);
                }else if(entryIndex >= fitnessList.size()-9){
                    rlbase.setBackgroundResource(R.drawable.marker_view_black_left);
                }else {
                    rlbase.setBackgroundResource(R.drawable.marker_view_black);
                }
                float value = e.getVal();
                View tvIntense = markerView.findViewById(R.id.tvIntense);
                View tvModerate = markerView.findViewById(R.id.tvModerate);
                View tvLight = markerView.findViewById(R.id.tvLight);
                // All three level labels start hidden so only the one matching the current bar
                // shows; type 4 shows none.
                tvIntense.setVisibility(View.GONE);
                tvModerate.setVisibility(View.GONE);
                tvLight.setVisibility(View.GONE);
                switch (fitnessType)
                {
                    // Same light/moderate/intense thresholds as the bar colors in
                    // loadDailyRecords, so the label matches the bar's color.
                    case 1:
                    {
                        if (value < 600) {
                            tvLight.setVisibility(View.VISIBLE);
                        } else if (value <= 1300) {
                            tvModerate.setVisibility(View.VISIBLE);
                        } else if (value > 0){
                            tvIntense.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 2:
                    {
                        if (value < 400) {
                            tvLight.setVisibility(View.VISIBLE);
                        } else if (value <= 900) {
                            tvModerate.setVisibility(View.VISIBLE);
                        } else if (value > 0){
                            tvIntense.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 3:
                    {
                        if (value < 60) {
                            tvLight.setVisibility(View.VISIBLE);
                        } else if (value <= 100) {
                            tvModerate.setVisibility(View.VISIBLE);
                        } else if (value > 0){
                            tvIntense.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                // Distance is converted after the level check because the thresholds are in raw
                // units.
                if(fitnessType == 2){
                    if(PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                        value = value * 0.000621371f;
                    }else{
                        value = value / 1000;
                    }
                }
                int index = e.getXIndex();
                TextView tvCal = (TextView)findViewById(R.id.tvContent);
                tvCal.setText(AppUtils.formatDecimal(value) + " " + unitLabel);
                TextView tvDate = (TextView)findViewById(R.id.tvDate);
                // Shows the slot as start time to start plus 15 minutes (900000 ms); index is the
                // bar's x index into fitnessList.
                tvDate.setText(DateTimeUtils.formatTime(getActivity(), fitnessList.get(index).recordTimeStamp) + " - " + DateTimeUtils.formatTime(getActivity(), fitnessList.get(index).recordTimeStamp + 15 * 60 * 1000));
            }

            @Override
            public int getXOffset() {
                // this will center the market-view horizontally
                int value = -(getWidth() / 2);
                if(entryIndex < 9){
                    // Left-edge bars anchor the marker offset pixels to the bar's left instead of
                    // centering; right-edge bars mirror this.
                    value = -offset;
                }else if(entryIndex >= fitnessList.size()-9){
                    value = -getWidth() + offset;
                }
                return  value;
            }

            @Override
            public int getYOffset() {
                // this will cause the market-view to be above the selected value
                return -getHeight();
            }
        };
        mChart.setMarkerView(markerView);
        // Runs after updateChart so goalThreshold is already set for the star check.
        updateTotals();
        // Requests a server sync only for days more than 15 days before today that have no local
        // records.
        if(DateTimeUtils.daysBetween(getActivity(),dayStart,DateTimeUtils.getTodayStart(getActivity())) > 15 && fitnessList.size() == 0) {
            handler.postDelayed(syncTask, 1000);
        }
    }

    /**
     * Reads the day's rows, computes totalValue, and expands the rows into 96 quarter-hour slots
     * plus a matching color list.
     */
    private void loadDailyRecords() {
        // Columns 0 to 4 are timestamp, steps, distance, calories and active minutes; the slot
        // filling below consumes rows in cursor order, so it depends on ascending timestamps.
        Cursor cursor = DatabaseProvider.getInstance().getFitnessDao(getActivity()).rowsBetween(dayStart, dayEnd);
        List<Fitness> list = new ArrayList<>();
        fitnessList = new ArrayList<>();
        while (cursor.moveToNext()){
            Fitness fitness = new Fitness();
            fitness.recordTimeStamp = cursor.getLong(0);
            fitness.steps = cursor.getInt(1);
            fitness.distance = cursor.getInt(2);
            fitness.calories = cursor.getInt(3);
            fitness.activeMins = cursor.getInt(4);
            list.add(fitness);
        }
        cursor.close();
        // Totals come from a separate daily-totals query and are computed even when there are no
        // rows.
        computeTotals();
        // With no rows fitnessList stays empty and barColors keeps its previous contents.
        if(list.size() != 0) {
            long temp = dayStart;
            int cursorIndex = 0;
            // fill 96 quarter-hour slots, inserting empty records where no data exists
            for (int i = 0; i < 96; i++) {
                try {
                    // A row fills the current slot when it starts less than 15 minutes after the
                    // slot start, otherwise the slot gets an empty record; e.g. a row at 00:20
                    // leaves slot 00:00 empty and fills slot 00:15. Each slot takes at most one
                    // row, and rows past the 96th slot are dropped.
                    if ((list.get(cursorIndex).recordTimeStamp - temp) < (15 * 60 * 1000)) {
                        fitnessList.add(list.get(cursorIndex));
                        cursorIndex++;
                    } else {
                        Fitness dFitness = new Fitness();
                        dFitness.recordTimeStamp = temp;
                        fitnessList.add(dFitness);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Fitness dFitness = new Fitness();
                    dFitness.recordTimeStamp = temp;
                    fitnessList.add(dFitness);
                }
                temp += 15 * 60 * 1000;
            }
            // Cleared so a reload replaces the colors instead of appending to them.
            barColors.clear();
            for (Fitness fitness : fitnessList){
                float value = 0f;
                switch (fitnessType)
                {
                    case 1:
                    {
                        value = fitness.steps;
                        if (value < 600) {
                            barColors.add(getResources().getColor(R.color.light));
                        } else if (value <= 1300) {
                            barColors.add(getResources().getColor(R.color.moderate));
                        } else {
                            barColors.add(getResources().getColor(R.color.intense));
                        }
                        break;
                    }
                    case 2:
                    {
                        value = fitness.distance;
                        if (value < 400) {
                            barColors.add(getResources().getColor(R.color.light));
                        } else if (value <= 900) {
                            barColors.add(getResources().getColor(R.color.moderate));
                        } else {
                            barColors.add(getResources().getColor(R.color.intense));
                        }
                        break;
                    }
                    case 3:
                    {
                        value = fitness.calories;
                        if (value < 60) {
                            barColors.add(getResources().getColor(R.color.light));
                        } else if (value <= 100) {
                            barColors.add(getResources().getColor(R.color.moderate));
                        } else {
                            barColors.add(getResources().getColor(R.color.intense));
                        }
                        break;
                    }
                    case 4:
                    {
                        // Active minutes always use the intense color.
                        value = fitness.activeMins;
                        barColors.add(getResources().getColor(R.color.intense));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sums columns 1 to 4 of the device's daily totals over the day range and keeps the sum for
     * the current type in totalValue, in raw units.
     */
    private void computeTotals(){
        Cursor cursor = DatabaseProvider.getInstance().getDeviceDao(getActivity()).queryDailyTotalsBetween(dayStart, dayEnd);
        int steps =0;
        int distance =0;
        int calories =0;
        int activeMinutes=0;
        while (cursor.moveToNext()) {
            steps += cursor.getInt(1);
            distance += cursor.getInt(2);
            calories += cursor.getInt(3);
            activeMinutes += cursor.getInt(4);
        }
        cursor.close();
        switch (fitnessType) {
            case 1: {
                totalValue = steps;
                break;
            }
            case 2: {
                totalValue = distance;
                break;
            }
            case 3: {
                totalValue = calories;
                break;
            }
            case 4: {
                totalValue = activeMinutes;
                break;
            }
        }
    }
    private void syncFitness(){
        ServerTaskScheduler.getInstance().scheduleSync(getActivity(), dayStart, dayEnd);
    }
    /**
     * Posted with a one-second delay from onActivityCreated and removed in onStop, so a stopped
     * fragment does not start the sync.
     */
    Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            syncFitness();
        }
    };
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(syncTask);
    }

    /**
     * Used by updateTotals for days other than today; rebuilds the slots and the chart from the
     * database.
     */
    private void reloadData() {
        loadDailyRecords();
        updateChart();
    }

    /**
     * Does nothing when fitnessList is empty, leaving the no-data text, the zero-total placeholder
     * and goalThreshold unchanged.
     */
    private void updateChart(){
        if(fitnessList.size() > 0) {
            ArrayList<String> xVals = new ArrayList<String>();
            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
            for (int i = 0; i < fitnessList.size(); i++) {
                float tempValue = fitnessList.get(i).steps;
                switch (fitnessType) {
                    case 1: {
                        tempValue = fitnessList.get(i).steps;
                        break;
                    }
                    case 2: {
                        // Distance bars stay in raw units for either unit system; the axis
                        // formatter chosen in onActivityCreated handles the display.
                        tempValue = fitnessList.get(i).distance;
                        if (PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                            tempValue = (float) (fitnessList.get(i).distance);
                        }
                        break;
                    }
                    case 3: {
                        tempValue = fitnessList.get(i).calories;
                        break;
                    }
                    case 4: {
                        // Integer division by 60, so 45 gives 0 and 90 gives 1.
                        tempValue = (fitnessList.get(i).activeMins / 60);
                        break;
                    }
                }
                BarEntry entry = new BarEntry(tempValue, i);
                yVals.add(entry);
                // Labels every eighth slot (every two hours) and the last slot with the time 15
                // minutes after the slot start; e.g. slot 8 starting at 2:00 is labelled 2:15.
                if (i % 8 == 0 || i == 95) {
                    xVals.add(DateTimeUtils.formatHour12(getActivity(), fitnessList.get(i).recordTimeStamp + 15 * 60 * 1000));
                }else{
                    xVals.add("");
                }
            }
            if(fitnessType == 2) {
                if (PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                    // totalValue is kept raw and converted only for this text, as in updateTotals.
                    tvTotal.setText(getString(R.string.total) + AppUtils.formatDecimal((float) (totalValue * 0.000621371f)));
                } else {
                    tvTotal.setText(getString(R.string.total) + AppUtils.formatDecimal((float) (totalValue / 1000)));
                }
                tvTotal.setVisibility(View.VISIBLE);
            }else{
                tvTotal.setVisibility(View.VISIBLE);
                tvTotal.setText(getString(R.string.total) + AppUtils.formatDecimal(totalValue));
            }
            BarDataSet set1 = new BarDataSet(yVals, "Data Set");
            set1.setColor(getResources().getColor(R.color.primary));
            set1.setHighLightAlpha(255);
            set1.setHighLightColor(getResources().getColor(R.color.primary));
            set1.setBarShadowColor(getResources().getColor(R.color.primary_dark));
            set1.setDrawValues(false);
            // The per-bar colors replace the single primary color whenever loadDailyRecords
            // produced any.
            if (barColors.size() > 0) {
                set1.setColors(barColors);
            }
            set1.setBarSpacePercent(40f);
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(set1);
            set1.setDrawValues(false);
            BarData data = new BarData(xVals, dataSets);
            mChart.setData(data);
            mChart.invalidate();
            // Goals are fetched on every update, so a changed goal takes effect on the next
            // reload.
            goals = PairingManager.getInstance().getGoals(getActivity());
            switch (fitnessType) {
                case 1: {
                    goalThreshold = goals.steps;
                    break;
                }
                case 2: {
                    goalThreshold = goals.distance;
                    break;
                }
                case 3: {
                    goalThreshold = goals.calories;
                    break;
                }
                case 4: {
                    goalThreshold = goals.activeMinutes;
                    break;
                }
            }
            // Only shows the star; hiding it is left to updateTotals.
            if(totalValue >= goalThreshold){
                imgStar.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Bound to the expand button and finishes the whole host activity.
     */
    @OnClick(R.id.btnExpand)
    public void close(){
        getActivity().finish();
    }
}
