/*
 * Shows the stopwatch guide layout and closes the screen when the done button is pressed;
 * ButterKnife.bind wires the button to onDoneClick.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

public class ActivityStopWatchGuide extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_stopwatch_guide);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnDone)
    public void onDoneClick() {
        finish();
    }
}
