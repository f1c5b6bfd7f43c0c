/*
 * Stops DialerService when it receives ACTION_STOP_SERVICE and marks the stop as made by the user,
 * so ServiceRestartReceiver ignores later restart requests.
 */
package com.fendanix.clikto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

public class StopServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "StopServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if ("ACTION_STOP_SERVICE".equals(intent.getAction())) {
            // Stop the DialerService
            Log.d(TAG, "Stopping DialerService");
            LogUtils.logEvent(TAG,FileLogger.INFO,"Received ACTION_OPEN_DIALER and the phone number.");
            Intent serviceIntent = new Intent(context, DialerService.class);
            context.stopService(serviceIntent);
            Log.d(TAG,"The user has stopped the service");
            LogUtils.logEvent(TAG,FileLogger.INFO,"The user has stopped the service");
            // Set after stopService and never cleared here; restarts stay blocked until other code
            // resets the flag.
            DialerService.isStoppedByUser = true;

        }
    }
}
