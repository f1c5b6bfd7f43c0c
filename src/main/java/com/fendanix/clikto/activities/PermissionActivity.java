/*
 * Standalone settings screen with three options: the overlay permission, the dial-out settings
 * page, and a lock-screen calling checkbox. The base class supplies the layout through
 * getLayoutResourceId. The checkbox reads and writes the same preference key that HomeActivity's
 * drawer item uses, so a change on either screen shows up on the other the next time it loads. The
 * overlay and settings helpers behave the same as HomeActivity's helpers of the same names.
 */
package com.fendanix.clikto.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fendanix.clikto.R;
import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

public class PermissionActivity extends BaseActivity {

    private static final String TAG = "PermissionActivity";
    /**
     * Same value as HomeActivity's request code; each activity receives only the results of the
     * screens it started itself.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 1234;
    private CheckBox checkboxAllowCallingOnLockScreen;
    private SharedPreferences sharedPreferences;
    /**
     * Must stay equal to HomeActivity's key so both screens share one setting.
     */
    private static final String KEY_ALLOW_CALLING_ON_LOCK_SCREEN = "allow_calling_on_lock_screen";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_permission;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PREFS_NAME is inherited, not declared in this class, and it names the same file
        // HomeActivity uses.
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Set click listeners for permission options
        findViewById(R.id.nav_display_over_other_apps).setOnClickListener(v -> {
            LogUtils.logEvent(TAG, FileLogger.INFO, "User trying to set display over other apps setting.");
            if (!hasOverlayPermission()) {
                requestOverlayPermission();
            } else {
                LogUtils.logEvent(TAG, FileLogger.INFO, "Permission to display over other apps is already granted.");
                showToast("Permission already granted");
            }
        });

        findViewById(R.id.nav_permission_to_dial_out).setOnClickListener(v -> {
            if (isMIUI()) {
                openMIUILockScreenSettings();
            } else {
                openAppSettings();
            }
        });

        // Setup for checkbox option
        checkboxAllowCallingOnLockScreen = findViewById(R.id.checkbox_allow_calling_on_lock_screen);
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean isAllowCallingOnLockScreenEnabled = sharedPreferences.getBoolean(KEY_ALLOW_CALLING_ON_LOCK_SCREEN, false);
        // The stored value is restored before the listener is attached, so loading the screen
        // neither writes the preference again nor shows a toast.
        checkboxAllowCallingOnLockScreen.setChecked(isAllowCallingOnLockScreenEnabled);

        // Runs on every change made by the user and saves it at once, so this screen has no
        // separate save step.
        checkboxAllowCallingOnLockScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_ALLOW_CALLING_ON_LOCK_SCREEN, isChecked);
            editor.apply();

            LogUtils.logEvent(TAG, FileLogger.INFO, "Allow calling on lock screen setting changed: " + isChecked);
            Toast.makeText(PermissionActivity.this, "Allow calling on lock screen: " + (isChecked ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
        });
    }

    private void openAppSettings() {
        Log.d(TAG, "Executing openAppSettings method");
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing openAppSettings method");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private boolean isMIUI() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Tries the Xiaomi permission editor first and falls back to the app details page if it is
     * missing. A failure in the fallback is only logged.
     */
    private void openMIUILockScreenSettings() {
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing open MIUI settings method.");
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", getPackageName());
        try {
            LogUtils.logEvent(TAG, FileLogger.INFO, "Opening MIUI targeted setting.");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "MIUI Security Center not found", e);
            LogUtils.logEvent(TAG, FileLogger.INFO, "MIUI security center not found. Opening standard app settings");
            Intent generalIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            generalIntent.setData(Uri.parse("package:" + getPackageName()));
            try {
                startActivity(generalIntent);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to open standard app settings", ex);
                LogUtils.logEvent(TAG, FileLogger.ERROR, "Failed to open standard app settings: " + ex.getMessage());
            }
        }
    }

    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * The Xiaomi branch starts without a request code, so onActivityResult below runs only for the
     * system overlay page.
     */
    private void requestOverlayPermission() {
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing requestOverlayPermission() method");
        if (isMIUI()) {
            LogUtils.logEvent(TAG, FileLogger.INFO, "Calling open MIUI settings method.");
            openMIUILockScreenSettings();
        } else {
            LogUtils.logEvent(TAG, FileLogger.INFO, "Creating intent to request permission!");
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; the permission itself is checked again, and when it is still
        // denied the user is sent to the app details settings.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (hasOverlayPermission()) {
                Log.d(TAG, "Permission granted to display over other apps.");
                LogUtils.logEvent(TAG, FileLogger.INFO, "Permission granted to display over other apps");
            } else {
                Log.d(TAG, "Permission denied to display over other apps.");
                LogUtils.logEvent(TAG, FileLogger.INFO, "Permission denied to display over other apps");
                showToast("Kindly grant permission to display/pop up the app over others");
                openAppSettings();
            }
        }
    }
}
