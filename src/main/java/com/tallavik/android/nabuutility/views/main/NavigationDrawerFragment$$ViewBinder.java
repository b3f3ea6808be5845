/*
 * Connects the navigation drawer fragment to the views in its inflated layout. bind() looks up
 * each required view by id, stores it in the matching package-visible field of the fragment and,
 * for the ten clickable items, installs a listener that forwards the tapped view to the fragment's
 * single onClick(View). unbind() later clears those fields. Each lookup uses the same Finder and
 * source passed to bind(), so all views come from one layout tree. Only the fields are cleared:
 * the click listeners stay attached to the views.
 */
package com.tallavik.android.nabuutility.views.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class NavigationDrawerFragment$$ViewBinder<T extends NavigationDrawerFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Runs once per inflated layout, with source as the root view given to ButterKnife.bind. Any id
   * missing from that layout makes findRequiredView fail at once, naming the field or method from
   * the description string, so a layout edit that drops an id surfaces here and not as a later
   * null dereference.
   */
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The same local is reused for every lookup; each block reassigns it before use, so the order
    // of blocks does not matter.
    View view;
    // castView converts the found View to the field's declared type, here TextView. A view of a
    // different class makes the cast fail with the field named in its message.
    view = finder.findRequiredView(source, R.id.tvDashboard, "field 'tvDashboard' and method 'onClick'");
    target.tvDashboard = finder.castView(view, R.id.tvDashboard, "field 'tvDashboard'");
    // DebouncingOnClickListener drops a second click that arrives before its posted re-enable
    // runs, so a double tap does not call onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tvGoals, "field 'tvGoals' and method 'onClick'");
    target.tvGoals = finder.castView(view, R.id.tvGoals, "field 'tvGoals'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tvDevices, "field 'tvDevices' and method 'onClick'");
    target.tvDevices = finder.castView(view, R.id.tvDevices, "field 'tvDevices'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // The layout id is tvLogOut while the field is tvLogout. The two names differ only in case,
    // and each is used as written.
    view = finder.findRequiredView(source, R.id.tvLogOut, "field 'tvLogout' and method 'onClick'");
    target.tvLogout = finder.castView(view, R.id.tvLogOut, "field 'tvLogout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // The v* views are plain View fields with no cast or listener. The fragment only toggles their
    // visibility to mark the current section.
    view = finder.findRequiredView(source, R.id.vDashboard, "field 'vDashboard'");
    target.vDashboard = view;
    view = finder.findRequiredView(source, R.id.vGoals, "field 'vGoals'");
    target.vGoals = view;
    view = finder.findRequiredView(source, R.id.vDevices, "field 'vDevices'");
    target.vDevices = view;
    view = finder.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.tvUserName, "field 'tvUserName'");
    view = finder.findRequiredView(source, R.id.imgProfile, "field 'imgProfile'");
    target.imgProfile = finder.castView(view, R.id.imgProfile, "field 'imgProfile'");
    view = finder.findRequiredView(source, R.id.tvWeChat, "field 'tvWeChat' and method 'onClick'");
    target.tvWeChat = finder.castView(view, R.id.tvWeChat, "field 'tvWeChat'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tvMarketplace, "field 'tvMarketPlace' and method 'onClick'");
    target.tvMarketPlace = finder.castView(view, R.id.tvMarketplace, "field 'tvMarketPlace'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tvHelp, "field 'tvHelp' and method 'onClick'");
    target.tvHelp = finder.castView(view, R.id.tvHelp, "field 'tvHelp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tvAbout, "field 'tvAbout' and method 'onClick'");
    target.tvAbout = finder.castView(view, R.id.tvAbout, "field 'tvAbout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // The ScrollView is bound only so the fragment can post a scroll to its bottom.
    view = finder.findRequiredView(source, R.id.svBase, "field 'svBase'");
    target.svBase = finder.castView(view, R.id.svBase, "field 'svBase'");
    view = finder.findRequiredView(source, R.id.vBadges, "field 'vBadges'");
    target.vBadges = view;
    view = finder.findRequiredView(source, R.id.tvBadges, "field 'tvBadges' and method 'onClick'");
    target.tvBadges = finder.castView(view, R.id.tvBadges, "field 'tvBadges'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // This view has no field and only routes clicks. The lookup is still required, so the layout
    // must contain rlProflie.
    view = finder.findRequiredView(source, R.id.rlProflie, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  /**
   * Nulls all sixteen bound fields, so the fragment no longer references the views. rlProflie has
   * no field and so has nothing to clear.
   */
  @Override
  public void unbind(T target) {
    target.tvDashboard = null;
    target.tvGoals = null;
    target.tvDevices = null;
    target.tvLogout = null;
    target.vDashboard = null;
    target.vGoals = null;
    target.vDevices = null;
    target.tvUserName = null;
    target.imgProfile = null;
    target.tvWeChat = null;
    target.tvMarketPlace = null;
    target.tvHelp = null;
    target.tvAbout = null;
    target.svBase = null;
    target.vBadges = null;
    target.tvBadges = null;
  }
}
