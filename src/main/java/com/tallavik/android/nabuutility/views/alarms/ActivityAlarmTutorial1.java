/*
 * Shows the first alarm tutorial screen. onCreate enables the action-bar up button, inflates the
 * layout and binds imgView, swapping the image when the selected paired device's model string
 * equals "04". The Next button moves on to ActivityAlarmTutorial2, and the up button closes the
 * screen.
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

public class ActivityAlarmTutorial1 extends AppCompatActivity
{

    @Bind(R.id.imgView)
    ImageView imgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.a_alarm_tutorial1);
        ButterKnife.bind(this);

        // getSelectedDevice must return a device here, since its model is read without a null
        // check.
        if (PairingManager.getInstance().getSelectedDevice(this).model.equals("04"))
            imgView.setImageResource(R.drawable.silent_alarm_new_watch);
    }

    @OnClick(R.id.btnNext)
    public void onNextClick()
    {
        Intent intent = new Intent(this, ActivityAlarmTutorial2.class);
        startActivity(intent);
        // Finishing here keeps the tutorial's first page off the back stack, so Back from the
        // second page does not return to it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button just finishes the screen instead of navigating to a parent.
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }
}
