package com.fendanix.clikto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.fendanix.clikto.activities.DialerActivity;
import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;
import com.fendanix.clikto.utilities.NotificationUtils;

/**
 * Turns an ACTION_OPEN_DIALER broadcast carrying "phone_number" into a DialerActivity launch.
 * Without overlay permission it posts a notification asking the user to grant it and opens
 * nothing.
 */
public class DialerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "DialerBroadcastReceiver";
    private static final String PREFS_NAME = "MyAppPrefs";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // This string must match the action set in DialerService.sendOpenDialerBroadcast.
            if ("ACTION_OPEN_DIALER".equals(action)) {
                Log.d(TAG,"Dialer Broadcast Receiver receives action ACTION_OPEN_DIALER and the phone number.");
                LogUtils.logEvent(TAG,FileLogger.INFO,"Received ACTION_OPEN_DIALER and the phone number.");
                String phoneNumber = intent.getStringExtra("phone_number");
                // Ensure that phoneNumber is not null or empty before proceeding
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    Log.d(TAG, "Initiating Dialer Activity for the number: " + phoneNumber);
                    LogUtils.logEvent(TAG,FileLogger.DEBUG,"Initiating Dialer activity for the number: "+phoneNumber);

                    Intent dialerIntent = new Intent(context, DialerActivity.class);
                    // The extra key is the same "phone_number" key that DialerActivity receives.
                    dialerIntent.putExtra("phone_number", phoneNumber);
                    dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Ensure it's started within a new task
                    Log.d(TAG,"Intent created,phone number added as extra and flags added for Dialer Activity.");
                    LogUtils.logEvent(TAG,FileLogger.INFO,"Intent created, phone number added as extra and flags added for Dialer Activity.");

                    // Check if overlay permission is granted
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    boolean permissionGranted = prefs.getBoolean("is_overlay_permission_granted", false);
                    // The live system check decides, so granting or revoking the permission in
                    // settings takes effect on the very next broadcast.
                    if (!Settings.canDrawOverlays(context)){
                        Log.d(TAG, "Display over other apps permission not granted");
                        LogUtils.logEvent(TAG,FileLogger.INFO,"Display over other apps permission not granted");

                        String title = "Permission not granted";
                        String message = "Call could not be processed because 'Display over other apps' permission is not granted! Kindly grant it from the settings.";
                        NotificationUtils.sendNotification(context, title, message);
                        return; // Stop processing further as we can't draw overlays without permission
                    }

                    Log.d(TAG,"Display over other apps permission was granted. Calling Dialer Activity");
                    LogUtils.logEvent(TAG,FileLogger.INFO,"Display over other apps permission was granted. Calling Dialer Activity");
                    // Start the DialerActivity
                    context.startActivity(dialerIntent);
                }
            }
        }
    }
}
