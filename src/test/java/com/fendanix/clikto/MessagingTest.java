/*
 * Tests the messaging chain. A data message to MyFirebaseMessagingService starts DialerService
 * with ACTION_OPEN_DIALER. DialerService starts CallLogService and leads to DialerActivity, which
 * places a call or opens the dialer. The chain stops at a notification when the service is
 * inactive or the overlay permission is missing. Web OTP and empty messages are shown as
 * notifications, and new tokens are stored and copied into the user's record. Each step is fed the
 * intent the previous step started, so the hops are checked one at a time.
 */
package com.fendanix.clikto;

import static com.fendanix.clikto.App.app;
import static com.fendanix.clikto.App.idle;
import static com.fendanix.clikto.App.prefs;
import static com.fendanix.clikto.App.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fendanix.clikto.activities.DialerActivity;
import com.fendanix.clikto.activities.HomeActivity;
import com.fendanix.clikto.services.CallLogService;
import com.fendanix.clikto.services.DialerBroadcastReceiver;
import com.fendanix.clikto.services.DialerService;
import com.fendanix.clikto.services.MyFirebaseMessagingService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * The number sent as phone_number and expected at the end as the tel: URI.
     */
    private static final String NUMBER = "+919811111111";

    /** The messaging host hands a message to the app's service. */
    private static void receive(String... keysAndValues) {
        // Arguments alternate between key and value; receive("phone_number", NUMBER) puts one
        // entry, and an odd count would index past the end.
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service is created for each message and handed a RemoteMessage built from the
        // bundle.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    private static Notification lastNotification() {
        // Checks only the notification posted with id 0.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** The broadcast that DialerService sends for the number. */
    private static void broadcast() {
        // Sent to the receiver class directly, with the action and extra named in the javadoc
        // above.
        app().sendBroadcast(new Intent("ACTION_OPEN_DIALER").setClass(app(), DialerBroadcastReceiver.class).putExtra("phone_number", NUMBER));
        idle();
    }

    /** DialerActivity as DialerBroadcastReceiver starts it for the number; returns what it started. */
    private static Intent dial() {
        broadcast();
        // Builds DialerActivity from the intent the receiver started and returns whatever it
        // started on create.
        return shadowOf(Robolectric.buildActivity(DialerActivity.class, shadowOf(app()).getNextStartedActivity()).create().get())
                .getNextStartedActivity();
    }

    @Test
    public void webNumberIsDialedThroughTheWholeChain() {
        // Grants every permission the chain checks, so each step goes on to the next.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
        // With a DialerService created, the message is forwarded to it; clearing the list makes
        // the next started service the one caused by the message.
        shadowOf(app()).clearStartedServices();

        receive("phone_number", NUMBER);
        Intent open = shadowOf(app()).getNextStartedService();
        assertEquals("ACTION_OPEN_DIALER", open.getAction());
        // Delivers the forwarded intent with start id 2.
        dialer.withIntent(open).startCommand(0, 2);
        // CallLogService is started first; DialerActivity only after the looper has run.
        assertEquals(CallLogService.class.getName(), started(shadowOf(app()).getNextStartedService()));
        idle();
        Intent dialerActivity = shadowOf(app()).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), started(dialerActivity));

        Intent call = shadowOf(Robolectric.buildActivity(DialerActivity.class, dialerActivity).create().get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + NUMBER, call.getDataString());
        // Exactly one tone is played before the call.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        DialerService.isStoppedByUser = true;
        dialer.destroy();
    }

    @Test
    public void withoutOverlayPermissionOnlyANotification() {
        broadcast();
        // Without overlay permission the receiver only posts this notification and starts no
        // activity.
        assertEquals("Permission not granted", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionOrLockedScreenDecideBetweenCallAndDialer() {
        ShadowSettings.setCanDrawOverlays(true);
        broadcast();
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class, shadowOf(app()).getNextStartedActivity()).create().get();
        // Without CALL_PHONE the activity asks for it; denying it, with request code 1, opens the
        // dialer instead of calling.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // On a locked screen the number is only dialed, unless allow_calling_on_lock_screen is
        // true, in which case it is called.
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals(Intent.ACTION_DIAL, dial().getAction());
        prefs().edit().putBoolean("allow_calling_on_lock_screen", true).commit();
        assertEquals(Intent.ACTION_CALL, dial().getAction());
    }

    @Test
    public void inactiveServiceNotifiesAndTheNotificationOpensHome() {
        receive("phone_number", NUMBER);
        Notification notification = lastNotification();
        // No DialerService exists in this test, so the message becomes a notification and nothing
        // is started.
        assertEquals("Inactive Service", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app()).getNextStartedService());
        // Tapping the notification opens HomeActivity.
        assertEquals(HomeActivity.class.getName(), started(shadowOf(notification.contentIntent).getSavedIntent()));
    }

    @Test
    public void webOtpAndEmptyMessagesAreNotified() {
        receive("web_otp", "482913");
        assertEquals("Clikdial Web OTP", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        // The notification text ends with the code that was received.
        assertTrue(lastNotification().extras.getString(Notification.EXTRA_TEXT).endsWith("482913"));

        // Only notification keys and no data keys, which yields the "Empty data" notification.
        receive("gcm.n.e", "1", "gcm.n.body", "hello");
        assertEquals("Empty data", lastNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenIsStoredAndWrittenToTheUsersRecord() {
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Before login the token goes to preferences only; the login below then copies it into the
        // new record as device_token.
        messaging.onNewToken("token-a");
        idle();
        assertEquals("token-a", prefs().getString("fcm_token", null));

        App.login("+919811111112");
        String record = "user_master/" + FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("token-a", App.read(record + "/device_token"));
        // Once a user exists, a new token updates both the preference and the record.
        messaging.onNewToken("token-b");
        idle();
        assertEquals("token-b", prefs().getString("fcm_token", null));
        assertEquals("token-b", App.read(record + "/device_token"));
    }
}
