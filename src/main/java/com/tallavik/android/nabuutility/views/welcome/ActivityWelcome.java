/*
 * Shows a welcome screen with a looping slideshow and sign-in and join buttons. onCreate binds the
 * views and starts a Timer whose ticks hop onto the UI thread. Each tick swaps the background
 * image and slides one statistics panel in while the previous one slides out, with
 * currentImageIndex carried between ticks. The buttons open the sign-in or sign-up screen, pass
 * along any EXTRA_TARGET extra and close this screen. The Timer is cancelled only in onDestroy;
 * onPause just stops animations and clears the image.
 */
package com.tallavik.android.nabuutility.views.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.BooleanFlag;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.signin.ActivitySignIn;
import com.tallavik.android.nabuutility.views.signup.ActivitySignUp;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityWelcome extends BaseActivity {


	@Bind(R.id.btnSignIn) Button btnSignIn;
	@Bind(R.id.btnJoin) Button btnJoin;

	@Bind(R.id.imgSwitcher) ImageSwitcher imgSwitcher;
	@Bind(R.id.distance) LinearLayout allDistance;
	@Bind(R.id.steps) LinearLayout allSteps;
	@Bind(R.id.sleep) LinearLayout allSleep;
	@Bind(R.id.calories) LinearLayout allCalories;

	/**
	 * Index into the four slideshow images that also selects which panel pair animates; it is
	 * advanced and wrapped only on the UI thread.
	 */
	int currentImageIndex = 0;
	/**
	 * Period between ticks; the first tick fires 500 ms after scheduling.
	 */
	int slideIntervalMs = 4000;
	Timer slideshowTimer;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_welcome);
		// Binding must follow setContentView and precede startSlideshow, which uses the bound
		// views.
		ButterKnife.bind(this);

		startSlideshow();

		// The flag is reset before the toast, so the message shows once rather than on every later
		// creation of this screen.
		if (NabuPrefs.getBoolean2(this, "TOKEN_REVOKED")) {
			NabuPrefs.setBoolean(this, "TOKEN_REVOKED", false);
			Toast.makeText(this, R.string.token_revoked_message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@OnClick(R.id.btnSignIn)
	public void gotoSignIn() {
		Intent intent = new Intent(this, ActivitySignIn.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Carries EXTRA_TARGET on to the sign-in screen unchanged; when this screen received no
		// such extra, nothing is added.
		if (getIntent() != null && getIntent().hasExtra("EXTRA_TARGET")) {
			intent.putExtra("EXTRA_TARGET", getIntent().getStringExtra("EXTRA_TARGET"));
		}
		startActivity(intent);
		finish();
	}

	@OnClick(R.id.btnJoin)
	public void gotoJoin() {
		Intent intent = new Intent(this, ActivitySignUp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (getIntent() != null && getIntent().hasExtra("EXTRA_TARGET")) {
			intent.putExtra("EXTRA_TARGET", getIntent().getStringExtra("EXTRA_TARGET"));
		}
		startActivity(intent);
		finish();
	}

    @Override
    public void onBackPressed() {
        // TextUtils.equals treats a missing extra as null and returns false, so the event is
        // posted only when the screen was opened with target TARGET_NABUSDK.
        if( getIntent() !=null && TextUtils.equals(getIntent().getStringExtra("EXTRA_TARGET"),
                "TARGET_NABUSDK") )
        {
            EventBusWrapper.getInstance().postEvent(new BooleanFlag(false));
        }
        super.onBackPressed();
    }

    private void startSlideshow() {
        final int[] images = new int[] {R.drawable.r1, R.drawable.r2, R.drawable.r3, R.drawable.r4};

        //slideshow animation setups
        final Animation slideOutAnim = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_left);
        final Animation slideInAnim = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_left);
        final Animation fadeOutAnim = AnimationUtils.loadAnimation(this,
                R.anim.abc_fade_out);
        final Animation fadeInAnim = AnimationUtils.loadAnimation(this,
                R.anim.abc_fade_in);

        slideshowTimer = new Timer();
        // Timer runs its task on a background thread, so each tick re-posts its work to the UI
        // thread before touching any view.
        slideshowTimer.scheduleAtFixedRate(new TimerTask(){
            public void run(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        //clear animation
						allSteps.clearAnimation();
						allSleep.clearAnimation();
						allDistance.clearAnimation();
						allCalories.clearAnimation();
                        imgSwitcher.clearAnimation();

						imgSwitcher.setImageDrawable(null);
                        //show images based on current index
                        showImage(images[currentImageIndex], fadeInAnim, fadeOutAnim);

                        // Each case slides in the panel for this index and slides out the one
                        // shown on the previous tick. For example, index 0 brings in steps and
                        // removes sleep, which index 3 had shown, so the panels cycle steps,
                        // distance, calories, sleep.
                        switch(currentImageIndex) {
                            case 0:
                                slideInView(allSteps, slideInAnim);
                                slideOutView(allSleep, slideOutAnim);
								break;
                            case 1:
                                slideInView(allDistance, slideInAnim);
                                slideOutView(allSteps, slideOutAnim);
								break;
                            case 2:
                                slideInView(allCalories, slideInAnim);
                                slideOutView(allDistance, slideOutAnim);
								break;
                            case 3:
                                slideInView(allSleep, slideInAnim);
                                slideOutView(allCalories, slideOutAnim);
								break;
                        }

                        //update slideshow image index
                        currentImageIndex++;

                        // With four images the index runs 0 through 3 and then resets to 0, so
                        // images[currentImageIndex] always stays in range.
                        if (currentImageIndex == images.length) {
                            currentImageIndex = 0;
                        }

                    }
                });
            }
        }, 500, slideIntervalMs);

        // The factory is set after scheduling yet before any tick's UI work, because posted
        // runnables cannot run until this call on the UI thread returns. Each view it makes fills
        // the switcher and crops its image to cover it.
        imgSwitcher.setFactory(new ViewSwitcher.ViewFactory(){
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(ActivityWelcome.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });
    }

    public void showImage(int resid, Animation inAnim, Animation outAnim)
    {
        // --- set animation ---
        imgSwitcher.setInAnimation(inAnim);
        imgSwitcher.setOutAnimation(outAnim);

        imgSwitcher.setImageResource(resid);
    }

    /**
     * The view is hidden 500 ms after its animation starts, which keeps it on screen while it
     * slides out. The Handler posts to the thread that creates it, which here is the UI thread.
     */
    private void slideOutView(final View view, final Animation animation) {
        view.startAnimation(animation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 500);
    }

    private void slideInView(final View view, final Animation animation) {
        // Visibility is restored before animating, since a view left GONE by slideOutView would
        // not draw the slide-in.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Stops running animations and drops the current image while the screen is hidden; the
		// Timer keeps scheduling ticks until onDestroy.
		allSteps.clearAnimation();
		allSleep.clearAnimation();
		allDistance.clearAnimation();
		allCalories.clearAnimation();
		imgSwitcher.clearAnimation();

		imgSwitcher.setImageDrawable(null);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Cancelling stops further ticks, and purge removes the cancelled task from the Timer's
        // queue.
        slideshowTimer.cancel();
        slideshowTimer.purge();
	}
}
