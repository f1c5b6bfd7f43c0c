package com.fendanix.clikto.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.fendanix.clikto.R;
import com.fendanix.clikto.services.DialerService;
import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

/**
 * Base for screens with a toolbar and navigation drawer. The subclass layout must contain
 * drawer_layout and nav_view; toolbar may be absent.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * All subclasses share this prefs file; the keys used here are "mobile_number" and
     * "isLoggedIn".
     */
    protected static final String PREFS_NAME = "MyAppPrefs";

    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * Inflated in onCreate before any view lookup, so the drawer views must come from this layout.
     */
    protected abstract int getLayoutResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());

        // Initialize Toolbar
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Initialize DrawerLayout and NavigationView
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // Initialize ActionBarDrawerToggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        // Defer setup to the main thread
        runOnUiThread(() -> {
            // Handle navigation item selections
            setupDrawerContent(navigationView);
            // runOnUiThread runs the block at once when called on the main thread, as onCreate is,
            // so both setups finish before onCreate returns.
            updateAppVersion(navigationView);
        });

        // Add a global layout listener to ensure the menu is fully inflated
        navigationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself, so the user line is set only on the first layout pass;
            // a later change to the stored number shows only after the activity is recreated.
            @Override
            public void onGlobalLayout() {
                // Remove the listener to avoid multiple triggers
                navigationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Show the logged-in user's mobile number in the navigation drawer
                updateLoggedInUser(navigationView);
            }
        });
    }

    private void updateLoggedInUser(NavigationView navigationView) {
        // Retrieve the logged-in user's mobile number from shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no number stored, the item reads "Logged in as does_not_exist".
        String mobileNumber = sharedPreferences.getString("mobile_number", "does_not_exist");
        Log.d(TAG, "mobile number " + mobileNumber);
        // Find the menu item using its ID
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_logged_in_user);

        // Update the title
        if (menuItem != null) {
            Log.d(TAG, "MenuItem found. Setting title.");
            menuItem.setTitle("Logged in as " + mobileNumber);
        } else {
            Log.e(TAG, "MenuItem for logged-in user not found!");
        }
    }


    private void updateAppVersion(NavigationView navigationView) {
        Log.d(TAG, "Executing updateAppVersion");
        LogUtils.logEvent(TAG, FileLogger.INFO, "Executing updateAppVersion");
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            MenuItem versionItem = navigationView.getMenu().findItem(R.id.nav_app_version);
            // The title is the bare version name; the "Version: " prefix appears only in the log.
            versionItem.setTitle(String.format("%s", versionName));
            Log.d(TAG, "Fetched version " + String.format("Version: %s", versionName));
            LogUtils.logEvent(TAG, FileLogger.INFO, "Fetched version " + String.format("Version: %s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version item keeps the title it has in the menu.
            Log.e(TAG, "Could not fetch the name ", e);
            LogUtils.logEvent(TAG, FileLogger.ERROR, "Could not fetch the name " + e.getMessage());
        }
    }


    private void setupDrawerContent(NavigationView navigationView) {
        // Every selection closes the drawer and is reported as handled, including items with no
        // branch here.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            int id = menuItem.getItemId();

            if (id == R.id.nav_permissions) {
                Intent permissionIntent = new Intent(BaseActivity.this, PermissionActivity.class);
                startActivity(permissionIntent);
            } else if (id == R.id.nav_about_app) {
                // The web links come from string resources and open in whatever app handles
                // ACTION_VIEW for them.
                String aboutURL = getString(R.string.about_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(aboutURL));
                startActivity(intent);
            } else if (id == R.id.nav_help) {
                // Handle Help
                String helpURL = getString(R.string.help_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(helpURL));
                startActivity(intent);
            } else if (id == R.id.nav_feedback_support) {
                // Handle Feedback/Support
                String feedbackURL = getString(R.string.feedback_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(feedbackURL));
                startActivity(intent);
            } else if (id == R.id.nav_raise_ticket) {
                // Handle tickets
                String raiseTicketURL = getString(R.string.raise_ticket_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(raiseTicketURL));
                startActivity(intent);
            } else if (id == R.id.nav_terms_and_conditions) {
                String tnCURL = getString(R.string.terms_and_conditions_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(tnCURL));
                startActivity(intent);
            } else if (id == R.id.nav_logout) {
                logout();
            }

            drawerLayout.closeDrawers();
            return true;
        });
    }


    protected void stopForegroundDialerService() {
        Intent serviceIntent = new Intent(this, DialerService.class);
        stopService(serviceIntent);
    }

    /**
     * Returns null when no number is stored, which logout treats as nothing to update remotely.
     */
    protected String getMobileNumberFromSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getString("mobile_number", null);
    }


    /**
     * The dialer service is stopped first, so it stops even if the Firebase lookup fails or never
     * answers.
     */
    protected void logout() {

        stopForegroundDialerService();
        // Get a reference to the user_master table
        DatabaseReference userMasterRef = FirebaseDatabase.getInstance().getReference("user_master");

        // Retrieve the mobile number from shared preferences
        String mobileNumber = getMobileNumberFromSharedPreferences();

        // Only a stored number leads to a remote status update; the local reset and redirect run
        // in both branches.
        if (mobileNumber != null) {
            // Query to find the user based on mobile number
            userMasterRef.orderByChild("mobile_number").equalTo(mobileNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // User found, change the status to logged_out
                        for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                            // Every record matching the number is marked, so duplicate entries all
                            // become logged_out.
                            DatabaseReference userRef = userSnapshot.getRef();
                            // Each write runs on its own; the redirect below does not wait for any
                            // of them to complete.
                            userRef.child("status").setValue("logged_out").addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "User logged out successfully in Firebase");
                                    LogUtils.logEvent(TAG, FileLogger.INFO, "User logged out successfully in Firebase");
                                } else {
                                    Log.e(TAG, "Failed to update user status in Firebase");
                                    LogUtils.logEvent(TAG, FileLogger.ERROR, "Failed to update user status in Firebase");
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "User not found in Firebase");
                        LogUtils.logEvent(TAG, FileLogger.WARNING, "User not found in Firebase");
                    }

                    // Reset the local login state whether or not the user was found
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                    // Only the login flag is cleared; mobile_number stays stored.
                    editor.putBoolean("isLoggedIn", false); // Reset login state
                    editor.apply();

                    // Redirect to the main activity
                    Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
                    // logged-in screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // A cancelled query still resets the login state and returns to MainActivity.
                    Log.e(TAG, "Database error: " + databaseError.getMessage());
                    LogUtils.logEvent(TAG, FileLogger.ERROR, "Database error: " + databaseError.getMessage());
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean("isLoggedIn", false).apply();
                    Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            Log.e(TAG, "Mobile number is null");
            LogUtils.logEvent(TAG, FileLogger.WARNING, "Mobile number is null");

            // If mobile number is null, still reset the login state and redirect
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
            editor.putBoolean("isLoggedIn", false); // Reset login state
            editor.apply();

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }


}
