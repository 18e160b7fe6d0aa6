package com.minotor.birdsillustration;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Counts launches in the default shared preferences. The stored count is checked before it is
 * incremented, so the first three launches (0, 1, 2) go straight on. Launches whose stored count
 * is 3, 6, 9 and so on run the countdown and then the ad step.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String LOG_TAG = "SplashActivity";

    // The number of seconds remaining in the countdown.
    private long secondsRemaining;
    private long timesExecuted;

    private SharedPreferences mPrefs;
    private CountDownTimer countDownTimer;

    private static final long COUNTER_TIME = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        timesExecuted = mPrefs.getLong("TIMESEXECUTED", 0);
        Log.e(LOG_TAG, "Times Executed : " + String.valueOf(timesExecuted));
        // The >= 3 test keeps the very first launch out, because 0 % 3 is also 0.
        if ((timesExecuted >= 3) && (timesExecuted % 3 == 0)) {
            /**
             * Every third time that the Splash Activity is launched
             * start the timer for COUNTER_TIME seconds and then
             * show the ad if one is available.
             */
            createTimer(COUNTER_TIME);
            // The increment is saved before the countdown ends, so leaving during the countdown
            // still counts as a launch.
            timesExecuted ++;
            mPrefs.edit().putLong("TIMESEXECUTED", timesExecuted).apply();
        } else {
            /**
             * Otherwise just go to Main Activity.
             */
            timesExecuted ++;
            mPrefs.edit().putLong("TIMESEXECUTED", timesExecuted).apply();
            startMainActivity();
        }
    }

    private void createTimer(long seconds) {
        final TextView counterTextView = findViewById(R.id.timer);
        countDownTimer =
                new CountDownTimer(seconds * 1000, 1000) {

                    // Countdown Timer displays time left
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Adding 1 makes the display count 5 down to 1 instead of 4 down to 0. For
                        // example, 4999 ms left gives 4 + 1 = 5.
                        secondsRemaining = ((millisUntilFinished / 1000) + 1);
                        counterTextView.setText(String.valueOf(secondsRemaining));
                    }

                    // Countdown Timer finishes
                    @Override
                    public void onFinish() {
                        secondsRemaining = 0;
                        counterTextView.setText(getResources().getString(R.string.done));

                        // Get the Application instance so we can get the MyApplication.
                        Application application = getApplication();

                        // If the application is the MyApplication that was created, it will
                        // have the showAdIfAvailable() method.
                        if (application instanceof MyApplication) {
                            ((MyApplication) application)
                                    .showAdIfAvailable(
                                            SplashActivity.this,
                                            new MyApplication.OnShowAdCompleteListener() {
                                                @Override
                                                public void onShowAdComplete() {
                                                    // Continue to Main Activity once the ad
                                                    // step has completed.
                                                    startMainActivity();
                                                }
                                            });
                        } else {
                            Log.e(LOG_TAG, "Failed to cast application to MyApplication.");
                            // Main Activity is still reached when the ad step cannot run.
                            startMainActivity();
                        }
                    }
                };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash screen left or rotated during the countdown must not go on to the ad and Main Activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void startMainActivity() {
        Intent newIntent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(newIntent);
        // Back on the main screen leaves the app instead of returning here.
        finish();
    }

}
