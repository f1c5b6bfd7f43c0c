/*
 * Handles Firebase Cloud Messaging callbacks: token refreshes and incoming messages. A new token
 * is kept in a static field, saved to the "MyAppPrefs" shared preferences, and then written to
 * every "user_master" database record whose mobile_number matches the number stored in the same
 * preferences. A data message carrying a non-empty phone_number starts DialerService in the
 * foreground with that number if DialerService reports itself running, and otherwise posts a
 * notification. A data message without phone_number is shown as a web OTP notification, and a
 * message with only a notification payload gets a fixed notification. Each step is logged both to
 * logcat and through LogUtils.
 */
package com.fendanix.clikto.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fendanix.clikto.R;
import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;
import com.fendanix.clikto.utilities.NotificationUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";
    /**
     * Set only in onNewToken, so it stays null in any process where no refresh has happened, even
     * though the token is also kept in preferences.
     */
    private static String fcmToken;
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // The token is stored in a static variable, so it can be accessed later
        fcmToken = token;

        Log.d(TAG, "Refreshed token: " + token);
        // Store the FCM token in shared preferences for future use
        LogUtils.logEvent(TAG,FileLogger.INFO,"Storing the token in shared prefs : "+ token);
        // This is the same preferences file that getMobileNumberFromSharedPreferences reads;
        // apply() writes to disk in the background and does not report failure.
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fcm_token", token);
        editor.apply();

        // The database update runs after the local save, so the token is kept on the device even
        // when no mobile number is stored or the remote write fails.
        updateToken(token);
    }

    // Update the token in Firebase
    private void updateToken(String newToken) {
        // The stored mobile number is the only key used to find the user's record; without it
        // nothing is written remotely and only a warning is logged.
        String mobileNumber = getMobileNumberFromSharedPreferences();
        if (mobileNumber != null) {
            // Selects the children of user_master whose mobile_number equals the stored number;
            // the single-value listener fires once with all matches and then detaches.
            FirebaseDatabase.getInstance().getReference("user_master")
                    .orderByChild("mobile_number")
                    .equalTo(mobileNumber)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // Every matching record is handled, so if several records share
                                // the number, each one gets the new token.
                                for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                                    String existingToken = userSnapshot.child("device_token").getValue(String.class);
                                    // A write is issued only when the stored token is missing or
                                    // different, so an unchanged token costs no database write.
                                    if (existingToken == null || !existingToken.equals(newToken)) {
                                        userSnapshot.getRef().child("device_token").setValue(newToken)
                                                .addOnCompleteListener(task -> {
                                                    if (task.isSuccessful()) {
                                                        Log.d(TAG, "Device token updated successfully in Firebase");
                                                        LogUtils.logEvent(TAG,FileLogger.INFO,"Device token updated successfully.");
                                                    } else {
                                                        Log.e(TAG, "Failed to update device token in Firebase");
                                                        LogUtils.logEvent(TAG,FileLogger.ERROR,"Failed to update device token in firebase.");
                                                    }
                                                })
                                                .addOnFailureListener(e -> {
                                                    Log.e(TAG, "Error updating device token " + e.getMessage(), e);
                                                    LogUtils.logEvent(TAG,FileLogger.ERROR,"Error updating device token in Firebase: " + e.getMessage());
                                                });
                                    } else {
                                        Log.d(TAG, "Device token is already up to date");
                                        LogUtils.logEvent(TAG,FileLogger.INFO,"Device token is already upto date");
                                    }
                                }
                            } else {
                                Log.e(TAG, "User not found in Firebase");
                                LogUtils.logEvent(TAG,FileLogger.WARNING,"User not found in firebase.");
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Log.e(TAG, "Database error: " + databaseError.getMessage());
                            LogUtils.logEvent(TAG,FileLogger.ERROR,"Database error: " + databaseError.getMessage());
                        }
                    });
        } else {
            Log.e(TAG, "Mobile number is null, cannot update token");
            LogUtils.logEvent(TAG,FileLogger.WARNING,"Mobile number is null, cannot update token.");
        }
    }

    private String getMobileNumberFromSharedPreferences() {
        // Get mobile number from shared preferences or other mechanism
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        // Returns null when no number was ever stored, which updateToken treats as no known user.
        return sharedPreferences.getString("mobile_number", null);
    }

    // Static method to access the token from other classes
    public static String getFcmToken() {
        // May return null; see the note on fcmToken.
        return fcmToken;
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        LogUtils.logEvent(TAG,FileLogger.INFO,"Firebase messaging service activated. Executing onMessageReceived() method");
        // Check if message contains a data payload
        if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
            // Message contains data, handle it accordingly
            Log.d(TAG, "Message data exists");
            LogUtils.logEvent(TAG,FileLogger.INFO,"Message data exists");
            String phoneNumber = remoteMessage.getData().get("phone_number");

            // An empty phone_number is treated the same as a missing one and falls through to the
            // OTP branch.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                // dialer
                Log.d(TAG,"Requesting to place call for "+phoneNumber);
                LogUtils.logEvent(TAG,FileLogger.INFO,"Requesting to place call for "+phoneNumber);

                // The dialer is started only while DialerService reports itself running; otherwise
                // the user gets a notification instead of a call.
                if (!DialerService.isServiceRunning()) {
                    Log.d(TAG,"DialerService is inactive, cannot process message.");
                    LogUtils.logEvent(TAG,FileLogger.INFO,"DialerService is inactive, cannot process message. Calling sendNotification.");
                    // The text passed here is the inactive-service string resource, which
                    // NotificationUtils compares against to attach a tap action that opens
                    // HomeActivity.
                    NotificationUtils.sendNotification(MyFirebaseMessagingService.this,"Inactive Service",getString(R.string.inactive_service_notification_message));
                } else {
                    Log.d(TAG,"Calling startForegroundDialerService method for number "+phoneNumber);
                    LogUtils.logEvent(TAG,FileLogger.INFO,"Calling startForegroundDialerService method for number "+phoneNumber);
                    startForegroundDialerService(phoneNumber);
                }

            } else {
                // Phone number is missing
                String webOtp = remoteMessage.getData().get("web_otp");
                Log.d(TAG,"Key phone_number does not exist. The user is trying to receive web related OTP");
                LogUtils.logEvent(TAG,FileLogger.INFO,"Key phone_number does not exist. The user is trying to receive web related OTP");
                // Any data message without a usable phone_number ends up here; if web_otp is also
                // absent, the concatenation puts the text "null" in the message.
                NotificationUtils.sendNotification(MyFirebaseMessagingService.this,"Clikdial Web OTP","Your OTP to login/register on web is "+webOtp);
            }
        } else if (remoteMessage.getNotification() != null) {
            // Message contains a notification payload but no data
            Log.d(TAG,"Message data does not exist, just sending notification");
            LogUtils.logEvent(TAG,FileLogger.INFO,"Message data does not exist, just sending notification");
            // Reached only when the data map is empty and a notification payload is present; the
            // payload's own title and body are not used.
            NotificationUtils.sendNotification(MyFirebaseMessagingService.this,"Empty data","You did not provide a phone number to place the call!");
        }
    }

    /**
     * Passes the number to DialerService as the "phone_number" extra on an ACTION_OPEN_DIALER
     * intent. Because it uses startForegroundService, DialerService must call startForeground
     * within the system's time limit.
     */
    private void startForegroundDialerService(String phoneNumber) {
        Log.d(TAG, "Executing startForegroundDialerService() method");
        LogUtils.logEvent(TAG,FileLogger.INFO,"Executing startForegroundDialerService() method");

        // Create intent for DialerService
        Intent serviceIntent = new Intent(this, DialerService.class);

        // Add action for ACTION_OPEN_DIALER
        Log.d(TAG, "Setting action ACTION_OPEN_DIALER on the created intent.");
        LogUtils.logEvent(TAG,FileLogger.INFO,"Setting action ACTION_OPEN_DIALER on the created intent and adding phone_number as extra on the created intent.");
        serviceIntent.setAction("ACTION_OPEN_DIALER");

        // Add phone number as an extra on the intent
        Log.d(TAG, "Adding phone_number as extra on the created intent.");
        LogUtils.logEvent(TAG,FileLogger.INFO,"Initiating DialerService as foreground service !");
        serviceIntent.putExtra("phone_number", phoneNumber);

        // Start DialerService as a foreground service
        startForegroundService(serviceIntent);
    }
}
