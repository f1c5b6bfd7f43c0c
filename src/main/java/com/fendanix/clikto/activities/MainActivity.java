/*
 * Signs a user in by phone number with Firebase, or skips sign-in when the stored isLoggedIn flag
 * is already set. sendOtp checks the number, keeps it in mobileNumber and asks Firebase to verify
 * it. Firebase then calls back either with a finished credential or with a verification id for the
 * typed code. Both paths end in signIn, which writes the user record under user_master/<uid>, sets
 * the login flags in preferences and hands over to HomeActivity. mobileNumber and verificationId
 * are filled by sendOtp and its callbacks, so a code must have been sent before the register
 * button can sign in.
 */
package com.fendanix.clikto.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.fendanix.clikto.R;
import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Launcher and login screen. A logged-in user goes straight to HomeActivity; anyone else signs in
 * with a mobile number and the one-time code sent to it.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Preference file holding isLoggedIn, fcm_token and the stored mobile number; every read and
     * write here goes to this one file.
     */
    private static final String PREFS_NAME = "MyAppPrefs";
    private EditText mobileEditText;
    private EditText otpEditText;
    private Button registerBtn;
    /**
     * Set only after the number passes the format check, so signIn never writes an unchecked
     * number; it is null if no send has succeeded.
     */
    private String mobileNumber;
    /**
     * Null until onCodeSent runs; the register button pairs it with the typed code to build a
     * credential.
     */
    private String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a logged-in user never inflates the login layout; the
        // return is needed because the view lookups below would find nothing without that layout.
        if (getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("isLoggedIn", false)) {
            LogUtils.logEvent(TAG, FileLogger.INFO, "User is logged in. Opening HomeActivity");
            openHome();
            return;
        }

        setContentView(R.layout.activity_main);
        mobileEditText = findViewById(R.id.mobileEditText);
        otpEditText = findViewById(R.id.otpEditText);
        registerBtn = findViewById(R.id.registerBtn);

        findViewById(R.id.sendOTPBtn).setOnClickListener(v -> sendOtp());
        // Enabled once a code has been sent, so there is always a verification to check against.
        registerBtn.setOnClickListener(v ->
                signIn(PhoneAuthProvider.getCredential(verificationId, otpEditText.getText().toString().trim())));
    }

    private void sendOtp() {
        String number = mobileEditText.getText().toString().trim();
        // International form: "+" and the country code with the number, 10 to 15 digits in all.
        if (!number.matches("\\+\\d{10,15}")) {
            mobileEditText.setError(getString(R.string.invalid_mobile_number));
            return;
        }
        // Stored only here, after validation, so the record and preferences written in signIn get
        // this exact string.
        mobileNumber = number;
        Log.d(TAG, "Sending OTP to " + number);
        LogUtils.logEvent(TAG, FileLogger.INFO, "Sending OTP to " + number);
        // Waits up to 60 seconds for the code; passing this activity ties the callbacks to it.
        // Exactly one of the three callbacks below moves the flow on.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, this,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // Firebase verified the number without a typed code, so sign-in goes ahead
                        // directly and verificationId is never needed.
                        signIn(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        Log.e(TAG, "Verification failed", e);
                        LogUtils.logEvent(TAG, FileLogger.ERROR, "Verification failed: " + e.getMessage());
                        // Every verification failure is shown as an invalid number, whatever its
                        // cause.
                        mobileEditText.setError(getString(R.string.invalid_mobile_number));
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        LogUtils.logEvent(TAG, FileLogger.INFO, "OTP sent");
                        // Kept for the register click, which builds the credential from this id
                        // and the typed code.
                        verificationId = id;
                        registerBtn.setEnabled(true);
                    }
                });
    }

    private void signIn(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(task -> {
            // Any sign-in failure is shown as a wrong code, and the user stays on this screen to
            // try again.
            if (!task.isSuccessful()) {
                Log.e(TAG, "Sign-in failed", task.getException());
                LogUtils.logEvent(TAG, FileLogger.WARNING, "Sign-in failed: wrong OTP");
                otpEditText.setError(getString(R.string.wrong_otp));
                return;
            }
            String uid = task.getResult().getUser().getUid();
            SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            Map<String, Object> user = new HashMap<>();
            user.put("mobile_number", mobileNumber);
            user.put("status", "logged_in");
            // Null when no messaging token has been stored yet. setValue replaces the whole node
            // at this uid with these three fields.
            user.put("device_token", sharedPreferences.getString("fcm_token", null));
            // The write is not awaited; home opens whether or not it has reached the server.
            FirebaseDatabase.getInstance().getReference("user_master").child(uid).setValue(user);
            LogUtils.logEvent(TAG, FileLogger.INFO, "User " + uid + " logged in");

            // apply saves in the background; isLoggedIn is what makes the next launch skip this
            // screen in onCreate.
            sharedPreferences.edit()
                    .putString("mobile_number", mobileNumber)
                    .putBoolean("isLoggedIn", true)
                    .putBoolean("has_registered", true)
                    .apply();
            openHome();
        });
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the login screen, so Back from home does not return to it.
        finish();
    }
}
