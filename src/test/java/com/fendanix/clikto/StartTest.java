package com.fendanix.clikto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import com.fendanix.clikto.activities.HomeActivity;
import com.fendanix.clikto.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the manifest's launcher intent, as the home screen sends it. Run alone, it is the start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Activity start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && activity.isFinishing()) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Started " + activity.getClass().getName());
        return activity;
    }

    @Test
    public void freshStartOpensLogin() throws Exception {
        assertEquals(MainActivity.class, start().getClass());
    }

    @Test
    public void loggedInStartOpensHomeWithItsDrawer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("isLoggedIn", true).commit();
        Activity home = start();
        assertEquals(HomeActivity.class, home.getClass());
        assertNotNull(home.findViewById(R.id.nav_view));
    }
}
