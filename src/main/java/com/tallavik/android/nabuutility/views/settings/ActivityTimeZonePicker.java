/*
 * Lets the user step a GMT offset between -12 and +14 hours and choose 00, 15, 30 or 45 minutes,
 * shown as text such as "GMT +05:30". onCreate seeds the offset from the "GMT" extra, and each
 * button handler changes hours or minutes and then calls updateView, which refreshes both the
 * label and the activity result.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

public class ActivityTimeZonePicker extends AppCompatActivity {

    /**
     * offsetHours carries the sign and offsetMinutes does not, so -05:30 is held as hours -5 and
     * minutes 30.
     */
    int offsetHours = 0;
    int offsetMinutes = 0;
    @Bind(R.id.btn00) Button btn00;
    @Bind(R.id.btn15) Button btn15;
    @Bind(R.id.btn30) Button btn30;
    @Bind(R.id.btn45) Button btn45;
    @Bind(R.id.tvTimeZone) TextView tvTimeZone;
    String gmtText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_time_zone_picker);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        if (getIntent() != null) {
            String GMT = getIntent().getStringExtra("GMT");
            if (!TextUtils.isEmpty(GMT)) {
                // Expects "GMT ±HH:MM": "GMT +08:00" splits to "+08:00", then to "+08" and "00",
                // and with the plus stripped hours become 8 and minutes 0; a value lacking the
                // space or the colon throws here.
                String[] gmtValues = GMT.split(" ");
                String[] gmtValue = gmtValues[1].split(":");
                offsetHours = Integer.parseInt(gmtValue[0].replaceAll("\\+", ""));
                offsetMinutes = Integer.parseInt(gmtValue[1]);
            }
            setTitle(getIntent().getStringExtra("TITLE"));
        }
        updateView();
    }

    private void updateView() {
        // The range ends -12 and +14 allow whole hours only, so the non-zero minute buttons are
        // disabled there.
        if (offsetHours == 14 || offsetHours == -12) {
            btn15.setEnabled(false);
            btn30.setEnabled(false);
            btn45.setEnabled(false);
        } else {
            btn15.setEnabled(true);
            btn30.setEnabled(true);
            btn45.setEnabled(true);
        }
        // %+03d prints a sign and two digits: 8 gives "+08", -5 gives "-05", 0 gives "+00".
        gmtText = String.format("GMT %+03d:%02d", offsetHours, offsetMinutes);
        tvTimeZone.setText(gmtText);
        Intent intent = new Intent();
        intent.putExtra("GMT", gmtText);
        // Because the result is reset on each update, leaving by back or home returns RESULT_OK
        // with the current text.
        setResult(RESULT_OK, intent);
    }

    @OnClick(R.id.btnPlus)
    public void onPlusClick() {
        offsetHours++;
        // +14 wraps to -12; stepping from 13 onto +14 zeroes the minutes.
        if (offsetHours > 14) {
            offsetHours = -12;
        }
        if (offsetHours >= 14) {
            offsetMinutes = 0;
        }
        updateView();
    }

    @OnClick(R.id.btnMinus)
    public void onMinusClick() {
        offsetHours--;
        // Mirrors plus: -12 wraps to +14, and arriving at -12 zeroes the minutes.
        if (offsetHours < -12) {
            offsetHours = 14;
        }
        if (offsetHours <= -12) {
            offsetMinutes = 0;
        }
        updateView();
    }

    @OnClick(R.id.btn00)
    public void on00Click() {
        offsetMinutes = 0;
        updateView();
    }

    @OnClick(R.id.btn15)
    public void on15Click() {
        offsetMinutes = 15;
        updateView();
    }

    @OnClick(R.id.btn30)
    public void on30Click() {
        offsetMinutes = 30;
        updateView();
    }

    @OnClick(R.id.btn45)
    public void on45Click() {
        offsetMinutes = 45;
        updateView();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }
}
