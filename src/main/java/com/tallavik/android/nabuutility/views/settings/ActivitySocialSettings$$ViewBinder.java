/*
 * Connects ActivitySocialSettings to its layout. bind finds each required view and casts it into
 * the matching target field. For the handshake, Facebook handshake, Twitter handshake and pulse
 * switches it also installs a checked-change listener that forwards the new state to the target's
 * handler. The Facebook pulse switch and the progress bar are bound as fields only. unbind nulls
 * all six fields so the activity no longer holds the views.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class ActivitySocialSettings$$ViewBinder<T extends ActivitySocialSettings> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup fails with its description if the view is missing, so every id here has to be in
    // the activity's layout.
    view = finder.findRequiredView(source, R.id.swHandShake, "field 'swHandShake' and method 'onHandshake'");
    target.swHandShake = finder.castView(view, R.id.swHandShake, "field 'swHandShake'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          // These listeners also run for programmatic setChecked calls, which is why the target's
          // handlers carry their own suppression flags.
          target.onHandshake(isChecked);
        }
      });
    view = finder.findRequiredView(source, R.id.swFacebookHandshake, "field 'swFacebookHandshake' and method 'onFacebookHandshake'");
    target.swFacebookHandshake = finder.castView(view, R.id.swFacebookHandshake, "field 'swFacebookHandshake'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          target.onFacebookHandshake(isChecked);
        }
      });
    view = finder.findRequiredView(source, R.id.swTwitterHandshake, "field 'swTwitterHandshake' and method 'onTwitterHandshake'");
    target.swTwitterHandshake = finder.castView(view, R.id.swTwitterHandshake, "field 'swTwitterHandshake'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          target.onTwitterHandshake(isChecked);
        }
      });
    view = finder.findRequiredView(source, R.id.swPulse, "field 'swPulse' and method 'onPulse'");
    target.swPulse = finder.castView(view, R.id.swPulse, "field 'swPulse'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          target.onPulse(isChecked);
        }
      });
    // No listener is attached here, so changes to the Facebook pulse switch reach no handler.
    view = finder.findRequiredView(source, R.id.swFacebookPulse, "field 'swFacebookPulse'");
    target.swFacebookPulse = finder.castView(view, R.id.swFacebookPulse, "field 'swFacebookPulse'");
    view = finder.findRequiredView(source, R.id.pgBar, "field 'pgBar'");
    target.pgBar = finder.castView(view, R.id.pgBar, "field 'pgBar'");
  }

  /**
   * Clears the view references; the listeners installed by bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.swHandShake = null;
    target.swFacebookHandshake = null;
    target.swTwitterHandshake = null;
    target.swPulse = null;
    target.swFacebookPulse = null;
    target.pgBar = null;
  }
}
