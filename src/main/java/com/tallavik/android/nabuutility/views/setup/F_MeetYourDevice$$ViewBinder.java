/*
 * Connects F_MeetYourDevice to its layout. bind finds the title, the device name text, and the
 * cable and device images by id, casts each to its field's type and stores it. It also hooks the
 * btnNext button to setup through a debouncing click listener. unbind nulls the four view fields
 * but leaves the click listener on the button.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_MeetYourDevice$$ViewBinder<T extends F_MeetYourDevice> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
    // castView checks the found view against the field's declared type, so a layout with a
    // different widget under this id fails here.
    target.tvTitle = finder.castView(view, R.id.tvTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tvDeviceName, "field 'tvDeviceName'");
    target.tvDeviceName = finder.castView(view, R.id.tvDeviceName, "field 'tvDeviceName'");
    view = finder.findRequiredView(source, R.id.imgCable, "field 'imgCable'");
    target.imgCable = finder.castView(view, R.id.imgCable, "field 'imgCable'");
    view = finder.findRequiredView(source, R.id.imgDevice, "field 'imgDevice'");
    target.imgDevice = finder.castView(view, R.id.imgDevice, "field 'imgDevice'");
    view = finder.findRequiredView(source, R.id.btnNext, "method 'setup'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.setup();
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvTitle = null;
    target.tvDeviceName = null;
    target.imgCable = null;
    target.imgDevice = null;
  }
}
