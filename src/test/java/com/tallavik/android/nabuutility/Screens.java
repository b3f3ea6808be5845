package com.tallavik.android.nabuutility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would under Robolectric: what is on screen, taps, and the screens they open. */
public class Screens {
    public Activity current;
    /** The screens opened before the current one, the latest first. */
    private final Deque<Activity> below = new ArrayDeque<>();
    /** Each opened screen's controller, which takes it through pause and resume when the user comes back to it. */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Starts the launcher activity, as the system does (the application is created first). */
    public Screens start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(launch);
    }

    public Screens open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (current != null) {
                below.push(current);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            current = controller.get();
            controllers.put(current, controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return this;
    }

    /** Runs what is due on the main looper, including delayed posts, for the given time. */
    public Screens settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return this;
    }

    /** Runs the main looper until the condition holds: network replies and background tasks arrive on real threads. */
    public Screens await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on:\n" + describe());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /** Runs the main looper for up to the given real time, until a new screen is started. */
    public Screens waitForScreen(long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || System.currentTimeMillis() > end);
        } catch (AssertionError timedOut) {
            // nothing new was started: the current screen stays
        }
        return this;
    }

    /** The activity that the current one started next, in start order, or null. */
    public Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Follows the last started activity, if any; returns whether one was opened. */
    public boolean follow() {
        return follow(false);
    }

    /**
     * As follow(); with comeBack, from another app's screen (started without a component: system
     * settings, a share) the user comes back to the current screen, which then may open another.
     */
    public boolean follow(boolean comeBack) {
        Intent next = null;
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            next = i;
        }
        if (comeBack && next != null && next.getComponent() == null) {
            Intent shown = next.hasExtra(Intent.EXTRA_INTENT) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
            System.out.println("> another app's screen, then back: " + shown.getAction()
                    + (shown.hasExtra(Intent.EXTRA_TEXT) ? " \"" + shown.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
            controllers.get(current).pause().stop().restart().resume();
            settle();
            return follow(true);
        }
        if (next == null || next.getComponent() == null) {
            return false;
        }
        open(next);
        return true;
    }

    /**
     * Goes back from the closed current screen to the open one below it, which gets its result as
     * from the system; returns whether there was one.
     */
    public boolean back() {
        Activity closed = current;
        while (!below.isEmpty() && below.peek().isFinishing()) {
            below.pop();
        }
        if (below.isEmpty()) {
            return false;
        }
        current = below.pop();
        shadowOf(current).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        settle();
        return true;
    }

    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current.getWindow().getDecorView();
    }

    /** Taps the shown view whose text or content description is the given one, or whose id is "@idName". */
    public Screens tap(String text) {
        View v = find(root(), text, true);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + describe());
        }
        v.performClick();
        settle();
        return this;
    }

    public boolean shows(String text) {
        return find(root(), text, false) != null;
    }

    private static View find(View v, String text, boolean clickable) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        boolean named = v instanceof TextView && text.contentEquals(((TextView) v).getText())
                || v.getContentDescription() != null && text.contentEquals(v.getContentDescription())
                || text.startsWith("@") && v.getId() == v.getResources().getIdentifier(text.substring(1), "id", v.getContext().getPackageName());
        if (named && (v.isClickable() || !clickable)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen as text: the activity, then each shown text or button, one a line. */
    public String describe() {
        StringBuilder out = new StringBuilder("[" + current.getClass().getSimpleName()
                + (current.isFinishing() ? ", finishing" : "") + "]\n");
        collect(root(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
        if (text.length() == 0 && v.isClickable() && v.getContentDescription() != null) {
            text = v.getContentDescription();
        }
        if (text.length() > 0) {
            out.append(v.isClickable() ? "  [" + text + "]\n" : "  " + text + "\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
