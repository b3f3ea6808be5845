/*
 * Shows the marketplace layout with an up arrow in the action bar. Tapping that arrow finishes the
 * activity, and every other menu item gets the default handling.
 */
package com.tallavik.android.nabuutility.views.marketplace;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class ActivityMarketPlace extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // The action bar is set up before setContentView. getSupportActionBar returns null when
        // the theme provides no action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.a_marketplace);
        ButterKnife.bind(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
