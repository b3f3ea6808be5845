/*
 * Alternate alarm tutorial screen with only a forward button. Tapping the button opens the alarm
 * details and closes this screen; the action-bar home arrow just closes it.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

public class ActivityAlarmTutorialX1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.a_alarm_tutorial_x_1);
        // Needed to attach the @OnClick handler; without it the button does nothing.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnAddNewAlarm)
    public void onAddNewAlarms() {
        Intent intent = new Intent(this, ActivityAlarmDetails.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to whichever activity started this one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
