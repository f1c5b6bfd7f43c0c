package com.fendanix.clikto.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Places one call to the "phoneNumber" extra and stops itself when the phone returns to IDLE. It
 * logs the time from OFFHOOK to IDLE.
 */
public class CallTrackerService extends Service {
    private static final String TAG = "CallTrackerService";
    private BroadcastReceiver callStateReceiver;
    private long startTime;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below keeps the system from recreating the service after a kill, so
        // this runs only for explicit starts.
        String phoneNumber = intent.getStringExtra("phoneNumber");

        // Register a receiver to listen for call state changes
        registerCallStateReceiver();

        // Make the call
        placeCall(phoneNumber);

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void placeCall(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed if calling from a service context
        Log.d(TAG, "Placing call to: " + phoneNumber);
        startActivity(callIntent);
    }

    private void registerCallStateReceiver() {
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (callStateReceiver != null) {
            unregisterReceiver(callStateReceiver);
        }
        callStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                        // Call goes off hook (enters OFFHOOK state)
                        startTime = SystemClock.elapsedRealtime();
                        Log.d(TAG, "Call started");
                    } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        // Call ends (enters IDLE state)
                        long endTime = SystemClock.elapsedRealtime();
                        // elapsedRealtime ignores wall-clock changes. For example, OFFHOOK at 1000
                        // and IDLE at 61000 gives 60000 ms. startTime stays 0 until an OFFHOOK is
                        // seen, and a call that never went off hook lasted 0 ms.
                        long duration = startTime > 0 ? endTime - startTime : 0;
                        Log.d(TAG, "Call ended. Duration: " + duration + " milliseconds");
                        stopSelf(); // Stop the service
                    }
                }
            }
        };
        registerReceiver(callStateReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before the receiver was registered.
        if (callStateReceiver != null) {
            unregisterReceiver(callStateReceiver);
        }
    }
}
