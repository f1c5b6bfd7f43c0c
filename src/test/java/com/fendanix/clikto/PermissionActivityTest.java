/*
 * Tests PermissionActivity as it is reached from HomeActivity and used directly. Its drawer must
 * show the same header as HomeActivity's, and logging out from it must have the same effects:
 * service stopped, status set in the record, flag cleared, login screen started on a new task. Its
 * buttons use the drawer item ids and behave like those drawer items: the overlay request with its
 * cancel fallback, the dial-out settings and the link items.
 */
package com.fendanix.clikto;

import static com.fendanix.clikto.App.app;
import static com.fendanix.clikto.App.prefs;
import static com.fendanix.clikto.App.select;
import static com.fendanix.clikto.App.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;

import com.fendanix.clikto.activities.HomeActivity;
import com.fendanix.clikto.activities.MainActivity;
import com.fendanix.clikto.activities.PermissionActivity;
import com.fendanix.clikto.services.DialerService;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void permissionsItemOpensTheScreenWhoseDrawerLogsOut() {
        HomeActivity home = App.login("+919800000021");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The permissions item opens PermissionActivity.
        select(home, R.id.nav_permissions);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started(open));

        // Built from the intent HomeActivity started, as after a real tap.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, open).setup().get();
        Menu menu = App.menu(screen);
        // Same header as HomeActivity: the logged-in number and version "1.0".
        assertEquals("Logged in as +919800000021", menu.findItem(R.id.nav_logged_in_user).getTitle().toString());
        assertEquals("1.0", menu.findItem(R.id.nav_app_version).getTitle().toString());

        // Logging out here must match HomeActivity's logout on every point checked below.
        select(screen, R.id.nav_logout);
        assertEquals(DialerService.class.getName(), started(shadowOf(app()).getNextStoppedService()));
        assertEquals("logged_out", App.read("user_master/" + uid + "/status"));
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started(next));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void buttonsAndDrawerOfThePermissionScreen() {
        PermissionActivity screen = Robolectric.setupActivity(PermissionActivity.class);
        // The screen's buttons reuse the drawer item ids, so they are found and clicked by those
        // ids.
        screen.findViewById(R.id.nav_display_over_other_apps).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        // A cancelled overlay request gives the toast, then opens app details.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Kindly grant permission to display/pop up the app over others", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        screen.findViewById(R.id.nav_display_over_other_apps).performClick();
        assertEquals("Permission already granted", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.nav_permission_to_dial_out).performClick();
        // On the default manufacturer the dial-out button opens settings for this package.
        assertEquals("package:com.fendanix.clikto", shadowOf(screen).getNextStartedActivity().getDataString());

        // The drawer link items open the same URLs as on HomeActivity.
        for (int[] link : App.LINKS) {
            select(screen, link[0]);
            assertEquals(screen.getString(link[1]), shadowOf(screen).getNextStartedActivity().getDataString());
        }

        // With no stored number only the local state is reset.
        prefs().edit().putBoolean("isLoggedIn", true).commit();
        select(screen, R.id.nav_logout);
        // The flag is cleared and MainActivity is started even though no user is stored.
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        assertEquals(MainActivity.class.getName(), started(shadowOf(screen).getNextStartedActivity()));
    }
}
