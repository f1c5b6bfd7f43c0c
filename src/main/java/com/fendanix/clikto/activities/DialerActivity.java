/*
 * Takes a phone number from the launching intent and either places a call at once or hands the
 * number to the system dialer, then closes. onCreate reads the "phone_number" extra, checks
 * whether the keyguard is locked and routes to the locked or unlocked handler. Both handlers check
 * CALL_PHONE and, when it is missing, request it. Before asking, they record which handler asked
 * in isPermissionRequestedFromLockedScreen, so onRequestPermissionsResult can resume the same
 * branch. placeCall and openDialer both call finish, so the activity lives for one routing
 * decision.
 */
package com.fendanix.clikto.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

public class DialerActivity extends AppCompatActivity {

    private static final String TAG = "DialerActivity";
    /**
     * Ties each requestPermissions call to the matching branch in onRequestPermissionsResult; any
     * other code is ignored there.
     */
    private static final int REQUEST_CALL_PERMISSION = 1;
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 2;
    /**
     * Preference file and key read in both locked-screen paths; the lookup defaults to false, so
     * an unset key sends a locked-screen request to the dialer instead of a direct call.
     */
    private static final String PREFS_NAME = "MyAppPrefs";
    private static final String KEY_ALLOW_CALLING_ON_LOCK_SCREEN = "allow_calling_on_lock_screen";
    /**
     * Set once in onCreate and read later by placeCall and openDialer to build the tel: URI.
     */
    private String phoneNumber;

    private static String is_called_from = "";

    /**
     * The permission result arrives in a separate callback, so this flag carries the caller's
     * branch across it; each request path sets it just before asking.
     */
    private boolean isPermissionRequestedFromLockedScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Log.d(TAG, "Executing Dialer Activity onCreate method. Checking if intent is null.");
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing Dialer Activity onCreate method. Checking if intent is null.");

        if (intent != null) {
            phoneNumber = intent.getStringExtra("phone_number");

            // A null or empty number finishes the activity without showing anything or dialing.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                Log.d(TAG, "Dialer Activity started with phone number " + phoneNumber);
                LogUtils.logEvent(TAG, FileLogger.INFO, "Dialer Activity started with phone number: " + phoneNumber + ". Checking if screen is locked.");

                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean isLocked = keyguardManager.isKeyguardLocked();

                Log.d(TAG, "Checking if screen is locked");
                LogUtils.logEvent(TAG,FileLogger.INFO, "Checking if screen is locked");
                if (isLocked) {
                    // Locked and unlocked screens differ only in whether the stored preference is
                    // consulted before a direct call.
                    handleCallWithLockedScreen();
                } else {
                    handleCallWithUnlockedScreen();
                }
            } else {
                Log.e(TAG, "No phone number provided");
                LogUtils.logEvent(TAG, FileLogger.WARNING, "No phone number provided.");
                finish();
            }
        } else {
            Log.e(TAG, "Intent is null");
            LogUtils.logEvent(TAG, FileLogger.WARNING, "Intent is null.");
            finish();
        }
    }

    /**
     * A direct call on a locked screen needs both a granted CALL_PHONE and the preference set to
     * true; with the permission but not the preference, the number is only prefilled in the
     * dialer.
     */
    private void handleCallWithLockedScreen() {
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing handleCallWithLockedScreen method. Checking if permission granted.");
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            LogUtils.logEvent(TAG, FileLogger.INFO, "Permission is granted. Checking if checkbox is checked.");
            SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean allowCallingOnLockScreen = sharedPreferences.getBoolean(KEY_ALLOW_CALLING_ON_LOCK_SCREEN, false);

            if (allowCallingOnLockScreen) {
                LogUtils.logEvent(TAG, FileLogger.INFO, "Checkbox is checked. Calling placeCall method");
                placeCall();
            } else {
                LogUtils.logEvent(TAG, FileLogger.INFO, "Checkbox is not checked. Calling openDialer method");
                openDialer();
            }
        } else {
            LogUtils.logEvent(TAG, FileLogger.INFO, "Permission is not granted. Requesting permission.");
            // Must be set before the request, because onRequestPermissionsResult reads it to
            // choose between the preference check and a direct call.
            isPermissionRequestedFromLockedScreen = true;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.CALL_PHONE},
                    REQUEST_CALL_PERMISSION
            );
        }
    }

    private void handleCallWithUnlockedScreen() {
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing handleCallWithUnlockedScreen method. Checking for permissions.");
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            LogUtils.logEvent(TAG, FileLogger.INFO, "Permission is granted, calling placeCall method.");
            placeCall();
        } else {
            LogUtils.logEvent(TAG, FileLogger.INFO, "Permission is not granted. Requesting permission.");
            // Reset to false explicitly so a value left from an earlier locked-screen request
            // cannot send this path through the preference check.
            isPermissionRequestedFromLockedScreen = false;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.CALL_PHONE},
                    REQUEST_CALL_PERMISSION
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing onActivityResult method");
        // On a granted overlay result the locked-screen handler runs again, which still checks
        // CALL_PHONE and the preference; a denial falls back to the dialer.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
                Log.d(TAG, "Overlay permission granted");
                LogUtils.logEvent(TAG, FileLogger.INFO, "Overlay permission granted");
                handleCallWithLockedScreen();
            } else {
                Log.d(TAG, "Overlay permission denied. Opening dialer.");
                LogUtils.logEvent(TAG, FileLogger.INFO, "Overlay permission denied. Opening dialer.");
                openDialer();
            }
        }
    }

    private void openDialer() {
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing openDialer method.");
        // ACTION_DIAL only fills in the number in the dialer and needs no CALL_PHONE, so it is the
        // fallback for every denied or unchecked case.
        Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
        dialerIntent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(dialerIntent);
        finish();
    }

    private void placeCall() {
        // Sounds an alert on the alarm stream at full volume for 2000 ms before the call starts.
        ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        toneGen1.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 2000);
        // Release is posted to the main looper after the same 2000 ms, so the tone is not cut
        // short. It still runs after finish below, because the handler is not tied to the
        // activity.
        new Handler(Looper.getMainLooper()).postDelayed(toneGen1::release, 2000);

        // ACTION_CALL dials straight away and requires CALL_PHONE. Every caller reaches this only
        // after that permission has been checked or granted.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        Log.d(TAG, "Intent created. Placing the call");
        LogUtils.logEvent(TAG, FileLogger.INFO, "Intent created. Placing the call");
        startActivity(callIntent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CALL_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and opens the dialer.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.logEvent(TAG, FileLogger.INFO, "CALL_PHONE permission granted");
                // Permission granted, handle based on origin of request
                if (isPermissionRequestedFromLockedScreen) {
                    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    boolean allowCallingOnLockScreen = sharedPreferences.getBoolean(KEY_ALLOW_CALLING_ON_LOCK_SCREEN, false);

                    if (allowCallingOnLockScreen) {
                        LogUtils.logEvent(TAG, FileLogger.INFO, "Checkbox is checked. Calling placeCall method.");
                        placeCall();
                    } else {
                        LogUtils.logEvent(TAG, FileLogger.INFO, "Checkbox is not checked. Calling openDialer method.");
                        openDialer();
                    }
                } else {
                    LogUtils.logEvent(TAG, FileLogger.INFO, "Permission was requested from unlocked screen. Calling placeCall method.");
                    placeCall();
                }
            } else {
                LogUtils.logEvent(TAG, FileLogger.INFO, "CALL_PHONE permission denied. Calling openDialer method.");
                openDialer();
            }
        }
    }

    /**
     * Shows the message for the long toast duration, using this activity as the context.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
