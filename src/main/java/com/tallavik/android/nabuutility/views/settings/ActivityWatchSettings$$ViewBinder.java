/*
 * Binds the watch settings layout to the activity. Each required view is looked up by id and
 * stored in its field, and clicks on the manual-set row, the error row and the world-time row are
 * routed to their handlers. Both switches report check changes to the activity, and unbind
 * releases the stored views.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityWatchSettings$$ViewBinder<T extends ActivityWatchSettings> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is missing, so the layout must
    // contain every id bound here.
    view = finder.findRequiredView(source, R.id.rlSetWatchManually, "field 'rlSetWatchManually' and method 'onSetWatchManually'");
    target.rlSetWatchManually = finder.castView(view, R.id.rlSetWatchManually, "field 'rlSetWatchManually'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onSetWatchManually();
      }
    });
    // The disable overlays are stored as plain View, so no cast is needed.
    view = finder.findRequiredView(source, R.id.vDisableWorldTime, "field 'vDisableWorldTime'");
    target.vDisableWorldTime = view;
    view = finder.findRequiredView(source, R.id.vDisableSetWatchManually, "field 'vDisableSetWatchManually'");
    target.vDisableSetWatchManually = view;
    view = finder.findRequiredView(source, R.id.tvWorldTimeStatus, "field 'tvWorldTimeStatus'");
    target.tvWorldTimeStatus = finder.castView(view, R.id.tvWorldTimeStatus, "field 'tvWorldTimeStatus'");
    // The switch listeners are plain OnCheckedChangeListener, not debounced, and they fire for
    // setChecked calls made by code as well as for user taps; the activity's ignoreChanges flag
    // tells these apart.
    view = finder.findRequiredView(source, R.id.swWatchTime, "field 'swWatchTime' and method 'onWatchTimeCheckChange'");
    target.swWatchTime = finder.castView(view, R.id.swWatchTime, "field 'swWatchTime'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          target.onWatchTimeCheckChange(isChecked);
        }
      });
    view = finder.findRequiredView(source, R.id.swChime, "field 'swChime' and method 'onChimeClicked'");
    target.swChime = finder.castView(view, R.id.swChime, "field 'swChime'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          target.onChimeClicked(isChecked);
        }
      });
    // rlError is both a field, shown or hidden by the activity's error state, and a tap target for
    // a retry.
    view = finder.findRequiredView(source, R.id.rlError, "field 'rlError' and method 'onErrorClicked'");
    target.rlError = finder.castView(view, R.id.rlError, "field 'rlError'");
    // Row clicks use DebouncingOnClickListener, which ignores a click arriving before the main
    // thread has handled the previous one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onErrorClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.vDisable, "field 'vDisable'");
    target.vDisable = view;
    view = finder.findRequiredView(source, R.id.tvErrorMessage, "field 'tvErrorMessage'");
    target.tvErrorMessage = finder.castView(view, R.id.tvErrorMessage, "field 'tvErrorMessage'");
    view = finder.findRequiredView(source, R.id.imgError, "field 'imgError'");
    target.imgError = finder.castView(view, R.id.imgError, "field 'imgError'");
    view = finder.findRequiredView(source, R.id.pgBar, "field 'pgBar'");
    target.pgBar = finder.castView(view, R.id.pgBar, "field 'pgBar'");
    // rlWorldTime only gets a click listener; the activity keeps no field for it.
    view = finder.findRequiredView(source, R.id.rlWorldTime, "method 'onWorldTime'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onWorldTime();
      }
    });
  }

  /**
   * Clears all eleven view fields; listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.rlSetWatchManually = null;
    target.vDisableWorldTime = null;
    target.vDisableSetWatchManually = null;
    target.tvWorldTimeStatus = null;
    target.swWatchTime = null;
    target.swChime = null;
    target.rlError = null;
    target.vDisable = null;
    target.tvErrorMessage = null;
    target.imgError = null;
    target.pgBar = null;
  }
}
