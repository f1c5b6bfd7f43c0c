/*
 * Shared test helpers that act as the user or the system through Robolectric. login goes through
 * the real MainActivity flow: it types a number, sends, drains the main looper so Firebase
 * callbacks run, reads the code from the PhoneAuthProvider log, then registers and builds the
 * HomeActivity from the intent MainActivity started. read, select and login each drain the main
 * looper before returning, because listeners and callbacks are posted there. listRunning and
 * started stand in for what the system reports about services and started components.
 */
package com.fendanix.clikto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.fendanix.clikto.activities.HomeActivity;
import com.fendanix.clikto.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the tests do as the user or the host, through the app's own screens. */
final class App {
    /**
     * Static helpers only; no instances.
     */
    private App() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Same file name and mode as MainActivity's PREFS_NAME, so tests see exactly what the app
        // stored.
        return app().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs the tasks queued on the main looper; posted callbacks such as onCodeSent or sign-in
        // completion only run when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through MainActivity with the code the sign-in stand-in logged, and opens the HomeActivity it starts. */
    static HomeActivity login(String number) {
        // Needs isLoggedIn unset; otherwise onCreate goes home before the layout exists and the
        // view lookups below find nothing.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.mobileEditText)).setText(number);
        main.findViewById(R.id.sendOTPBtn).performClick();
        // Lets onCodeSent run, which sets verificationId and enables the register button before it
        // is clicked.
        idle();
        ((EditText) main.findViewById(R.id.otpEditText)).setText(sentCode(number));
        main.findViewById(R.id.registerBtn).performClick();
        idle();
        // Starts HomeActivity from the intent MainActivity actually started, as the system would.
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static String sentCode(String number) {
        String code = null;
        // Every line under this tag is scanned and the last matching one wins, so after repeated
        // sends to one number the newest code is used. Returns null when no line mentions the
        // number.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthProvider")) {
            if (item.msg.contains(number)) {
                // The code is taken as the last six characters; a message ending in "...482913"
                // gives "482913".
                code = item.msg.substring(item.msg.length() - 6);
            }
        }
        return code;
    }

    /** The value stored at a path of the database, read as the app reads it. */
    static Object read(String path) {
        // A one-element array because the anonymous listener can only capture effectively final
        // locals.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        idle();
        // Null if the listener was cancelled or has not fired by the time the looper is idle.
        return value[0];
    }

    /** The drawer's link items and the URLs they open. */
    static final int[][] LINKS = {{R.id.nav_about_app, R.string.about_url}, {R.id.nav_help, R.string.help_url},
            {R.id.nav_feedback_support, R.string.feedback_url}, {R.id.nav_raise_ticket, R.string.raise_ticket_url},
            {R.id.nav_terms_and_conditions, R.string.terms_and_conditions_url}};

    static Menu menu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps a drawer item. */
    static void select(Activity activity, int itemId) {
        // Flags 0 run the item's action the same way a tap does; idle then runs anything the
        // action posted.
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    /** The system's list of running services. */
    static void listRunning(Class<?>... services) {
        // Replaces the whole list, so calling with no classes makes every service look stopped.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            running.add(info);
        }
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(running);
    }

    static String started(Intent intent) {
        // Works only for explicit intents; an implicit one has no component, and this call would
        // throw.
        return intent.getComponent().getClassName();
    }
}
