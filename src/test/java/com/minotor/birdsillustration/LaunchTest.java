/*
 * Robolectric tests of how SplashActivity counts launches in the default preferences under
 * "TIMESEXECUTED" and either starts MainActivity at once or after a countdown. A further test
 * checks that MainActivity does not ask again for storage permissions after they are denied. The
 * prefs field reads the same default preferences the app writes, so a test can preset the counter
 * before building the splash.
 */
package com.minotor.birdsillustration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Tied to the application's default preferences, so values committed here are what
     * SplashActivity reads.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void firstLaunchGoesStraightToMainActivityShowingTheWelcomeScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A fresh install counts from 0 to 1, and this launch takes the direct path.
        assertEquals(1, prefs.getLong("TIMESEXECUTED", 0));
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The welcome fragment is tagged "APP".
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("APP"));
    }

    @Test
    public void everyThirdLaunchCountsDownAndPassesTheAdStepFirst() {
        // A stored count of 3 becomes 4 on this launch and takes the countdown path; nothing is
        // started at first.
        prefs.edit().putLong("TIMESEXECUTED", 3).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(4, prefs.getLong("TIMESEXECUTED", 0));
        assertNull(shadowOf(splash).getNextStartedActivity());
        TextView timer = splash.findViewById(R.id.timer);

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // After 1.5 seconds the timer shows "4", and MainActivity is still not started.
        assertEquals("4", timer.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Four seconds more end the countdown, show the done text, start MainActivity and finish
        // the splash.
        assertEquals(splash.getString(R.string.done), timer.getText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheSplashScreenDuringTheCountdownOpensNothingLater() {
        prefs.edit().putLong("TIMESEXECUTED", 3).commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The splash is destroyed mid-countdown, and the remaining five seconds of delayed work
        // must start nothing.
        controller.pause().stop().destroy();

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void deniedStoragePermissionIsNotAskedAgainAtOnce() {
        MainActivity main = AppTestSupport.startMain(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }
}
