/*
 * Main screen after sign-in: it starts and stops DialerService from one toggle button and mirrors
 * the service's state in the button icon, label and two status texts. A navigation drawer opens
 * permission screens, system or Xiaomi settings pages, help links in the browser, and a
 * lock-screen calling switch stored in the "MyAppPrefs" preferences. On creation it may also show
 * a one-time prompt to register on the web. Logout stops the service, clears the local login flag
 * and restarts the task at MainActivity.
 */
package com.fendanix.clikto.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.fendanix.clikto.R;
import com.fendanix.clikto.services.DialerService;
import com.fendanix.clikto.services.HomeActivityManager;
import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

/**
 * Every preference read or written here goes to the PREFS_NAME file, which PermissionActivity also
 * reads for the lock-screen calling key.
 */
public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Request code for the overlay settings screen; onActivityResult reacts only to this value.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 1234;
    private TextView serviceStatusText;
    private TextView serviceStatusMessage;
    private Button toggleServiceButton;
    /**
     * Icons, titles and status texts are built once in onCreate so updateServiceIcon only swaps
     * them on each state change.
     */
    private Drawable serviceRunningIcon;
    private Drawable serviceStoppedIcon;
    private String serviceRunningTitle;
    private String serviceStoppedTitle;
    private SpannableString activeSpannable;
    private SpannableString inactiveSpannable;
    private static final String PREFS_NAME = "MyAppPrefs";
    /**
     * Same key as in PermissionActivity, so the drawer item and that screen's checkbox read and
     * write one shared setting.
     */
    private static final String KEY_ALLOW_CALLING_ON_LOCK_SCREEN = "allow_calling_on_lock_screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing HomeActivity");

        setContentView(R.layout.activity_home);

        // Gives this activity to the HomeActivityManager singleton; updateServiceIcon is public so
        // it can be called from outside this class.
        HomeActivityManager.getInstance().setHomeActivity(this);

        // Setup drawer layout
        drawerLayout = findViewById(R.id.drawer_layout);

        // Setup toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toolbar's drawer icon to whether the drawer is open or closed when the
        // activity starts.
        drawerToggle.syncState();

        // Setup navigation view
        navigationView = findViewById(R.id.nav_view);

        int menuSize = navigationView.getMenu().size();
        Log.d(TAG, "Menu item count: " + menuSize);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written, so the drawer item starts
        // unchecked on first run.
        boolean isAllowCallingOnLockScreenEnabled = sharedPreferences.getBoolean(KEY_ALLOW_CALLING_ON_LOCK_SCREEN, false);

        navigationView.getMenu().findItem(R.id.nav_allow_calling_on_lock_screen).setChecked(isAllowCallingOnLockScreenEnabled);

        toggleServiceButton = findViewById(R.id.toggleServiceButton);
        serviceStatusText = findViewById(R.id.serviceStatusText);
        serviceStatusMessage = findViewById(R.id.serviceStatusMessage);

        serviceRunningIcon = ContextCompat.getDrawable(this, android.R.drawable.ic_media_pause);
        serviceStoppedIcon = ContextCompat.getDrawable(this, android.R.drawable.ic_media_play);

        serviceRunningTitle = "Dialer Service - Running";
        serviceStoppedTitle = "Dialer Service - Stopped";

        // Span bounds are character offsets into this exact text: 72 to 78 covers the six letters
        // of "ACTIVE", the text's full length being 78. Changing the wording means recomputing
        // them, because setSpan throws when a bound is past the end.
        activeSpannable = new SpannableString("Use of web to dial out/copy-paste-dial a number from your mobile is now ACTIVE");
        activeSpannable.setSpan(new ForegroundColorSpan(Color.GREEN), 72, 78, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        activeSpannable.setSpan(new UnderlineSpan(), 72, 78, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Here 31 to 42 covers the eleven letters of "DEACTIVATED", ending at the text's length of
        // 42.
        inactiveSpannable = new SpannableString("Call to mobile from web is now DEACTIVATED");
        inactiveSpannable.setSpan(new ForegroundColorSpan(Color.RED), 31, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        inactiveSpannable.setSpan(new UnderlineSpan(), 31, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Show the current service state and handle the toggle button click
        updateServiceIcon();
        toggleServiceButton.setOnClickListener(v -> toggleDialerService());

        // Set the app version
        updateAppVersion(navigationView);

        // Set the logged in user
        updateLoggedInUser(navigationView);

        // Handle navigation item clicks
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();

            if (id == R.id.nav_permissions) {
                startActivity(new Intent(HomeActivity.this, PermissionActivity.class));
            } else if (id == R.id.nav_display_over_other_apps) {
                LogUtils.logEvent(TAG, FileLogger.INFO, "User trying to set display over other apps setting.");
                if (!hasOverlayPermission()) {
                    requestOverlayPermission();
                } else {
                    Log.d(TAG, "Permission to display over other apps is already granted.");
                    LogUtils.logEvent(TAG, FileLogger.INFO, "Permission to display over other apps is already granted.");
                    showToast("Permission already granted");
                }
            } else if (id == R.id.nav_permission_to_dial_out) {
                if (isMIUI()) {
                    openMIUILockScreenSettings();
                } else {
                    openAppSettings();
                }
            }
            // Checkbox
            else if (id == R.id.nav_allow_calling_on_lock_screen) {
                // The menu item is not toggled for us, so its old state is flipped by hand. For
                // example, stored false shows unchecked; one tap sets it to true and saves true.
                boolean isChecked = !item.isChecked();
                item.setChecked(isChecked);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(KEY_ALLOW_CALLING_ON_LOCK_SCREEN, isChecked);
                // apply writes to disk in the background; the in-memory preferences already hold
                // the new value when the next read happens.
                editor.apply();

                LogUtils.logEvent(TAG, FileLogger.INFO, "Allow calling on lock screen setting changed: " + isChecked);
                Toast.makeText(HomeActivity.this, "Allow calling on lock screen: " + (isChecked ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.nav_about_app) {
                String URL = getString(R.string.about_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(URL));
                startActivity(browserIntent);
            } else if (id == R.id.nav_help) {
                String URL = getString(R.string.help_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(URL));
                startActivity(browserIntent);
            } else if (id == R.id.nav_feedback_support) {
                String URL = getString(R.string.feedback_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(URL));
                startActivity(browserIntent);
            } else if (id == R.id.nav_raise_ticket) {
                String URL = getString(R.string.raise_ticket_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(URL));
                startActivity(browserIntent);
            } else if (id == R.id.nav_terms_and_conditions) {
                String URL = getString(R.string.terms_and_conditions_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(URL));
                startActivity(browserIntent);
            } else if (id == R.id.nav_logout) {
                logout();
            }

            // The drawer is closed after any item, including ones that start another screen;
            // returning true marks the item as handled.
            drawerLayout.closeDrawers();
            return true;
        });

        // Runs last, so a registration prompt opens over a screen that is already built.
        checkRegistrationStatus();
    }

    /**
     * Three cases: key missing or key false does nothing but log; key true shows the prompt once.
     */
    private void checkRegistrationStatus () {
        // Get SharedPreferences instance
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences.contains("has_registered")) {
            boolean hasRegistered = sharedPreferences.getBoolean("has_registered", false);
            if (hasRegistered) {
                Log.d(TAG, "User is registered");
                LogUtils.logEvent(TAG, FileLogger.INFO, "User is registered");
                displayAlertDialog();

                // Remove the "has_registered" key so the dialog is shown only once
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // show() does not block, so the key is removed right away whichever button is
                // pressed later. The next onCreate then finds the key missing and shows no prompt.
                editor.remove("has_registered");
                editor.apply();
            } else {
                Log.d(TAG, "has_registered key exists and is false, no action taken.");
                LogUtils.logEvent(TAG, FileLogger.INFO, "has_registered key exists and is false, no action taken.");
            }
        } else {
            // Handle case where "has_registered" key does not exist
            Log.d(TAG, "Registration status not found, no action taken.");
            LogUtils.logEvent(TAG, FileLogger.INFO, "Registration status not found, no action taken.");
        }
    }

    private void displayAlertDialog() {
        // setCancelable(false) means only the two buttons can dismiss the dialog; back and outside
        // taps do not.
        new AlertDialog.Builder(this)
                .setTitle("Register on web ?")
                .setMessage("Register on web to complete setup!")
                .setCancelable(false)
                .setPositiveButton("Open", (dialog, which) -> {
                    Log.d(TAG, "Calling openWebsite method");
                    LogUtils.logEvent(TAG, FileLogger.INFO, "Calling openWebsite method");
                    openWebsite();
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    Log.d(TAG, "User chose to not open open the browser");
                    LogUtils.logEvent(TAG, FileLogger.INFO, "User chose to not open open the browser");
                })
                .show();
    }

    private void openWebsite() {
        showToast("Registered successfully ! Navigating to website for web registration");
        // The login path is appended to the base_url resource, and the result opens in whatever
        // app handles ACTION_VIEW for it.
        String url = getString(R.string.base_url) + "/login" ;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void updateLoggedInUser(NavigationView navigationView) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // With no stored number the drawer reads "Logged in as does_not_exist".
        String mobileNumber = sharedPreferences.getString("mobile_number", "does_not_exist");

        MenuItem loggedInUserItem = navigationView.getMenu().findItem(R.id.nav_logged_in_user);
        loggedInUserItem.setTitle(String.format("Logged in as %s", mobileNumber));
    }

    /**
     * Shows the bare version name from the package manager in the drawer's version item. If the
     * lookup fails, the error is logged and the item keeps the title from the menu resource.
     */
    private void updateAppVersion(NavigationView navigationView) {

        Log.d(TAG, "Executing updateAppVersion");
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing updateAppVersion");
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            MenuItem versionItem = navigationView.getMenu().findItem(R.id.nav_app_version);
            versionItem.setTitle(String.format("%s", versionName));
            Log.d(TAG, "Fetched version " + String.format("Version: %s", versionName));
            LogUtils.logEvent(TAG, FileLogger.INFO, "Fetched version " + String.format("Version: %s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not fetch the name ", e);
            LogUtils.logEvent(TAG, FileLogger.ERROR, "Could not fetch the name " + e.getMessage());
        }
    }

    private void toggleDialerService() {
        LogUtils.logEvent(TAG, FileLogger.INFO, "User trying to toggle the foreground service");
        // The decision rests on the live service list, not on a stored flag, so the button stays
        // correct after the service is stopped from elsewhere.
        if (isServiceRunning(DialerService.class)) {
            // Stop the service
            Log.d(TAG, "Stopping DialerService");
            LogUtils.logEvent(TAG, FileLogger.INFO, "Stopping DialerService");
            stopService(new Intent(this, DialerService.class));
            Toast.makeText(HomeActivity.this, "DialerService stopped", Toast.LENGTH_SHORT).show();

            // Set the flag to indicate the user stopped the service manually
            DialerService.isStoppedByUser = true;
        } else {
            // Start the service
            Log.d(TAG, "Starting DialerService");
            LogUtils.logEvent(TAG, FileLogger.INFO, "Starting DialerService");
            Intent serviceIntent = new Intent(this, DialerService.class);
            serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
            // The ACTION_START_FOREGROUND_SERVICE action is sent with the start request.
            startForegroundService(serviceIntent);
            Toast.makeText(HomeActivity.this, "DialerService started", Toast.LENGTH_SHORT).show();
        }
        // Update the icon and text dynamically
        updateServiceIcon();
    }

    /**
     * Public, so code outside this class can refresh the button once the service's state changes.
     */
    public void updateServiceIcon() {
        if (isServiceRunning(DialerService.class)) {
            toggleServiceButton.setCompoundDrawablesWithIntrinsicBounds(null, serviceRunningIcon, null, null);
            toggleServiceButton.setText("Stop");
            serviceStatusText.setText(serviceRunningTitle);
            serviceStatusMessage.setText(activeSpannable);
        } else {
            toggleServiceButton.setCompoundDrawablesWithIntrinsicBounds(null, serviceStoppedIcon, null, null);
            toggleServiceButton.setText("Start");
            serviceStatusText.setText(serviceStoppedTitle);
            serviceStatusMessage.setText(inactiveSpannable);
        }
    }

    /**
     * Unlike updateAppVersion, this builds the title through the app_version format string, and it
     * does nothing when the menu has no version item.
     */
    private void setVersionNameInMenu() {
        MenuItem versionItem = navigationView.getMenu().findItem(R.id.nav_app_version);
        if (versionItem != null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionName = pInfo.versionName;
                versionItem.setTitle(getString(R.string.app_version, versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the fully qualified class name with each running service's component class name and
     * returns false when none match. On current Android versions getRunningServices lists only
     * this app's own services.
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

    /**
     * A case-insensitive manufacturer check, so "Xiaomi" and "XIAOMI" both take the MIUI paths.
     */
    private boolean isMIUI() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * First tries the Xiaomi permission editor for this package by naming its component directly.
     * If that activity does not exist, it falls back to the standard app details page, and a
     * failure there is only logged.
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
            // If the MIUI activity is not found, fall back to the standard app settings
            Intent generalIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            generalIntent.setData(Uri.parse("package:" + getPackageName()));
            try {
                startActivity(generalIntent);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to open standard app settings", ex);
                LogUtils.logEvent(TAG, FileLogger.ERROR, "Failed to open standard app settings: " + ex.getMessage());            }
        }
    }

    /**
     * Asks the system each time instead of caching the answer, because the user can revoke the
     * permission in settings at any moment.
     */
    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * On Xiaomi devices the permission editor is started without a request code, so
     * onActivityResult never runs for that path. Elsewhere the system overlay page is opened for
     * this package and its return is handled below.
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
        // The permission is checked again directly instead of trusting resultCode. When it is
        // still denied, the user is sent on to the app details settings.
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

    /**
     * Opens this app's system details page. FLAG_ACTIVITY_NEW_TASK launches it as its own task.
     */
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

    /**
     * Stops the service, then marks the user logged out on the server. Local state is cleared and
     * the user returns to MainActivity at once, without waiting for that write, which never
     * completes while the device is offline. With no signed-in user, only the local reset happens.
     */
    private void logout() {
        // Stops the service first, so it is no longer running when the activity finishes below.
        stopForegroundDialerService();  // Stop the foreground service

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        if (firebaseUser != null) {
            String uid = firebaseUser.getUid();
            Log.d(TAG, "user uid " + uid);

            LogUtils.logEvent(TAG, FileLogger.DEBUG, "user uid " + uid);

            // Get a reference to the Realtime Database
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            // The status is written under user_master/<uid>/status, keyed by the Firebase Auth
            // uid.
            DatabaseReference databaseReference = database.getReference("user_master").child(uid);

            // Update the 'status' field to 'logged_out'
            databaseReference.child("status").setValue("logged_out")
                    .addOnCompleteListener(task -> {
                        // Both listeners only log, so a failed write never changes what the user
                        // sees.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "User logged out successfully in Firebase");
                        } else {
                            Log.e(TAG, "Failed to update user status in Firebase");
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Error updating user status: " + e.getMessage());
                    });

            // Clear login state in SharedPreferences
            SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Only isLoggedIn is reset here; mobile_number and the other preferences stay in
            // place.
            editor.putBoolean("isLoggedIn", false);
            editor.apply();

            // Navigate back to MainActivity
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from MainActivity cannot
            // return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        } else {
            // The user is not authenticated. Handle accordingly.
            Log.e(TAG, "User is not authenticated");
            // Same local reset as after starting the server write, but with no database update.
            showToast("User is not authenticated");

            // Clear login state in SharedPreferences
            SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isLoggedIn", false);
            editor.apply();

            // Navigate back to MainActivity
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Unlike toggleDialerService, this neither sets DialerService.isStoppedByUser nor refreshes
     * the button, since it is called only while logging out.
     */
    private void stopForegroundDialerService() {
        Intent stopServiceIntent = new Intent(HomeActivity.this, DialerService.class);
        stopService(stopServiceIntent);
    }

    private String getMobileNumberFromSharedPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Returns null rather than a placeholder when no number is stored, which differs from the
        // default used in updateLoggedInUser.
        return sharedPreferences.getString("mobile_number", null);
    }
}
