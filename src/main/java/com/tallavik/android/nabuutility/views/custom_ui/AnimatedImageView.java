/*
 * Keeps frame animations running only while the view can be seen. When the image resource, the
 * visibility or the window focus changes, it checks whether the view is shown and its window has
 * focus. It then starts or stops any AnimationDrawable used as the image or as the background, and
 * leaves other drawable types untouched.
 */
package com.tallavik.android.nabuutility.views.custom_ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AnimatedImageView extends ImageView {
    public AnimatedImageView(Context context) {
        super(context);
    }

    @TargetApi(22)
    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both the image drawable and the background are handled, so an animation list set either way
     * follows the same rule. isShown() also requires every ancestor to be visible.
     */
    private void updateAnimation() {
        final boolean visible = isShown() && hasWindowFocus();
        applyAnimationState(getDrawable(), visible);
        applyAnimationState(getBackground(), visible);
    }

    /**
     * Null and non-animation drawables fall through without any call.
     */
    private void applyAnimationState(Drawable drawable, boolean start) {
        if (drawable != null && drawable instanceof AnimationDrawable) {
            final AnimationDrawable animation = (AnimationDrawable) drawable;
            if (start) {
                animation.start();
            } else {
                animation.stop();
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Runs after super so that getDrawable() returns the drawable just loaded from the
        // resource.
        updateAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        // Runs before the new visibility is applied, so isShown() still reflects the previous
        // state here; onVisibilityChanged evaluates again once the change has happened.
        if (visibility == VISIBLE) {
            updateAnimation();
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateAnimation();
    }

    /**
     * Clears only the image through two setters; the background, and any animation in it, keeps
     * its current state.
     */
    public void clearImage() {
        setImageDrawable(null);
        setImageBitmap(null);
    }
}
