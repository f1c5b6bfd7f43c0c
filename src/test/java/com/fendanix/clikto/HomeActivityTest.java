/*
 * Robolectric tests that drive HomeActivity as a user would: the service toggle, the web
 * registration prompt, the overlay and dial-out permission items, the lock-screen calling setting,
 * the drawer links and header, and logout. Tests that need a signed-in user go through App.login,
 * so Firebase state and preferences are exactly what MainActivity leaves behind. Results are
 * checked by what the activity starts, stops, shows or stores, not by its internals.
 */
package com.fendanix.clikto;

import static com.fendanix.clikto.App.app;
import static com.fendanix.clikto.App.idle;
import static com.fendanix.clikto.App.prefs;
import static com.fendanix.clikto.App.select;
import static com.fendanix.clikto.App.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fendanix.clikto.activities.HomeActivity;
import com.fendanix.clikto.activities.MainActivity;
import com.fendanix.clikto.activities.PermissionActivity;
import com.fendanix.clikto.services.DialerService;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startAndStopSwitchTheDialerService() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Button toggle = home.findViewById(R.id.toggleServiceButton);
        // With no service listed as running, the screen starts in the stopped state.
        assertEquals("Start", toggle.getText().toString());
        assertEquals("Dialer Service - Stopped", ((TextView) home.findViewById(R.id.serviceStatusText)).getText().toString());

        toggle.performClick();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(DialerService.class.getName(), started(start));
        // Replays the start intent into a real DialerService to read the foreground notification
        // it posts; flags 0, start id 1.
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Dialer Service", notification.extras.getString(Notification.EXTRA_TITLE));

        // The screen shows Running only once the service appears in the system's running list, so
        // the list is set and the screen is created again.
        App.listRunning(DialerService.class);
        home = Robolectric.setupActivity(HomeActivity.class);
        toggle = home.findViewById(R.id.toggleServiceButton);
        assertEquals("Stop", toggle.getText().toString());
        assertEquals("Dialer Service - Running", ((TextView) home.findViewById(R.id.serviceStatusText)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.serviceStatusMessage)).getText().toString().endsWith("ACTIVE"));
        // Index 1 of the compound drawables is the top one.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(toggle.getCompoundDrawables()[1]).getCreatedFromResId());

        toggle.performClick();
        assertEquals(DialerService.class.getName(), started(shadowOf(app()).getNextStoppedService()));
        // The list is cleared and the service destroyed before idling; after that the same screen
        // shows stopped again, and nothing has been restarted.
        App.listRunning();
        service.destroy();
        idle();
        assertEquals("Start", toggle.getText().toString());
        assertEquals("Dialer Service - Stopped", ((TextView) home.findViewById(R.id.serviceStatusText)).getText().toString());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void registerOnWebIsOfferedOnceAfterRegistration() {
        HomeActivity home = App.login("+919800000011");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button must open base_url followed by "/login" in a browser.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(home.getString(R.string.base_url) + "/login", browse.getDataString());

        // Reset so that any new dialog would be seen; a second HomeActivity shows none, so the
        // prompt appears once.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(HomeActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void displayOverOtherAppsAsksForTheOverlayPermission() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        select(home, R.id.nav_display_over_other_apps);
        // Started for a result, so receiveResult can hand the user's answer back.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:com.fendanix.clikto", request.getDataString());

        // A cancelled result gives a toast, then app details settings, then the same overlay
        // request again, started in that order.
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Kindly grant permission to display/pop up the app over others", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(request, shadowOf(home).getNextStartedActivity());

        // Once overlays are allowed, the item only shows a toast and starts nothing.
        ShadowSettings.setCanDrawOverlays(true);
        select(home, R.id.nav_display_over_other_apps);
        assertEquals("Permission already granted", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void permissionToDialOutOpensTheVendorEditorOnXiaomiElseAppDetails() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        select(home, R.id.nav_permission_to_dial_out);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.fendanix.clikto", details.getDataString());

        // On Xiaomi the item opens the vendor permission editor and names this package in
        // extra_pkgname.
        ShadowBuild.setManufacturer("Xiaomi");
        select(home, R.id.nav_permission_to_dial_out);
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals("com.miui.permcenter.permissions.PermissionsEditorActivity", started(editor));
        assertEquals("com.fendanix.clikto", editor.getStringExtra("extra_pkgname"));

        // A Xiaomi phone without the vendor editor: app details.
        shadowOf(app()).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.fendanix.clikto")), settings);
        select(home, R.id.nav_permission_to_dial_out);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void lockScreenCallingIsOneSettingForDrawerAndCheckbox() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Unchecked by default; selecting the item sets both its check mark and the preference.
        assertFalse(App.menu(home).findItem(R.id.nav_allow_calling_on_lock_screen).isChecked());
        select(home, R.id.nav_allow_calling_on_lock_screen);
        assertTrue(App.menu(home).findItem(R.id.nav_allow_calling_on_lock_screen).isChecked());
        assertTrue(prefs().getBoolean("allow_calling_on_lock_screen", false));

        // PermissionActivity's checkbox reads the same preference; clicking it clears the
        // preference, and a new HomeActivity shows the item unchecked.
        CheckBox box = Robolectric.setupActivity(PermissionActivity.class).findViewById(R.id.checkbox_allow_calling_on_lock_screen);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(prefs().getBoolean("allow_calling_on_lock_screen", true));
        assertFalse(App.menu(Robolectric.setupActivity(HomeActivity.class)).findItem(R.id.nav_allow_calling_on_lock_screen).isChecked());
    }

    @Test
    public void drawerLinksOpenTheConfiguredUrls() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        for (int[] link : App.LINKS) {
            select(home, link[0]);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // Each link must open ACTION_VIEW on exactly its configured URL string.
            assertEquals(home.getString(link[1]), open.getDataString());
        }
    }

    @Test
    public void drawerShowsTheLoggedInNumberAndTheVersion() {
        HomeActivity home = App.login("+919800000012");
        // The drawer shows the number used to log in, and version "1.0".
        assertEquals("Logged in as +919800000012", App.menu(home).findItem(R.id.nav_logged_in_user).getTitle().toString());
        assertEquals("1.0", App.menu(home).findItem(R.id.nav_app_version).getTitle().toString());
    }

    @Test
    public void logoutMarksTheUserLoggedOutAndReturnsToLogin() {
        HomeActivity home = App.login("+919800000013");
        // The uid is kept before logout to build the record path checked below.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Before the write's completion is handed back, which offline never happens.
        App.menu(home).performIdentifierAction(R.id.nav_logout, 0);
        // The preference is cleared, the record's status is set, DialerService is stopped and
        // MainActivity is started, all without waiting for the write.
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        assertEquals("logged_out", App.read("user_master/" + uid + "/status"));
        assertEquals(DialerService.class.getName(), started(shadowOf(app()).getNextStoppedService()));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started(next));
        // Compared for equality, so any extra flag would fail this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutWithoutSignedInUserResetsLocally() {
        // No Firebase user remains, but the preference still says logged in; logout then only
        // warns and resets local state.
        FirebaseAuth.getInstance().signOut();
        prefs().edit().putBoolean("isLoggedIn", true).commit();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        select(home, R.id.nav_logout);
        assertEquals("User is not authenticated", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        assertEquals(MainActivity.class.getName(), started(shadowOf(home).getNextStartedActivity()));
    }
}
