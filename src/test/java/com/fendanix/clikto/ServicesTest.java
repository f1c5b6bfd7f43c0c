package com.fendanix.clikto;

import static com.fendanix.clikto.App.app;
import static com.fendanix.clikto.App.idle;
import static com.fendanix.clikto.App.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.fendanix.clikto.activities.HomeActivity;
import com.fendanix.clikto.services.CallLogService;
import com.fendanix.clikto.services.CallTrackerService;
import com.fendanix.clikto.services.DialerService;
import com.fendanix.clikto.services.ServiceRestartReceiver;
import com.fendanix.clikto.utilities.CallDurationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
    }

    private static void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        idle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    @Test
    public void stopServiceActionIsAUserStop() throws Exception {
        ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
        shadowOf(app()).clearStartedServices();
        Notification notification = shadowOf(dialer.get()).getLastForegroundNotification();
        assertEquals("Stop Service", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(DialerService.class.getName(), started(shadowOf(app()).getNextStoppedService()));

        dialer.destroy();
        advance(Duration.ofSeconds(5));
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void destroyWithoutUserStopRestartsTheService() {
        Robolectric.buildService(DialerService.class).create().destroy();
        idle();
        // Aimed at the app: since Android 8 an implicit broadcast does not reach a manifest receiver.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(sent -> "ACTION_RESTART_SERVICE".equals(sent.getAction()) && app().getPackageName().equals(sent.getPackage())));
        Intent restart = shadowOf(app()).getNextStartedService();
        assertEquals(DialerService.class.getName(), started(restart));
        assertEquals("ACTION_START_FOREGROUND_SERVICE", restart.getAction());
        advance(Duration.ofSeconds(5));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void missedRestartBroadcastSetsARepeatingAlarm() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ServiceRestartReceiver) {
                app().unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
        Robolectric.buildService(DialerService.class).create().destroy();
        advance(Duration.ofSeconds(4));
        assertNull(alarms().peekNextScheduledAlarm());
        advance(Duration.ofSeconds(1));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(ServiceRestartReceiver.class.getName(), started(shadowOf(alarm.operation).getSavedIntent()));
    }

    /** The phone's call log, served through CallLog's authority. */
    public static class CallLogProvider extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE calls (number TEXT, duration TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("calls", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("calls", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void call(String number, String duration, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.DATE, date);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void callLogIsReadAtOnceAndEveryTwoMinutesNewestFirst() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        call("+919822222221", "30", 1000);
        call("+919822222222", "45", 2000);
        call("+919822222220", "10", 500);
        ServiceController<CallLogService> service = Robolectric.buildService(CallLogService.class).create().startCommand(0, 1);
        idle();
        assertTrue(logged("READ_CALL_LOG permission not granted."));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        service.startCommand(0, 2);
        idle();
        assertTrue(logged("Fetched 3 call logs."));
        assertTrue(logged("Most Recent Call - Mobile Number: +919822222222, Duration: 45"));

        call("+919822222223", "5", 3000);
        advance(Duration.ofMinutes(2));
        assertTrue(logged("Fetched 4 call logs."));
        assertTrue(logged("Most Recent Call - Mobile Number: +919822222223, Duration: 5"));

        // The second start left one fetcher, which the destroy stops.
        service.destroy();
        ShadowLog.clear();
        advance(Duration.ofMinutes(2));
        assertFalse(logged("Calling fetchCallLogs method"));
    }

    private static void phoneState(String state) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void callTrackingPlacesTheCallAndLogsItsDuration() {
        ServiceController<CallTrackerService> tracker = Robolectric.buildService(CallTrackerService.class,
                new Intent().putExtra("phoneNumber", "+919833333333")).create().startCommand(0, 1);
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+919833333333", call.getDataString());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        advance(Duration.ofSeconds(60));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(logged("Call ended. Duration: 60000 milliseconds"));
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
        tracker.destroy();

        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        CallDurationTracker durationTracker = new CallDurationTracker(activity);
        durationTracker.placeCall("+919833333334");
        assertEquals("tel:+919833333334", shadowOf(activity).getNextStartedActivity().getDataString());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        advance(Duration.ofSeconds(30));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(logged("Call ended. Duration: 30000 milliseconds"));
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
        durationTracker.unregisterReceiver();  // the owner's cleanup after the call
    }
}
