/*
 * Restarts DialerService as a foreground service when it receives ACTION_RESTART_SERVICE, unless
 * StopServiceReceiver has set DialerService.isStoppedByUser.
 */
package com.fendanix.clikto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

public class ServiceRestartReceiver extends BroadcastReceiver {

    private static final String TAG = "ServiceRestartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both conditions must hold. Any other action, or a restart request after a user stop, is
        // only logged.
        if ("ACTION_RESTART_SERVICE".equals(intent.getAction()) && !DialerService.isStoppedByUser) {
            Log.d(TAG, "Restarting DialerService");
            LogUtils.logEvent(TAG,FileLogger.INFO,"Restarting DialerService");
            // DialerService.broadcastFailed is cleared before the new start, so the restarted
            // service begins with it false.
            DialerService.broadcastFailed.set(false);
            // Restart the DialerService
            Intent serviceIntent = new Intent(context, DialerService.class);
            serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
            context.startForegroundService(serviceIntent);

        } else {
            LogUtils.logEvent(TAG,FileLogger.DEBUG,"Some problem with isStoppedByUser OR the alarm manager is repeating.");
            Log.d(TAG,"Some problem with isStoppedByUser OR the alarm manager is repeating.");
        }


    }

}
