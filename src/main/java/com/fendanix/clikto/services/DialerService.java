package com.fendanix.clikto.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fendanix.clikto.R;
import com.fendanix.clikto.activities.HomeActivity;
import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that forwards dial requests to DialerBroadcastReceiver and keeps
 * CallLogService running. When destroyed without a user stop, it tries to bring itself back
 * through a broadcast and, failing that, an alarm.
 */
public class DialerService extends Service {
    /**
     * The static flags live only as long as the process, so they read false or their initial value
     * after the process is recreated.
     */
    private static boolean isServiceRunning = false;
    private static final String CHANNEL_ID = "DialerServiceChannel";
    private static final String TAG = "DialerService";
    /**
     * onDestroy reads this flag and then clears it, so one user stop suppresses exactly one
     * restart attempt.
     */
    public static boolean isStoppedByUser = false;
    /**
     * Nothing in this class sets this to false. The check 5 s after destroy treats true as the
     * restart broadcast not having arrived.
     */
    public static AtomicBoolean broadcastFailed = new AtomicBoolean(true);

    public static boolean isServiceRunning() {
        return isServiceRunning;
    }
    public DialerService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtils.logEvent(TAG,FileLogger.INFO,"Executing onStartCommand method.");
        // The intent is null when the system recreates the sticky service. That case falls through
        // to START_STICKY and relies on onCreate alone.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ACTION_OPEN_DIALER")) {
                Log.d(TAG, "The action has been received from FIREBASE SERVICE, initiating the broadcast.");
                LogUtils.logEvent(TAG,FileLogger.INFO,"The action has been received from FIREBASE SERVICE, initiating the broadcast.");
                String phoneNumber = intent.getStringExtra("phone_number");

