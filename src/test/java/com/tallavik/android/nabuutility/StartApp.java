package com.tallavik.android.nabuutility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app from its launcher under Robolectric and prints each
 * screen. -Dtaps="A,B" taps the shown texts A then B, following the screens they open.
 * Not a test: surefire runs it only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Screens screens = new Screens().start();
        System.out.println(screens.describe());
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            System.out.println("> tap \"" + tap.trim() + "\"");
            screens.tap(tap.trim());
            screens.follow();
            System.out.println(screens.describe());
        }
    }
}
