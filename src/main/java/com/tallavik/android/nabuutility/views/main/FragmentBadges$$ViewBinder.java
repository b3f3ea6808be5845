/*
 * Binds the badge grid on FragmentBadges: bind finds the required rvBadges view and stores it,
 * cast to RecyclerView, in the target's field. unbind sets that field back to null, so the
 * fragment stops holding the view.
 */
package com.tallavik.android.nabuutility.views.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class FragmentBadges$$ViewBinder<T extends com.tallavik.android.nabuutility.views.main.FragmentBadges> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.rvBadges, "field 'rvBadges'");
        target.rvBadges = finder.<RecyclerView>castView(view, R.id.rvBadges, "field 'rvBadges'");
    }

    @Override
    public void unbind(T target) {
        target.rvBadges = null;
    }
}
