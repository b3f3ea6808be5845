/*
 * Connects ActivityProfile's fields to views in the source: imgProfile, mViewPager,
 * mSlidingTabLayout and tvNickName are each looked up by id and cast to the field's type. Clicks
 * on imgProfile and tvNickName go through DebouncingOnClickListener to onAvatarClick and nickName.
 * unbind nulls all four fields, while the click listeners stay on the views.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.SlidingTabLayout;

public class ActivityProfile$$ViewBinder<T extends ActivityProfile> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgProfile, "field 'imgProfile' and method 'onAvatarClick'");
    target.imgProfile = finder.castView(view, R.id.imgProfile, "field 'imgProfile'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAvatarClick();
      }
    });
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewpager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.sliding_tabs, "field 'mSlidingTabLayout'");
    target.mSlidingTabLayout = finder.castView(view, R.id.sliding_tabs, "field 'mSlidingTabLayout'");
    // The id tvName fills the field tvNickName; the message strings name the field and method, not
    // the id, when the lookup or cast fails.
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvNickName' and method 'nickName'");
    target.tvNickName = finder.castView(view, R.id.tvName, "field 'tvNickName'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nickName();
      }
    });
  }

  @Override public void unbind(T target) {
    target.imgProfile = null;
    target.mViewPager = null;
    target.mSlidingTabLayout = null;
    target.tvNickName = null;
  }
}
