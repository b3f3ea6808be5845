/*
 * Second alarm tutorial screen. It shows the tutorial image, swapping in a different picture for
 * one device model, and leads forward to the alarm details screen or back to the first tutorial.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;

public class ActivityAlarmTutorial2 extends AppCompatActivity {

    @Bind(R.id.imgView)
    ImageView imgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.a_alarm_tutorial2);
        // Must follow setContentView, because the lookups search the inflated layout; imgView
        // stays null until this call.
        ButterKnife.bind(this);
        // Model "04" gets the watch variant of the tutorial image
        if(PairingManager.getInstance().getSelectedDevice(this).model.equals("04"))
        {
            imgView.setImageResource(R.drawable.silent_alarm_new2_watch);
        }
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


            // Up navigation explicitly starts the first tutorial screen and then closes this one.
            case android.R.id.home:
                Intent intent = new Intent(this, ActivityAlarmTutorial1.class);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this, ActivityAlarmTutorial1.class);
        startActivity(intent);
        // super finishes this activity after the first tutorial has been started, so back lands on
        // that screen.
        super.onBackPressed();
    }

}
