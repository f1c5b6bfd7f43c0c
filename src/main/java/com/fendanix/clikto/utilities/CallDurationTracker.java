/*
 * Places a phone call with ACTION_CALL and measures how long it lasts from phone-state broadcasts.
 * placeCall registers a receiver before it launches the call. The receiver records the time when
 * the state turns OFFHOOK, and on IDLE it logs the elapsed milliseconds and unregisters itself.
 * The startTime and callStateReceiver fields are shared across these steps.
 */
package com.fendanix.clikto.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallDurationTracker {

    private static final String TAG = "CallDurationTracker";
    private Context context;
    /**
     * Taken from SystemClock.elapsedRealtime, which changes to the wall clock do not affect; stays
     * 0 until the first OFFHOOK.
     */
    private long startTime;
    private BroadcastReceiver callStateReceiver;

    public CallDurationTracker(Context context) {
        this.context = context;
    }

    public void placeCall(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL dials straight away rather than opening the dialer, which needs the
        // CALL_PHONE permission.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        // The receiver is registered before the call starts so that the OFFHOOK broadcast for this
        // call is not missed.
        registerCallStateReceiver();
        Log.d(TAG,"Intent created. Placing the call");
        context.startActivity(intent);
    }

    private void registerCallStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        unregisterReceiver();  // a call placed before the last one ended keeps one receiver

        callStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    Log.d(TAG, "Phone state changed: " + state);

                    if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                        // Call started
                        startTime = SystemClock.elapsedRealtime();
                        Log.d(TAG, "Call started");
                    } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        // Call ended
                        long endTime = SystemClock.elapsedRealtime();
                        // For example, OFFHOOK at 10000 ms and IDLE at 75500 ms give 65500 ms. An
                        // IDLE that arrives before any OFFHOOK gives 0 and still unregisters.
                        long duration = startTime > 0 ? endTime - startTime : 0;
                        Log.d(TAG, "Call ended. Duration: " + duration + " milliseconds");
                        // Unregister receiver after call ends
                        unregisterReceiver();
                    }
                }
            }
        };

        context.registerReceiver(callStateReceiver, filter);
    }

    /**
     * Can be called repeatedly: clearing the field keeps a second call from unregistering the same
     * receiver again, which Android rejects with an IllegalArgumentException.
     */
    public void unregisterReceiver() {
        if (callStateReceiver != null) {
            context.unregisterReceiver(callStateReceiver);
            callStateReceiver = null;
        }
    }
}
