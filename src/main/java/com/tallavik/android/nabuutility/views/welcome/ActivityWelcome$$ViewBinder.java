/*
 * Connects ActivityWelcome's annotated fields to views in its layout and wires its two buttons to
 * gotoSignIn and gotoJoin. bind must run after the content view is set, since every lookup is
 * required. unbind clears the same seven fields so the activity stops holding the views.
 */
package com.tallavik.android.nabuutility.views.welcome;

import android.view.View;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityWelcome$$ViewBinder<T extends com.tallavik.android.nabuutility.views.welcome.ActivityWelcome> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and method in the error raised when the view is
    // missing. The debouncing listener drops repeated clicks arriving in quick succession before
    // calling the target method.
    view = finder.findRequiredView(source, R.id.btnSignIn, "field 'btnSignIn' and method 'gotoSignIn'");
    target.btnSignIn = finder.castView(view, R.id.btnSignIn, "field 'btnSignIn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gotoSignIn();
      }
    });
    view = finder.findRequiredView(source, R.id.btnJoin, "field 'btnJoin' and method 'gotoJoin'");
    target.btnJoin = finder.castView(view, R.id.btnJoin, "field 'btnJoin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gotoJoin();
      }
    });
    // The remaining views take no click handler, so lookup and cast happen in one step, with
    // castView converting each view to its field's declared type.
    target.imgSwitcher = finder.castView((View) finder.findRequiredView(source, R.id.imgSwitcher, "field 'imgSwitcher'"), R.id.imgSwitcher, "field 'imgSwitcher'");
    target.allDistance = finder.castView((View) finder.findRequiredView(source, R.id.distance, "field 'allDistance'"), R.id.distance, "field 'allDistance'");
    target.allSteps = finder.castView((View) finder.findRequiredView(source, R.id.steps, "field 'allSteps'"), R.id.steps, "field 'allSteps'");
    target.allSleep = finder.castView((View) finder.findRequiredView(source, R.id.sleep, "field 'allSleep'"), R.id.sleep, "field 'allSleep'");
    target.allCalories = finder.castView((View) finder.findRequiredView(source, R.id.calories, "field 'allCalories'"), R.id.calories, "field 'allCalories'");
  }

  @Override public void unbind(T target) {
    target.btnSignIn = null;
    target.btnJoin = null;
    target.imgSwitcher = null;
    target.allDistance = null;
    target.allSteps = null;
    target.allSleep = null;
    target.allCalories = null;
  }
}
