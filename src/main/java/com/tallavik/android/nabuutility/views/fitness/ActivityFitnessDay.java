/*
 * Shows one day of fitness data for one metric, chosen by an intent extra (1 steps, 2 distance, 3
 * calories, 4 active minutes), as 96 fifteen-minute bars with a headline total and a goal star.
 * onCreate reads the day and metric, sets up the chart and goal, then has loadRecords slot the
 * database rows and loadTotals sum the day before renderChart draws them. A server fetch is
 * scheduled for the day, and a RetryTask event reloads and redraws. For today, live device details
 * held by PairingManager can raise the shown value through updateValue, which sets hasValue so
 * renderChart keeps that text.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.DistanceValueFormatter;
import com.github.mikephil.charting.formatter.IntValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.event.FitnessDataParser;
import com.tallavik.android.nabu.controller.holders.TripleString;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskScheduler;
import com.tallavik.android.nabu.controller.tape.server.tasks.RetryTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.custom_ui.ChartMarkerView;
import com.tallavik.android.nabuutility.views.splash.ActivitySplash;
import com.tallavik.synapsesdk.FitnessUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityFitnessDay extends BaseBLEActivity {
    /**
     * Intent extra keys: the start of the day to show, in milliseconds, and the metric code 1 to
     * 4.
     */
    public static String extraStartDay = "START_DAY";
    public static String extraFitness = "FITNESS";
    /**
     * Bounds of the shown day: dayEnd is derived from dayStart in onCreate, and both bound every
     * database query and the server request.
     */
    private long dayStart = 0;
    private long dayEnd = 0;
    @Bind(R.id.tvDate)
    TextView tvDate;
    @Bind(R.id.btnExpand)
    ImageButton btnExpand;
    @Bind(R.id.tvUnit)
    TextView tvUnit;
    @Bind(R.id.tvValue)
    TextView tvValue;
    @Bind(R.id.barchart)
    BarChart mChart;
    @Bind(R.id.imgStar)
    ImageView imgStar;
    /**
     * Either empty, when the day has no rows, or exactly 96 slots, one per 15 minutes; chart entry
     * index i maps to records.get(i).
     */
    List<Fitness> records;
    boolean showTimeLabels = false;
    /**
     * Set once updateValue has applied live device details; renderChart then leaves tvValue alone
     * so the live figure is not replaced by the stored total.
     */
    boolean hasValue = false;
    Goals goals;
    String unitLabel;
    int lightColor, moderateColor, intenseColor;
    ChartMarkerView markerView;

    /**
     * Parallel to records, one color per slot; it is cleared and refilled only when the day has
     * rows, so an empty day keeps the previous list.
     */
    List<Integer> barColors;

    /**
     * Metric code: 1 steps, 2 distance, 3 calories, 4 active minutes; any other value matches no
     * switch case, leaving unitLabel null and goal 0.
     */
    private int fitnessType = 1;
    /**
     * total is the day's summed value for the chosen metric from loadTotals; goal is the matching
     * target from the paired goals and is compared against total for the star.
     */
    float total;
    float goal;

    /**
     * Pairs with onResume, so the selected device is registered only while this screen is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterDevice(PairingManager.getInstance().getSelectedAddress(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerDevice(PairingManager.getInstance().getSelectedAddress(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        barColors = new ArrayList<>();

        intenseColor = getResources().getColor(R.color.intense);
        moderateColor = getResources().getColor(R.color.moderate);
        lightColor = getResources().getColor(R.color.light);

        // The layout must be inflated and bound before any annotated field such as tvDate or
        // mChart is used below.
        setContentView(R.layout.a_fitness_day);
        ButterKnife.bind(this);

        dayStart = getIntent().getLongExtra(extraStartDay, 0);
        // dayEnd is computed before loadRecords and requestFitnessData, which both work on the
        // range dayStart to dayEnd.
        dayEnd = DateTimeUtils.endOfDay(this, dayStart);

        tvDate.setText(DateTimeUtils.formatLongDate(this, dayStart));

        fitnessType = getIntent().getExtras().getInt(extraFitness, 1);

        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDoubleTapToZoomEnabled(false);

        mChart.setNoDataText(getString(R.string.no_measurement));

        mChart.setSelected(false);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getLegend().setEnabled(false);

        mChart.setDrawGridBackground(false);
        mChart.setGridBackgroundColor(getResources().getColor(R.color.white));
        mChart.setDescriptionColor(getResources().getColor(R.color.white));

        // goal must be set before loadRecords and renderChart run, because renderChart compares
        // total against it.
        goals = PairingManager.getInstance().getGoals(this);

        switch (fitnessType) {
            case 1:
                unitLabel = getString(R.string.steps);
                getSupportActionBar().setTitle(R.string.steps);
                goal = goals.steps;
                break;
            case 2:
                // The distance unit follows the user's height unit: Imperial shows miles, anything
                // else kilometers.
                if (PairingManager.getInstance().getUserData(this).GetHeightFitnessUnit() == FitnessUnit.Imperial)
                    unitLabel = getString(R.string.miles);
                else
                    unitLabel = getString(R.string.km);
                goal = goals.distance;
                getSupportActionBar().setTitle(R.string.distance);
                break;
            case 3:
                unitLabel = getString(R.string.calories);
                getSupportActionBar().setTitle(R.string.calories);
                goal = goals.calories;
                break;
            case 4:
                unitLabel = getString(R.string.min);
                getSupportActionBar().setTitle(R.string.active_minutes);
                goal = goals.activeMinutes;
                break;
        }

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setTextSize(10f);
        // With 96 slots, skipping 94 labels between drawn ones leaves labels only at the first and
        // the last slot.
        xAxis.setLabelsToSkip(94);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // This later size overrides the 10f set above.
        xAxis.setTextSize(14f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(getResources().getColor(R.color.black));

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.black));
        leftAxis.setTextSize(9f);
        // The true flag forces exactly six evenly spaced labels.
        leftAxis.setLabelCount(6, true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        // The bars hold raw distance, so distance axis values pass through DistanceValueFormatter
        // with the imperial flag; the other metrics are shown as whole numbers.
        if(fitnessType == 2){
            leftAxis.setValueFormatter(new DistanceValueFormatter(PairingManager.getInstance().getUserData(this).GetHeightFitnessUnit() == FitnessUnit.Imperial));
        }
        else {
            leftAxis.setValueFormatter(new IntValueFormatter());
        }

        leftAxis.setDrawAxisLine(false);
        leftAxis.setGridColor(getResources().getColor(R.color.divider));
        leftAxis.setEnabled(true);
        leftAxis.setRawInterval(true);
        leftAxis.setSpaceTop(0);

        // Order matters: loadRecords fills records, total and barColors, and may already apply
        // today's live value, before renderChart reads them.
        loadRecords();

        renderChart();
        requestFitnessData();


        // Popup shown over a tapped bar; it reads records by entry index, so it relies on
        // renderChart giving slot i the x index i.
        markerView = new ChartMarkerView(this, R.layout.custom_marker_view_black) {
            int entryIndex;

            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                entryIndex = e.getXIndex();

                RelativeLayout rl = (RelativeLayout) markerView.findViewById(R.id.rlbase);

                // Bars within 16 slots of either edge get a background pointing the other way,
                // paired with getXOffset so the popup stays inside the chart; for example index 3
                // takes the right-pointing background and index 85 of 96 the left one.
                if (entryIndex < 16)
                {
                    rl.setBackgroundResource(R.drawable.marker_view_black_right);
                } else if (entryIndex >= records.size() - 16) {
                    rl.setBackgroundResource(R.drawable.marker_view_black_left);
                } else {
                    rl.setBackgroundResource(R.drawable.marker_view_black);
                }

                int index = e.getXIndex();
                TextView tvContent = (TextView) findViewById(R.id.tvContent);

                float value = e.getVal();
                View tvIntense = markerView.findViewById(R.id.tvIntense);
                View tvModerate = markerView.findViewById(R.id.tvModerate);
                View tvLight = markerView.findViewById(R.id.tvLight);

                tvIntense.setVisibility(View.GONE);
                tvModerate.setVisibility(View.GONE);
                tvLight.setVisibility(View.GONE);

                // Uses the same bands as the bar colors in loadRecords; active minutes (4) match
                // no case, so all three labels stay hidden.
                switch (fitnessType) {
                    case 1:
                        if (value < 600)
                            tvLight.setVisibility(View.VISIBLE);
                        else if (value <= 1300)
                            tvModerate.setVisibility(View.VISIBLE);
                        else if (value > 0)
                            tvIntense.setVisibility(View.VISIBLE);

                        break;
                    case 2:
                        if (value < 400)
                            tvLight.setVisibility(View.VISIBLE);
                        else if (value <= 900)
                            tvModerate.setVisibility(View.VISIBLE);
                        else if (value > 0)
                            tvIntense.setVisibility(View.VISIBLE);

                        break;
                    case 3:
                        if (value < 60)
                            tvLight.setVisibility(View.VISIBLE);
                        else if (value <= 100)
                            tvModerate.setVisibility(View.VISIBLE);
                        else if (value > 0)
                            tvIntense.setVisibility(View.VISIBLE);

                        break;
                }

                // Raw distance is converted for display only: 0.000621371 is miles per meter,
                // otherwise dividing by 1000 gives kilometers; 2500 becomes about 1.55 miles or
                // 2.5 km.
                if(fitnessType == 2){
                    if (PairingManager.getInstance().getUserData(ActivityFitnessDay.this).GetHeightFitnessUnit() == FitnessUnit.Imperial)
                        value *= 0.000621371f;
                    else
                        value /= 1000f;
                }

                tvContent.setText(AppUtils.formatDecimal(value) + " " + unitLabel);

                // This local tvDate shadows the activity's field and shows the slot's time range,
                // from its record timestamp to 15 minutes later.
                TextView tvDate = (TextView) findViewById(R.id.tvDate);
                tvDate.setText(DateTimeUtils.formatTime(ActivityFitnessDay.this, records.get(index).recordTimeStamp) + " - " + DateTimeUtils.formatTime(ActivityFitnessDay.this, records.get(index).recordTimeStamp + (TimeUnit.MINUTES.toMillis(15))));
            }

            @Override
            public int getXOffset() {
                // Centers the popup on the bar by default; near the left edge it shifts only by
                // edgeOffset, and near the right edge by its full width less edgeOffset, matching
                // the backgrounds chosen above.
                int offset = -(getWidth() / 2);

                if (entryIndex < 16)
                    offset = -edgeOffset;
                else if (entryIndex >= records.size() - 16)
                    offset = -getWidth() + edgeOffset;

                return offset;
            }
        };
        mChart.setMarkerView(markerView);
    }

    /**
     * Up navigation ends the screen with RESULT_CANCELED; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Asks the server scheduler for the shown day's range; this screen redraws from the database
     * when a RetryTask event arrives.
     */
    private void requestFitnessData() {
        ServerTaskScheduler.getInstance().scheduleTypeOne(this, dayStart, dayEnd);
    }

    /**
     * Rebuilds records and totals from the database and redraws the chart.
     */
    public void onEventMainThread(RetryTask event) {
        loadRecords();
        renderChart();
    }

    /**
     * A non-empty third string brings up a message dialog whose button returns to the splash
     * screen with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen; an empty or null third value
     * is ignored.
     */
    public void onEventMainThread(final TripleString event) {
        if (!TextUtils.isEmpty(event.getThird())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessageWithListener(ActivityFitnessDay.this, R.string.try_auto_login_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent i = new Intent(ActivityFitnessDay.this, ActivitySplash.class);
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
     * Reads the day's rows (column 0 timestamp, then steps, distance, calories, active minutes)
     * and updates total through loadTotals. It then spreads the rows over 96 fixed slots and
     * derives a bar color for each slot.
     */
    private void loadRecords() {
        Cursor cur = DatabaseProvider.getInstance().getFitnessDao(this).rowsBetween(dayStart, dayEnd);

        List<Fitness> recordsFromDb = new ArrayList<>();
        records = new ArrayList<>();

        while (cur.moveToNext()) {
            Fitness d = new Fitness();
            d.recordTimeStamp = cur.getLong(0);
            d.steps = cur.getInt(1);
            d.distance = cur.getInt(2);
            d.calories = cur.getInt(3);
            d.activeMins = cur.getInt(4);
            recordsFromDb.add(d);
        }
        cur.close();


        loadTotals();

        // With no rows, records stays empty, which renderChart treats as no data.
        if (recordsFromDb.size() != 0) {
            long cursorTime = dayStart;
            int j = 0;

            // one slot per 15 minutes of the day; gaps are filled with empty records
            for (int i = 0; i < 24 * 4; i++) {
                try {
                    // Takes the next row for the slot at cursorTime when its timestamp is less
                    // than 15 minutes past the slot start; a row earlier than the slot also
                    // qualifies. For dayStart 00:00 and rows at 00:05 and 00:40, slot 0 takes
                    // 00:05, slot 1 (00:15) gets a placeholder and slot 2 (00:30) takes 00:40.
                    if (recordsFromDb.get(j).recordTimeStamp - cursorTime < TimeUnit.MINUTES.toMillis(15)) {
                        records.add(recordsFromDb.get(j));
                        j++;
                    } else {
                        Fitness d = new Fitness();
                        d.recordTimeStamp = cursorTime;
                        records.add(d);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Fitness d = new Fitness();

                    d.recordTimeStamp = cursorTime;
                    records.add(d);
                }
                // Ninety-six steps of 15 minutes cover 24 hours; rows still left when the loop
                // ends are not shown.
                cursorTime += TimeUnit.MINUTES.toMillis(15);
            }

            barColors.clear();

            // Color bands per slot: steps below 600 are light, up to 1300 moderate and above that
            // intense; distance splits at 400 and 900, calories at 60 and 100, and active minutes
            // are always intense. For example, 700 steps is moderate.
            for (Fitness fitness : records) {

                switch (fitnessType) {
                    case 1:
                        if (fitness.steps < 600)
                            barColors.add(getResources().getColor(R.color.light));
                        else if (fitness.steps <= 1300)
                            barColors.add(getResources().getColor(R.color.moderate));
                        else
                            barColors.add(getResources().getColor(R.color.intense));
                        break;
                    case 2:
                        if (fitness.distance < 400)
                            barColors.add(getResources().getColor(R.color.light));
                        else if (fitness.distance <= 900)
                            barColors.add(getResources().getColor(R.color.moderate));
                        else
                            barColors.add(getResources().getColor(R.color.intense));
                        break;
                    case 3:
                        if (fitness.calories < 60)
                            barColors.add(getResources().getColor(R.color.light));
                        else if (fitness.calories <= 100)
                            barColors.add(getResources().getColor(R.color.moderate));
                        else
                            barColors.add(getResources().getColor(R.color.intense));
                        break;
                    case 4:
                        barColors.add(getResources().getColor(R.color.intense));
                        break;
                }
            }
        }
    }

    /**
     * Sums columns 1 to 4 over every daily-total row in the range and keeps the sum that matches
     * the metric in total; an empty result gives 0.
     */
    private void loadTotals() {
        Cursor cur = DatabaseProvider.getInstance().getDeviceDao(this).queryDailyTotalsBetween(dayStart, dayEnd);
        int steps = 0;
        int distance = 0;
        int calories = 0;
        int minutes = 0;

        while (cur.moveToNext()) {
            steps += cur.getInt(1);
            distance += cur.getInt(2);
            calories += cur.getInt(3);
            minutes += cur.getInt(4);
        }
        cur.close();

        switch (fitnessType) {
            case 1:
                total = steps;
                break;
            case 2:
                total = distance;
                break;
            case 3:
                total = calories;
                break;
            case 4:
                total = minutes;
                break;
        }

        // Only when the shown day is today is the live detail held by PairingManager applied.
        if (dayStart == DateTimeUtils.getTodayStart(this)) {
            updateValue(PairingManager.getInstance().getFitnessDetails());
        }
    }

    /**
     * Opens the landscape view for the same day and metric.
     */
    @OnClick(R.id.btnExpand)
    public void onExpand() {
        Intent i = new Intent(this, ActivityFitnessDay_Land.class);
        i.putExtra(PrefKeys.extraStartTime, dayStart);
        i.putExtra(ActivityFitnessDay_Land.EXTRA_FITNESS_TYPE, fitnessType);
        startActivity(i);
    }

    /**
     * With no slots and no live value the screen just shows 0. Otherwise each slot becomes a bar
     * at x index i with a label and a color, and the headline and the star are updated.
     */
    private void renderChart() {
        if (records.size() <= 0 && !hasValue) {
            tvUnit.setText(unitLabel);
            tvValue.setText("0");
        } else {

            ArrayList<String> xVals = new ArrayList<>();

            ArrayList<BarEntry> yVals1 = new ArrayList<>();


            for (int i = 0; i < records.size(); i++) {

                // Despite its name, steps holds the chosen metric: active minutes are divided by
                // 60, and distance is plotted in its raw unit, with conversion left to the axis
                // formatter and the marker.
                float steps = records.get(i).steps;

                switch (fitnessType) {
                    case 1:
                        steps = records.get(i).steps;
                        break;
                    case 3:
                        steps = records.get(i).calories;
                        break;
                    case 4:
                        steps = records.get(i).activeMins / 60;
                        break;
                    case 2:
                        if (PairingManager.getInstance().getUserData(this).GetHeightFitnessUnit() == FitnessUnit.Imperial)
                            steps = records.get(i).distance;
                        else
                            steps = records.get(i).distance;
                        break;
                }

                yVals1.add(new BarEntry(steps, i));

                // Each label is the slot's end time, its timestamp plus 15 minutes; with
                // showTimeLabels set, only every eighth slot (two hours) and the last one get an
                // hour label.
                if (!showTimeLabels)
                    xVals.add(DateTimeUtils.formatAmPm(this, records.get(i).recordTimeStamp + TimeUnit.MINUTES.toMillis(15)));
                else if (i % 8 == 0 || i == 95)
                    xVals.add(DateTimeUtils.formatHour12(this, records.get(i).recordTimeStamp + (TimeUnit.MINUTES.toMillis(15))));
                else
                    xVals.add("");

                tvUnit.setText(unitLabel);


            }

            BarDataSet set1 = new BarDataSet(yVals1, "Data Set");
            set1.setColor(getResources().getColor(R.color.primary));
            set1.setHighLightAlpha(255);
            set1.setHighLightColor(getResources().getColor(R.color.primary));
            set1.setBarShadowColor(getResources().getColor(R.color.primary_dark));

            set1.setDrawValues(false);

            // The per-slot colors replace the single primary color when loadRecords produced any.
            if (barColors.size() > 0) {
                set1.setColors(barColors);
            }

            set1.setBarSpacePercent(40f);

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            set1.setDrawValues(false);

            BarData data = new BarData(xVals, dataSets);

            mChart.setData(data);
            mChart.setDescription("");
            mChart.setScaleEnabled(false);
            mChart.setHighlightEnabled(true);
            mChart.setDrawHighlightArrow(false);

            // Scrolls so the last bar is in view.
            mChart.moveViewToX(xVals.size() - 1);

            mChart.invalidate();

            // The star is only shown here, never hidden; updateValue can hide it.
            if (total >= goal)
                imgStar.setVisibility(View.VISIBLE);

            // The distance total is converted from meters the same way as in the marker: miles
            // when Imperial, otherwise kilometers.
            if (!hasValue) {
                if(fitnessType == 2){
                    if (PairingManager.getInstance().getUserData(this).GetHeightFitnessUnit() == FitnessUnit.Imperial)
                        tvValue.setText(AppUtils.formatDecimal(total * 0.000621371f));
                    else
                        tvValue.setText(AppUtils.formatDecimal(total / 1000f));
                }
                else {
                    tvValue.setText(AppUtils.formatDecimal(total));
                }
            }

            tvUnit.setText(unitLabel);
        }
    }

    public void onEventMainThread(FitnessDataParser event) {
        // Details are saved only when they came from the selected device, and only while it is
        // among the sync addresses. The display follows only today's view.
        if (PairingManager.getInstance().getConnectedAddresses().contains(PairingManager.getInstance().getSelectedDevice(this).address)
                && TextUtils.equals(event.getDeviceAddress(), PairingManager.getInstance().getSelectedDevice(this).address)) {
            // The details are stored before the today check, so they are kept even while another
            // day is shown.
            PairingManager.getInstance().setFitnessDetails(this, event.getFitnessDetails());
            if (!TextUtils.equals(event.getDeviceAddress(), PairingManager.getInstance().getSelectedDevice(this).address))
                return;
            NabuFitnessDetails details = event.getFitnessDetails();
            if (dayStart == DateTimeUtils.getTodayStart(this)) {
                updateValue(details);
            }
        }
    }

    /**
     * Applies live device details only when they are present and PairingManager's last update
     * falls on today; the shown figure only moves up and never drops below the stored total.
     */
    private void updateValue(NabuFitnessDetails fitnessDetails) {
        if (fitnessDetails != null && PairingManager.getInstance().getLastUpdateMillis() >= DateTimeUtils.getTodayStart(this)) {
            float value = 0;

            switch (fitnessType) {
                case 1:
                    value = fitnessDetails.steps;

                    // For example, a total of 4200 from the database and 4350 live steps shows
                    // 4350; a live 4100 keeps the earlier text.
                    if (value >= total) {
                        tvValue.setText(AppUtils.formatDecimal(value));
                    }

                    break;
                case 2:
                    // Both sides are converted to miles or kilometers before they are compared,
                    // but value keeps the raw distanceWalked for the goal check below.
                    float distance = fitnessDetails.distanceWalked;

                    float totalDistance = total;
                    if (PairingManager.getInstance().getUserData(this).GetHeightFitnessUnit() == FitnessUnit.Imperial) {
                        totalDistance = totalDistance * 0.000621371f; //convert to miles
                        distance = distance * 0.000621371f; //convert to miles
                    } else {
                        totalDistance = totalDistance / 1000f;
                        distance = distance / 1000f;
                    }

                    value = fitnessDetails.distanceWalked;

                    if (distance >= totalDistance) {
                        tvValue.setText(AppUtils.formatDecimal(distance));
                    }


                    break;
                case 3:
                    value = fitnessDetails.calories;

                    if (value >= total) {
                        tvValue.setText(AppUtils.formatDecimal(value));
                    }
                    break;
                case 4:
                    value = fitnessDetails.activeMinutes;

                    if (value >= total) {
                        tvValue.setText(AppUtils.formatDecimal(value));
                    }
                    break;
            }

            // Unlike renderChart, this also hides the star when the live value is below the goal.
            if (value >= goal) {
                imgStar.setVisibility(View.VISIBLE);
            } else {
                imgStar.setVisibility(View.GONE);
            }

            tvUnit.setText(unitLabel);

            // Set even when no text changed, so renderChart will not overwrite tvValue afterwards.
            hasValue = true;



        }
    }
}
