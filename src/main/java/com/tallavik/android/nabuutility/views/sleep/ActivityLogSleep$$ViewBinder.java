/*
 * Wires an ActivityLogSleep instance to its inflated layout. bind looks up each required view
 * through the supplied finder, stores the four labels in the target's fields, and attaches
 * debounced click listeners that forward taps on the two time rows and the save button to the
 * target's handler methods. unbind clears only the four label fields, so the click listeners stay
 * attached to their views.
 */
package com.tallavik.android.nabuutility.views.sleep;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityLogSleep$$ViewBinder<T extends ActivityLogSleep>
		implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder,
			final T target,
			Object source) {
		View view;
		// The description string passed with each id is what the finder reports if that view is
		// missing or cannot be cast, and it names the field or method that needed it.
		view = (View)finder.findRequiredView(source,
				R.id.tvStartTitle,
				"field 'tvStartTitle'");
		target.tvStartTitle = (TextView)finder.castView(view,
				R.id.tvStartTitle,
				"field 'tvStartTitle'");
		view = (View)finder.findRequiredView(source,
				R.id.tvStartTime,
				"field 'tvStartTime'");
		target.tvStartTime = (TextView)finder.castView(view,
				R.id.tvStartTime,
				"field 'tvStartTime'");
		view = (View)finder.findRequiredView(source,
				R.id.tvEndTitle,
				"field 'tvEndTitle'");
		target.tvEndTitle = (TextView)finder.castView(view,
				R.id.tvEndTitle,
				"field 'tvEndTitle'");
		view = (View)finder.findRequiredView(source,
				R.id.tvEndTime,
				"field 'tvEndTime'");
		target.tvEndTime = (TextView)finder.castView(view,
				R.id.tvEndTime,
				"field 'tvEndTime'");
		view = (View)finder.findRequiredView(source,
				R.id.rlStartTime,
				"method 'onStartTimeClicked'");
		// DebouncingOnClickListener forwards to doClick, which calls the target's handler with no
		// arguments.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onStartTimeClicked();
			}
		});
		view = (View)finder.findRequiredView(source,
				R.id.rlEndTime,
				"method 'onEndTimeClicked'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onEndTimeClicked();
			}
		});
		view = (View)finder.findRequiredView(source,
				R.id.btnSave,
				"method 'onSaveBtn'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onSaveBtn();
			}
		});
	}
	
	@Override
	public void unbind(T target) {
		// Only the label fields are nulled here, because the click handlers were never stored on
		// the target.
		target.tvStartTitle=null;
		target.tvStartTime=null;
		target.tvEndTitle=null;
		target.tvEndTime=null;
	}
}
