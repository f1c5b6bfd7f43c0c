/*
 * Login tests that run the MainActivity flow against Firebase phone sign-in inside Robolectric. A
 * correct code must produce the user_master record and the login preferences. Malformed numbers
 * must be refused before any code is sent, and a wrong code must leave nothing signed in, nothing
 * stored and nothing started.
 */
package com.fendanix.clikto;

import static com.fendanix.clikto.App.idle;
import static com.fendanix.clikto.App.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.fendanix.clikto.activities.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void sentCodeLogsTheUserIn() {
        // Stored before login so the record's device_token can be checked against it.
        prefs().edit().putString("fcm_token", "token-1").commit();
        assertNotNull(App.login("+919800000001"));

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> user = (Map<?, ?>) App.read("user_master/" + uid);
        assertEquals("+919800000001", user.get("mobile_number"));
        assertEquals("logged_in", user.get("status"));
        assertEquals("token-1", user.get("device_token"));
        assertEquals("+919800000001", prefs().getString("mobile_number", null));
        assertTrue(prefs().getBoolean("isLoggedIn", false));
    }

    @Test
    public void malformedNumberAndWrongCodeAreRefused() {
        // Clears any leftover user so the null check at the end means something.
        FirebaseAuth.getInstance().signOut();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        EditText mobile = main.findViewById(R.id.mobileEditText);
        EditText otp = main.findViewById(R.id.otpEditText);
        // An empty field and a number without "+" both fail the format check, and the register
        // button stays disabled because no code was sent.
        for (String number : new String[]{"", "9198000000020"}) {
            mobile.setText(number);
            main.findViewById(R.id.sendOTPBtn).performClick();
            assertEquals(main.getString(R.string.invalid_mobile_number), mobile.getError().toString());
            assertFalse(main.findViewById(R.id.registerBtn).isEnabled());
        }

        mobile.setText("+919800000002");
        main.findViewById(R.id.sendOTPBtn).performClick();
        idle();
        // The wrong code is the sent one plus one, wrapped at a million and padded to six digits:
        // "482913" gives "482914" and "999999" gives "000000", so it never equals the sent code.
        otp.setText(String.format("%06d", (Integer.parseInt(App.sentCode("+919800000002")) + 1) % 1_000_000));
        main.findViewById(R.id.registerBtn).performClick();
        idle();
        assertEquals(main.getString(R.string.wrong_otp), otp.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs().getBoolean("isLoggedIn", false));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
