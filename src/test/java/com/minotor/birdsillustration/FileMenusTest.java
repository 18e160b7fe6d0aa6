/*
 * Robolectric tests that work MainActivity's toolbar menu and drawer items, then check the effects
 * in the app's SQLite file, its external files folders, shared preferences, started intents and
 * the text on screen. Most tests build the items database from the SQL under stubs/default-db and
 * then start MainActivity through AppTestSupport. The helpers below choose menu items, confirm
 * dialogs, type file names and tap rows in file pickers, idling the main looper after each step.
 * Work that runs on other threads is awaited by polling with waitFor rather than by a single idle.
 */
package com.minotor.birdsillustration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** The file jobs of MainActivity's options menu and drawer: default DB, DB copies, favourites, PDF, help. */
@RunWith(RobolectricTestRunner.class)
public class FileMenusTest {

    /**
     * The file name of the app's items database, which the helpers open directly to set up rows
     * and to check them.
     */
    private static final String ITEMS_DB = "DB4MyIllustration";

    @Test
    public void downloadDefaultDBWritesTheServedFile() throws Exception {
        MainActivity main = startMainWithStorage();
        // The bytes the local server returns; the downloaded file must match them byte for byte.
        byte[] served = {1, 2, 3, 4};
        // A one-element array, so the handler lambda sees the flag being changed; while true, the
        // handler announces no fixed length, writes the bytes, then throws, which breaks the
        // transfer partway.
        boolean[] dropped = {true};
        URL link = new URL(main.getString(R.string.default_db_link));
        // Bound on loopback at the port of the app's default_db_link, with a context on the link's
        // path, so the app's download reaches this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", link.getPort()), 0);
        server.createContext(link.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, dropped[0] ? 0 : served.length);
            OutputStream out = exchange.getResponseBody();
            out.write(served);
            out.flush();
            if (dropped[0]) {
                throw new IOException("connection dropped");
            }
            out.close();
        });
        server.start();
        // The finally block stops the server even when an assertion fails, which frees the port
        // for other tests.
        try {
            // First the connection drops partway: no partial file stays, and the failure is shown.
            menu(main, R.id.downloadDefaultDB);
            waitFor(() -> shows(main, main.getString(R.string.failed_to_load_db)));
            assertFalse(new File(dir(main, "db"), "defaultDB.db").exists());

            dropped[0] = false;
            menu(main, R.id.downloadDefaultDB);
            waitFor(() -> shows(main, main.getString(R.string.db_download_success)));
        } finally {
            server.stop(0);
        }
        // Checked after the second, completed download.
        assertArrayEquals(served, Files.readAllBytes(new File(dir(main, "db"), "defaultDB.db").toPath()));
    }

    @Test
    public void downloadWithoutServerOrNetworkSaysSo() {
        MainActivity main = startMainWithStorage();
        // With no server listening on the link's port, the download fails and failed_to_load_db is
        // shown.
        menu(main, R.id.downloadDefaultDB);
        waitFor(() -> shows(main, main.getString(R.string.failed_to_load_db)));

        // Once there is no active network, the app reports no_internet_connection instead, and in
        // neither case is a file written.
        shadowOf((ConnectivityManager) main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        menu(main, R.id.downloadDefaultDB);
        waitFor(() -> shows(main, main.getString(R.string.no_internet_connection)));
        assertFalse(new File(dir(main, "db"), "defaultDB.db").exists());
    }

    @Test
    public void restoreDefaultDBSwapsInItsItemsAndKeepsSightings() throws Exception {
        // A first run, on the welcome screen, with the served default database downloaded.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Started with the intent SplashActivity issued, as on a first launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The prebuilt default database is placed in the db folder where the restore looks for it.
        Files.copy(new File("stubs/default-db/defaultDB.db").toPath(), new File(dir(main, "db"), "defaultDB.db").toPath());
        menu(main, R.id.restoreDefaultDB);
        ok();
        // The restore finishes on another thread; getBoolean's default of true makes a missing key
        // count as not yet done.
        waitFor(() -> !prefs(main).getBoolean("NewlyInstalled", true));
        // The restored file's item rows replace the table.
        assertEquals(6, count(main, "SELECT * FROM itemsTable"));

        // Two sightings of water birds, then the default database loaded again in the same session.
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.waterbirds, 0);
        ShadowLooper.idleMainLooper();
        // Two sightings, on rows 0 and 2, logged through the date and time picker.
        AppTestSupport.logByDateAndTime(main, 0, "2024-05-01", "08:00:00");
        AppTestSupport.logByDateAndTime(main, 2, "2024-05-02", "09:00:00");
        menu(main, R.id.restoreDefaultDB);
        ok();
        // After the second restore, both sightings survive and both of their items are still
        // flagged caughtSight = 1.
        waitFor(() -> count(main, "SELECT * FROM catchSightTable") == 2
                && count(main, "SELECT * FROM itemsTable WHERE caughtSight = 1") == 2);
        // resetCatchSight clears the sightings before the next line, so no waitFor is needed.
        menu(main, R.id.resetCatchSight);
        ok();
        assertEquals(0, count(main, "SELECT * FROM catchSightTable"));
    }

    @Test
    public void savedDBCopyLoadsBack() throws Exception {
        // The database file is built before MainActivity starts, so the app opens it instead of
        // creating its own.
        buildDefaultDB(RuntimeEnvironment.getApplication().getDatabasePath(ITEMS_DB));
        // Selection 1 opens the list whose fragment carries the tag WATERBIRDSGRIDVIEW.
        MainActivity main = AppTestSupport.startMain(1);
        menu(main, R.id.saveDB);
        typeAndOk("backup");
        // The copy is named after the typed text, with .db added.
        assertTrue(new File(dir(main, "db"), "backup.db").exists());

        // A row is deleted after the save, so the reload can be told apart: 5 rows before it and 6
        // after.
        exec(main, "DELETE FROM itemsTable WHERE _id = 2");
        Fragment shown = main.getSupportFragmentManager().findFragmentByTag("WATERBIRDSGRIDVIEW");
        // The old view is kept so the wait below can see that the fragment built a new one.
        View before = shown.getView();
        menu(main, R.id.loadDB);
        ok();
        pick(main, "DBFILEPICKER", "backup.db");
        assertEquals(6, count(main, "SELECT * FROM itemsTable"));
        // The list on screen is rebuilt; no detached stray fragment is left behind.
        waitFor(() -> shown.getView() != null && shown.getView() != before);
        assertEquals(3, ((RecyclerView) shown.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Every fragment the manager still holds must be attached after the reload.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertTrue(f.isAdded());
        }
        assertTrue(shows(main, main.getString(R.string.db_loading_success)));
    }

    @Test
    public void fileNameUnderThreeCharactersSavesNothing() {
        MainActivity main = AppTestSupport.startMain(1);
        menu(main, R.id.saveFavorite);
        // Two characters are too few, so nothing is written into the Favorite folder.
        typeAndOk("ab");
        assertEquals(0, dir(main, "Favorite").list().length);
    }

    @Test
    public void savedFavoritesComeBackAfterReset() throws Exception {
        buildDefaultDB(RuntimeEnvironment.getApplication().getDatabasePath(ITEMS_DB));
        MainActivity main = AppTestSupport.startMain(1);
        // Items 1 and 4 are marked as favourites, so the saved list holds two ids.
        exec(main, "UPDATE itemsTable SET isFavorite = 1 WHERE _id IN (1, 4)");
        menu(main, R.id.saveFavorite);
        typeAndOk("mine");

        menu(main, R.id.resetFavorite);
        ok();
        waitFor(() -> count(main, "SELECT * FROM itemsTable WHERE isFavorite = 1") == 0);

        // A file of another kind in the shared folder is not taken for a favourite list.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(main, "Favorite"), "other")))) {
            out.writeObject(new Date(0));
        }
        menu(main, R.id.loadFavorite);
        ok();
        pick(main, "FAVORITEFILEPICKER", "other");
        // Nothing changes in the database here, so the hidden progress bar is the sign that the
        // load has ended.
        waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(0, count(main, "SELECT * FROM itemsTable WHERE isFavorite = 1"));

        menu(main, R.id.loadFavorite);
        ok();
        pick(main, "FAVORITEFILEPICKER", "mine");
        // Loading the saved list marks exactly items 1 and 4 again.
        waitFor(() -> count(main, "SELECT * FROM itemsTable WHERE isFavorite = 1 AND _id IN (1, 4)") == 2);
    }

    @Test
    public void lockedFavoriteDoesNotToggle() throws Exception {
        buildDefaultDB(RuntimeEnvironment.getApplication().getDatabasePath(ITEMS_DB));
        MainActivity main = AppTestSupport.startMain(1);
        menu(main, R.id.lockFavorite);
        // The lock is written to the preferences before the menu call returns.
        assertTrue(prefs(main).getBoolean("FavoriteLockStatus", false));

        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("WATERBIRDSGRIDVIEW")
                .getView().findViewById(R.id.recycler_view);
        // Taps the favourite icon of the first row; while locked, no row changes and
        // favorite_locked is shown.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.favorite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count(main, "SELECT * FROM itemsTable WHERE isFavorite = 1"));
        assertTrue(shows(main, main.getString(R.string.favorite_locked)));
    }

    @Test
    public void showItemsWithPhotoKeepsOnlyItemsWithCoverPhoto() throws Exception {
        buildDefaultDB(RuntimeEnvironment.getApplication().getDatabasePath(ITEMS_DB));
        MainActivity main = AppTestSupport.startMain(1);
        // Only item 3 gets a cover photo, so the filtered list must shrink to one row.
        exec(main, "UPDATE itemsTable SET hasCoverPhoto = 1 WHERE _id = 3");
        menu(main, R.id.showItemsWithPhoto);
        waitFor(() -> {
            RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("WATERBIRDSGRIDVIEW")
                    .getView().findViewById(R.id.recycler_view);
            return list.getAdapter().getItemCount() == 1;
        });
        assertTrue(prefs(main).getBoolean("ShowItemsWithPhotoOnly", false));
    }

    @Test
    public void openPdfStartsAViewerThroughTheFileProvider() throws Exception {
        MainActivity main = AppTestSupport.startMain(1);
        // An empty file is enough, because only its name reaches the picker and the URI.
        new File(dir(main, "pdf"), "guide.pdf").createNewFile();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.PdfActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        // Registers an activity for ACTION_VIEW on application/pdf, so the app finds a viewer to
        // start.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        menu(main, R.id.openPdf);
        ok();
        pick(main, "PDFFILEPICKER", "guide.pdf");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        // The URI is built from the FileProvider authority and the files_pdf path name, so no file
        // system path is passed to the viewer.
        assertEquals("content://com.minotor.birdsillustration.provider/files_pdf/guide.pdf",
                started.getData().toString());
        // Without the read grant, the viewer could not open the content URI.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void helpPagerShowsNinePagesAndReopensOnTheLastOne() {
        MainActivity main = AppTestSupport.startMain(1);
        ViewPager4PV pager = openHelp(main);
        assertEquals(9, pager.getAdapter().getCount());
        // The last page, index 8, carries the defaultDB title.
        assertEquals(main.getString(R.string.defaultDB), pager.getAdapter().getPageTitle(8));
        pager.setCurrentItem(5);

        // Opening help again shows the page that was current when it was left.
        assertEquals(5, openHelp(main).getCurrentItem());
    }

    // ---- helpers ----

    private static MainActivity startMainWithStorage() {
        // Grants storage reading before the activity starts, for the download tests that use this
        // helper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return AppTestSupport.startMain(1);
    }

    private static ViewPager4PV openHelp(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.help, 0);
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentByTag("HELP").getView().findViewById(R.id.pager);
    }

    private static void menu(MainActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Runs the item as if it were chosen from the toolbar's menu; idling then runs the work it
        // posted.
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void ok() {
        // Assumes the dialog that was opened last is the one to confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void typeAndOk(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(text);
        ok();
    }

    /** Taps the row holding fileName in the file picker dialog shown under tag. */
    private static void pick(MainActivity main, String tag, String fileName) {
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        RecyclerView list = picker.getView().findViewById(R.id.file_recycler_view);
        // A fixed 800 by 1600 measure and layout makes the RecyclerView create its rows; without
        // it getChildCount stays 0, and only rows that fit in this size can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.file_name);
            // Names must match exactly, and every row that matches is tapped.
            if (row.getText().toString().equals(fileName)) {
                list.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(MainActivity main, String text) {
        return shows(main.getWindow().getDecorView(), text);
    }

    /**
     * Idles the main looper until cond holds, while the app's AsyncTasks run on their threads. A
     * database file caught halfway through a load's copy counts as not yet.
     */
    private static void waitFor(BooleanSupplier cond) {
        // Up to 200 rounds, each idling up to 100 ms of looper time and sleeping 25 ms, so at
        // least 5 seconds of real time pass before the test gives up.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                if (cond.getAsBoolean()) {
                    return;
                }
            } catch (android.database.SQLException e) {
                // polled again below
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only if the condition never held in any round.
        throw new AssertionError("condition not reached");
    }

    /** Builds a database file from the default DB server stand-in's SQL. */
    static void buildDefaultDB(File file) throws Exception {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        String sql = new String(Files.readAllBytes(new File("stubs/default-db/defaultDB.sql").toPath()), "UTF-8");
        // Each statement must end in a semicolon followed by a newline; a semicolon not followed
        // by a newline stays inside its piece.
        for (String statement : sql.split(";\n")) {
            db.execSQL(statement);
        }
        db.close();
    }

    private static File dir(MainActivity main, String name) {
        // Folders sit in a package-named subfolder of the app's external files directory; mkdirs
        // lets a test write into one before the app does.
        File dir = new File(main.getExternalFilesDir(null), "com.minotor.birdsillustration/" + name);
        dir.mkdirs();
        return dir;
    }

    private static android.content.SharedPreferences prefs(MainActivity main) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(main);
    }

    private static SQLiteDatabase db(MainActivity main) {
        // Flags 0 opens the database for reading and writing; exec closes it after its one
        // statement.
        return SQLiteDatabase.openDatabase(main.getDatabasePath(ITEMS_DB).getPath(), null, 0);
    }

    private static void exec(MainActivity main, String sql) {
        SQLiteDatabase db = db(main);
        db.execSQL(sql);
        db.close();
    }

    private static int count(MainActivity main, String sql) {
        // Read-only, so that a count never writes into a file that a load is copying.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(ITEMS_DB).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            // getCount counts the rows the query returns, which is why callers pass SELECT *
            // rather than COUNT(*).
            return c.getCount();
        } finally {
            db.close();
        }
    }
}
