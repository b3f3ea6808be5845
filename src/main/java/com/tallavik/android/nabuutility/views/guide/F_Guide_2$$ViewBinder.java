/*
 * Binds F_Guide_2's Next button and its optional animated and background images from the inflated
 * layout, and nulls them all on unbind. Only btnNext is required. Each optional lookup yields null
 * when the layout for the current model lacks that id, so one binder serves every layout variant.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;

public class F_Guide_2$$ViewBinder<T extends com.tallavik.android.nabuutility.views.guide.F_Guide_2> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'next'");
    target.btnNext = finder.castView(view, R.id.btnNext, "field 'btnNext'");
    // Clicks pass through a debouncing listener that drops further clicks until the current one is
    // handled, then call the fragment's next().
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.next();
      }
    });
    view = finder.findOptionalView(source, R.id.aImg2, null);
    target.aImg2 = finder.castView(view, R.id.aImg2, "field 'aImg2'");
    view = finder.findOptionalView(source, R.id.aImg3, null);
    target.aImg3 = finder.castView(view, R.id.aImg3, "field 'aImg3'");
    view = finder.findOptionalView(source, R.id.aImg4, null);
    target.aImg4 = finder.castView(view, R.id.aImg4, "field 'aImg4'");
    view = finder.findOptionalView(source, R.id.imgBackground, null);
    target.imgBackground = finder.castView(view, R.id.imgBackground, "field 'imgBackground'");
    view = finder.findOptionalView(source, R.id.aImg1, null);
    target.aImg1 = finder.castView(view, R.id.aImg1, "field 'aImg1'");
  }

  /**
   * Clearing every field drops references to the destroyed view hierarchy; it must cover each
   * field bound above.
   */
  @Override public void unbind(T target) {
    target.btnNext = null;
    target.aImg2 = null;
    target.aImg3 = null;
    target.aImg4 = null;
    target.imgBackground = null;
    target.aImg1 = null;
  }
}
