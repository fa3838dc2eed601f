/*
 * Tests the boot path and the keep-alive service under Robolectric. Each boot case rewrites the
 * stored flags, replays BOOT_COMPLETED and reads which service, if any, was started; the second
 * test drives the service's start command directly.
 */
package com.galnerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private static final String ACTION = "com.galnerel.app.ACTION_START_POLLING";

    /** Writes the preferences as the frontend leaves them, delivers BOOT_COMPLETED and returns the started service. */
    private static Intent boot(String... keys) {
        Application app = RuntimeEnvironment.getApplication();
        // clear() drops flags left by an earlier case, so each call sees exactly the keys passed
        // in, each stored as the string "true".
        var editor = app.getSharedPreferences("GalneRelPersistence", Context.MODE_PRIVATE).edit().clear();
        for (String key : keys) editor.putString(key, "true");
        // commit writes synchronously, so the flags are in place before the broadcast is
        // delivered.
        editor.commit();
        // Forgets services started earlier, so the result reflects only this broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued broadcast on the main looper; without this the receiver has not run yet.
        // The result is null when it started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsKeepAliveOnlyForAnActiveDriver() {
        for (String[] keys : new String[][] {{"app_is_logged_in", "app_is_driver_mode"}, {"driver_online"}}) {
            Intent started = boot(keys);
            assertEquals(BackgroundKeepAliveService.class.getName(), started.getComponent().getClassName());
            assertEquals(ACTION, started.getAction());
        }
        // Logged in without driver mode, or no flags at all, starts nothing.
        assertNull(boot("app_is_logged_in"));
        assertNull(boot());
    }

    @Test
    public void serviceGoesForegroundAndIsSticky() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundKeepAliveService.class)
                .setAction(ACTION);
        ServiceController<BackgroundKeepAliveService> controller =
                Robolectric.buildService(BackgroundKeepAliveService.class, intent).create();
        // onStartCommand is called by hand on the created service so its return value can be
        // checked.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(intent, 0, 1));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }
}
