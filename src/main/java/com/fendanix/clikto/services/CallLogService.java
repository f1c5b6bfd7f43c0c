package com.fendanix.clikto.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Once started, re-reads the whole device call log every two minutes and keeps only the latest
 * snapshot in memory. The handler is built with the main thread's looper, so every fetch runs on
 * the main thread.
 */
public class CallLogService extends Service {
    private static final String TAG = "CAllLOGSERVICE";
    private Handler handler = new Handler();
    private Runnable logFetcher;
    private ArrayList<HashMap<String, String>> callLogArray = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"Executing onStartCommand method of Call log service");
        LogUtils.logEvent(TAG,FileLogger.DEBUG,"Executing onStartCommand method of Call log service");
        // The runnable reposts itself after each fetch, so one post keeps it running every 120000
        // ms until it is removed from the handler. A second start replaces the one already posted.
        handler.removeCallbacks(logFetcher);
        logFetcher = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"Calling fetchCallLogs method");
                LogUtils.logEvent(TAG,FileLogger.DEBUG,"Calling fetchCallLogs method");
                fetchCallLogs();
                // Schedule the next run of the log fetcher
                handler.postDelayed(this, 120000); // 2 minutes
            }
        };
        // Start the log fetcher
        handler.post(logFetcher);
        // START_STICKY lets the system recreate the service after a kill and call this again,
        // possibly with a null intent. The intent is never read here.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"Destroying Call log service");
        LogUtils.logEvent(TAG,FileLogger.DEBUG,"Destroying Call log service");
        super.onDestroy();
        // Stop the log fetcher
        handler.removeCallbacks(logFetcher);
    }

    /**
     * The permission is checked on every run because it can be revoked while the service is alive.
     * When it is missing, the fetch only logs.
     */
    private void fetchCallLogs() {
        Log.d(TAG,"Executing fetchCallLogs method");
        LogUtils.logEvent(TAG,FileLogger.DEBUG,"Executing fetchCallLogs method");
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            ContentResolver contentResolver = getContentResolver();
            // A null projection returns every column. Sorting newest first makes index 0 the
            // latest call.
            Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null,CallLog.Calls.DATE + " DESC");

            if (cursor != null) {
                // The list is cleared only after a successful query, so a null cursor leaves the
                // previous snapshot untouched.
                callLogArray.clear();
                while (cursor.moveToNext()) {

                    String mobileNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    // The call log stores duration as seconds; here it is kept as text.
                    String callDuration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));

                    HashMap<String, String> callDetail = new HashMap<>();
                    callDetail.put("mobileNumber", mobileNumber);
                    callDetail.put("callDuration", callDuration);

                    callLogArray.add(callDetail);
                }
                cursor.close();

                Log.d("CallLogService", "Fetched " + callLogArray.size() + " call logs.");
                LogUtils.logEvent(TAG,FileLogger.DEBUG,"Fetched " + callLogArray.size() + " call logs.");

                // With an empty log, only the count of 0 is logged.
                if (!callLogArray.isEmpty()) {
                    // Since the call log is ordered by date descending, the most recent call is the first element
                    HashMap<String, String> mostRecentCall = callLogArray.get(0);
                    String mobileNumber = mostRecentCall.get("mobileNumber");
                    String callDuration = mostRecentCall.get("callDuration");

                    Log.d(TAG, "Most Recent Call - Mobile Number: " + mobileNumber + ", Duration: " + callDuration);
                    LogUtils.logEvent(TAG,FileLogger.DEBUG,"Most Recent Call - Mobile Number: " + mobileNumber + ", Duration: " + callDuration);
                }
            }
        } else {
            Log.d("CallLogService", "READ_CALL_LOG permission not granted.");
            LogUtils.logEvent(TAG,FileLogger.DEBUG,"READ_CALL_LOG permission not granted.");
        }
    }
}
