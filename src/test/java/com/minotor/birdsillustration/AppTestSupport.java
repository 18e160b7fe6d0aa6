package com.minotor.birdsillustration;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared test set-up: MainActivity started past its first run, on a drawer selection. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Creates the content providers that the manifest declares, as Android does when the app's
     * process starts and Robolectric does not (Picasso.get() takes its context from its provider).
     */
    public static void installManifestProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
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

    /** Taps the log icon of a row of the water birds' list and picks the given logType row. */
    public static MainActivity logFromWaterBird(MainActivity main, int position, int logType) {
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("WATERBIRDSGRIDVIEW")
                .getView().findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.log_caughtSight).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().setItemChecked(logType, true);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Logs a sighting of a water bird row by date and time (logType's row 2), through its picker. */
    public static void logByDateAndTime(MainActivity main, int position, String date, String time) {
        logFromWaterBird(main, position, 2);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DATETIMEPICKER");
        ((EditText) picker.getDialog().findViewById(R.id.logdate)).setText(date);
        ((EditText) picker.getDialog().findViewById(R.id.logtime)).setText(time);
        picker.getDialog().findViewById(R.id.yesBtn).performClick();
        ShadowLooper.idleMainLooper();
    }
}
