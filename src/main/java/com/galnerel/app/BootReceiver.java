/*
 * Starts the keep-alive polling service after the device finishes booting, but only when saved
 * preferences show the user was a logged-in driver or a driver marked online. The flags are stored
 * as strings in a private preferences file, and any value other than "true" counts as false.
 */
package com.galnerel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and other broadcasts are ignored.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "Device boot completed. Checking if keep-alive service should be started...");
            try {
                SharedPreferences prefs = context.getSharedPreferences("GalneRelPersistence", Context.MODE_PRIVATE);
                // Missing keys default to "false".
                String isLoggedIn = prefs.getString("app_is_logged_in", "false");
                String isDriverMode = prefs.getString("app_is_driver_mode", "false");
                String isDriverOnline = prefs.getString("driver_online", "false");

                Log.d(TAG, "Boot state check - isLoggedIn: " + isLoggedIn + ", isDriverMode: " + isDriverMode + ", isDriverOnline: " + isDriverOnline);

                // Start the polling service if logged in in driver mode, or if the driver was online
                if (("true".equals(isLoggedIn) && "true".equals(isDriverMode)) || "true".equals(isDriverOnline)) {
                    // Either condition is enough; driver_online set to "true" starts the service
                    // even when the login flags are false.
                    Log.d(TAG, "Driver was previously active online. Launching BackgroundKeepAliveService...");
                    Intent serviceIntent = new Intent(context, BackgroundKeepAliveService.class);
                    // The service receives this action string in its start intent.
                    serviceIntent.setAction("com.galnerel.app.ACTION_START_POLLING");
                    // From Android 8, background starts need startForegroundService, after which
                    // the service must soon call startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                } else {
                    Log.d(TAG, "User not active as a driver. Skipping keep-alive service boot start.");
                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed, so a failure here does not crash the
                // receiver.
                Log.e(TAG, "Failed to start service on boot: " + e.getMessage());
            }
        }
    }
}
