/*
 * Drives the notification filter screen under Robolectric. A package installed through the shadow
 * package manager must appear in the screen's loaded package list. Clicking its row twice must
 * switch its allowed state in NotificationWhiteListManager on and then back off.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityFilterNotificationTest {

    /** The installed apps are listed; tapping one adds it to the stored white-list, again removes it. */
    @Test
    public void tappingAnAppTogglesItInTheStoredWhiteList() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.name = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);

        Screens s = new Screens().open(new Intent(app, ActivityFilterNotification.class));
        ActivityFilterNotification screen = (ActivityFilterNotification) s.current;
        // The screen fills packages asynchronously, so the test waits until the list is non-empty
        // before searching it.
        s.await(() -> screen.packages.size() > 0);
        int row = 0;
        // The row is found by package name because other installed packages may come first. If the
        // chat app never appears, the loop ends with an index error rather than spinning.
        while (!screen.packages.get(row).packageName.equals("com.example.chat")) {
            row++;
        }
        ListView list = screen.findViewById(R.id.lvAppList);
        // The row view comes from the adapter, and position and id are both set to the row, so the
        // click handler sees the index the package list uses. Each click is checked straight away
        // because the second click must undo the first.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(NotificationWhiteListManager.getInstance().isNotificationAllowed(app, "com.example.chat"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertFalse(NotificationWhiteListManager.getInstance().isNotificationAllowed(app, "com.example.chat"));
    }
}