                // A null or empty number skips both the log service and the broadcast.
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    Log.d(TAG, "Sending open dialer broadcast");
                    LogUtils.logEvent(TAG,FileLogger.INFO,"Sending open dialer broadcast");
                    startCallLogService();
                    sendOpenDialerBroadcast(phoneNumber);
                    return START_STICKY;
                }
            }else if(intent.getAction().equals("ACTION_START_FOREGROUND_SERVICE")){
                Log.d(TAG,"The action has been received from MAIN ACTIVITY!");
                LogUtils.logEvent(TAG,FileLogger.INFO,"The action has been received from MAIN ACTIVITY!");
                // onCreate already went foreground on first creation, so this branch mostly finds
                // the flag set.
                if(!isServiceRunning){
                    LogUtils.logEvent(TAG,FileLogger.INFO,"Foreground service is not running. Starting it and calling startCallLogService");
                    startCallLogService();
                    startForegroundService();
                }else {
                    Log.d(TAG, "Foreground service is already running.");
                    LogUtils.logEvent(TAG,FileLogger.INFO,"Foreground service is already running.");
                }
            }
        }
        // For other cases or if the action is not matched, return START_STICKY
        return START_STICKY;
    }
    /**
     * Since Android 8, getRunningServices reports only the caller's own services. That still
     * covers CallLogService, which belongs to this app.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startCallLogService() {
        Log.d(TAG, "Starting CallLogService from DialerService.");
        Log.d(TAG,"Checking for READ_CALL_LOG permission before starting CallLogService.");
        // Check for permission before starting the service
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "READ_CALL_LOG permission not granted.", Toast.LENGTH_SHORT).show();
        } else {

            // Skipping an already running CallLogService avoids another onStartCommand, which
            // would post another fetch loop.
            if (isServiceRunning(CallLogService.class)) {
                Log.d(TAG, "CallLogService is already running.");
            } else {
                Log.d(TAG, "Starting CallLogService from DialerService.");
                Intent serviceIntent = new Intent(this, CallLogService.class);
                startService(serviceIntent);
            }
            }
    }

    private void sendOpenDialerBroadcast(String phoneNumber) {
        Log.d(TAG,"Initiating Dialer Broadcast Receiver");
        LogUtils.logEvent(TAG, FileLogger.DEBUG,"Initiating Dialer broadcast Receiver");
        Intent broadcastIntent = new Intent(this, DialerBroadcastReceiver.class);
        Log.d(TAG,"Setting action ACTION_OPEN_DIALER and phone_number as extra on the broadcast intent");
        LogUtils.logEvent(TAG, FileLogger.DEBUG,"Setting action ACTION_OPEN_DIALER and phone_number as extra on the broadcast intent");
        // The explicit component plus this action must both match what DialerBroadcastReceiver
        // checks.
        broadcastIntent.setAction("ACTION_OPEN_DIALER");
        broadcastIntent.putExtra("phone_number", phoneNumber);
        LogUtils.logEvent(TAG, FileLogger.INFO,"Sending the broadcast intent");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        // Going foreground in onCreate covers every start path, including a system recreation with
        // no intent.
        super.onCreate();
        LogUtils.logEvent(TAG,FileLogger.INFO,"Executing onCreate method.");
        startCallLogService();
        startForegroundService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so the next creation sees the service as stopped and goes foreground
        // again.
        isServiceRunning = false;
        Intent serviceIntent = new Intent(this, CallLogService.class);
        stopService(serviceIntent);
        Log.d(TAG,"Service destroyed along with call log service");
        LogUtils.logEvent(TAG,FileLogger.INFO,"Service destroyed");
        // Refresh the service icon on the home page, if it is shown
        HomeActivity homeActivity = HomeActivityManager.getInstance().getHomeActivity();
        if (homeActivity != null) {
            Log.d(TAG,"Updating the service icon on home page");
            LogUtils.logEvent(TAG,FileLogger.DEBUG,"Updating the service icon on home page");
            homeActivity.updateServiceIcon();
        }

        broadcastFailed.set(true); // Reset flag to indicate broadcast failure

        // Send a broadcast to restart the service
        if(!isStoppedByUser) {
            Log.d(TAG,"The service wasn't stopped by user. Sending broadcast to restart service");
            LogUtils.logEvent(TAG,FileLogger.INFO,"The service wasn't stopped by user. Sending broadcast to restart service");
            Intent restartIntent = new Intent("ACTION_RESTART_SERVICE");
            // Only a broadcast aimed at this app reaches a receiver declared in its manifest.
            restartIntent.setPackage(getPackageName());
            sendBroadcast(restartIntent);
            Log.d(TAG,"Sending broadcast with intent ACTION_RESTART_SERVICE");
            LogUtils.logEvent(TAG,FileLogger.INFO,"Sending broadcast with intent ACTION_RESTART_SERVICE");

            // Use a handler to check if the broadcast was received within a certain timeframe
            new Handler().postDelayed(() -> {
                if (broadcastFailed.get()) {
                    // The flag was not cleared, so the broadcast didn't reach the receiver in time
                    Log.e(TAG, "Broadcast to restart service failed. Scheduling service restart with AlarmManager.");
                    LogUtils.logEvent(TAG,FileLogger.ERROR,"Broadcast to restart service failed. Scheduling service restart with AlarmManager.");
                    scheduleServiceRestart(this);
                } else {
                    // Broadcast was successful
                    Log.d(TAG, "Broadcast to restart service succeeded.");
                    LogUtils.logEvent(TAG,FileLogger.DEBUG,"Broadcast to restart service succeeded.");
                }
            }, 5000); // Check after 5 seconds
        }else {
            Log.d(TAG, "The service was stopped by user.");
            LogUtils.logEvent(TAG,FileLogger.DEBUG,"The service was stopped by user.");
            isStoppedByUser = false;
        }
    }
    /**
     * Request code 0 with the same action and FLAG_UPDATE_CURRENT means repeated calls replace one
     * alarm instead of stacking several.
     */
    public static void scheduleServiceRestart(Context context) {
        Log.d(TAG,"Executing scheduleServiceRestart");
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing scheduleServiceRestart");
        Intent intent = new Intent(context, ServiceRestartReceiver.class);
        intent.setAction("ACTION_RESTART_SERVICE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Set to trigger after 15 minutes and repeat every 15 minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        Log.d(TAG, "Service restart scheduled every 30 minutes");
        LogUtils.logEvent(TAG, FileLogger.INFO, "Service restart scheduled every 30 minutes");
    }

    private void startForegroundService() {
        LogUtils.logEvent(TAG, FileLogger.DEBUG, "startForegroundService() method executing.");
        // This guard makes repeated calls cheap and keeps a single foreground notification.
        if (!isServiceRunning) {
            isServiceRunning = true;
            LogUtils.logEvent(TAG, FileLogger.INFO, "Foreground service is off. Starting the foreground service.");
            Intent resultIntent = new Intent(this, HomeActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );

            Log.d(TAG,"Creating stop service intent");
            LogUtils.logEvent(TAG,FileLogger.DEBUG,"Creating stop service intent");
            // Direct approach using a BroadcastReceiver for stopping the service
            Intent stopServiceIntent = new Intent(this, StopServiceReceiver.class);
            stopServiceIntent.setAction("ACTION_STOP_SERVICE");
            LogUtils.logEvent(TAG,FileLogger.DEBUG,"Action set as ACTION_STOP_SERVICE on the stop service intent");
            // Request code 0 does not clash with the activity PendingIntent above, because the two
            // have different types.
            PendingIntent stopServicePendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,  // Request code for the PendingIntent
                    stopServiceIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );

            // Create the notification channel
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Dialer Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Dialer Service")
                    .setContentText("Service is running")
                    .setSmallIcon(R.drawable.clikdial_icon_5)
                    .setContentIntent(resultPendingIntent)
                    .addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Stop Service", stopServicePendingIntent));

            Notification notification = notificationBuilder.build();
            LogUtils.logEvent(TAG,FileLogger.INFO,"Foreground service started (noticeable in notification with stop service functionality)");
            // Start the service in the foreground
            startForeground(1, notification);
        }else{
            Log.d(TAG, "Foreground service is already running.");
            LogUtils.logEvent(TAG,FileLogger.INFO,"Foreground service is already running.");
        }

    }
}
