/*
 * Wires the badge screen's views. Three text fields and the WeChat button are stored on the
 * activity, and four share buttons each get a tap listener that calls the matching share method.
 * Lookups run against source, the object passed to bind, and unbind nulls only the four stored
 * fields.
 */
package com.tallavik.android.nabuutility.views.badges;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityBadges$$ViewBinder<T extends ActivityBadges> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tvTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tvCongrats, "field 'tvCongrats'");
    target.tvCongrats = finder.castView(view, R.id.tvCongrats, "field 'tvCongrats'");
    view = finder.findRequiredView(source, R.id.tvSubTitle, "field 'tvSubTitle'");
    target.tvSubTitle = finder.castView(view, R.id.tvSubTitle, "field 'tvSubTitle'");
    // The WeChat button is both stored and clickable, so one lookup serves both uses. The
    // description string names both uses for the error raised if the id is missing.
    view = finder.findRequiredView(source, R.id.btnShareWeChat, "field 'btnShareWeChat' and method 'onShareWeChat'");
    target.btnShareWeChat = finder.castView(view, R.id.btnShareWeChat, "field 'btnShareWeChat'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onShareWeChat();
      }
    });
    // The Twitter, others and Facebook buttons are not kept as fields; they only get listeners.
    view = finder.findRequiredView(source, R.id.btnShareTwitter, "method 'onShareClickTwitter'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onShareClickTwitter();
      }
    });
    view = finder.findRequiredView(source, R.id.btnShareOthers, "method 'onShareOthers'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onShareOthers();
      }
    });
    view = finder.findRequiredView(source, R.id.btnShareFB, "method 'onShareClickFB'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onShareClickFB();
      }
    });
  }

  /**
   * Click listeners stay attached to their views; only the references held by the target are
   * released.
   */
  @Override public void unbind(T target) {
    target.tvTitle = null;
    target.tvCongrats = null;
    target.tvSubTitle = null;
    target.btnShareWeChat = null;
  }
}
