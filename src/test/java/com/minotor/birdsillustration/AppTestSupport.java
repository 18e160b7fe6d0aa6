package com.minotor.birdsillustration;

import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared test set-up: MainActivity started past its first run, on a drawer selection. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static MainActivity startMain(int selectionId) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("NewlyInstalled", false)
                .putInt("SelectionId", selectionId)
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }
}
