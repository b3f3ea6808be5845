/*
 * Connects the FragmentDevice layout to the fragment's fields and handlers. bind finds the list
 * and the add button in the source view and stores them in the target's fields. It then sends list
 * taps to onDeviceClicked, long presses to unPairDevice and button clicks to addDevice. unbind
 * nulls both fields.
 */
package com.tallavik.android.nabuutility.views.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class FragmentDevice$$ViewBinder<T extends FragmentDevice> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description names the field and both handlers, so a layout without this id reports every
    // binding that depends on it.
    view = finder.findRequiredView(source, R.id.lvList, "field 'lvList', method 'onDeviceClicked', and method 'unPairDevice'");
    target.lvList = (ListView) finder.castView(view, R.id.lvList, "field 'lvList'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // Only the row position reaches the fragment; the row view and the id are dropped.
          target.onDeviceClicked(p2);
        }
      });
    ((AdapterView<?>) view).setOnItemLongClickListener(
      new AdapterView.OnItemLongClickListener() {
        @Override public boolean onItemLongClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // The handler's result is returned as is, so true marks the long press as consumed and
          // no item click follows it.
          return target.unPairDevice(p2);
        }
      });
    view = finder.findRequiredView(source, R.id.btnAddDevice, "field 'btnAddDevice' and method 'addDevice'");
    target.btnAddDevice = (Button) finder.castView(view, R.id.btnAddDevice, "field 'btnAddDevice'");
    // The debouncing listener drops a rapid repeat tap, so addDevice is not started twice by a
    // double tap.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.addDevice();
        }
      });
  }

  @Override public void unbind(T target) {
    target.lvList = null;
    target.btnAddDevice = null;
  }
}
