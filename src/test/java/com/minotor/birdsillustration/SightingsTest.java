/*
 * Robolectric tests that drive the app's main screen, sighting lists, sighting pages, maps and
 * JSON menu through their real views, then check what reached the sightings and items tables.
 * Birds and sightings are seeded straight through ItemsDBAdapter and CatchSightDBAdapter. Results
 * are read back the same way as pipe-joined strings, so each expectation is one literal. The UI
 * helpers idle the main looper after every action, so fragment transactions, dialogs and adapter
 * updates have settled before anything is looked up. Play services location, the Google Maps
 * service and the media store are replaced by a shadow, reflection proxies and a small content
 * provider, which keeps every location, place and photo date fixed.
 */
package com.minotor.birdsillustration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.navigation.NavigationView;
import com.minotor.birdsillustration.database.CatchSightDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The class-wide Config makes every call to LocationServices.getFusedLocationProviderClient, in
 * app code too, return the proxy built below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SightingsTest.ShadowLocationServices.class)
public class SightingsTest {

    /**
     * The Robolectric application of the running test; every adapter opened by the helpers uses
     * it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Stands for Google Play services: the fused client answers with a fixed last location. */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        /**
         * Replaces the static factory. The proxy answers every method with an already completed
         * Task: getLastLocation completes with the fixed location, and every other method
         * completes with null.
         */
        @Implementation
        public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            Location location = new Location("fused");
            // These three values are the place the camera test expects in its stored row: 24.5,
            // 121.25 and elevation 80.0.
            location.setLatitude(24.5);
            location.setLongitude(121.25);
            location.setAltitude(80);
            // Proxy.newProxyInstance accepts only interfaces, so this works only while
            // FusedLocationProviderClient is an interface.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class},
                    (proxy, method, args) -> Tasks.forResult(method.getName().equals("getLastLocation") ? location : null));
        }
    }

    /** Stands for the media store's columns of the gallery photo; its bytes come from the test. */
    public static class Gallery extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so Robolectric.setupContentProvider can
         * register it.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort order are all ignored; every query returns the same
         * single row.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE,
                    MediaStore.Images.ImageColumns.DATE_TAKEN});
            // Latitude and longitude are 0 here, so the 23.5/120.75 place in the gallery test must
            // come from the photo's EXIF. The stored date is this DATE_TAKEN, 1700000000000 ms,
            // and the stored image name is that number followed by the display name:
            // "1700000000000egret.jpg".
            c.addRow(new Object[]{"egret.jpg", 0, 0, 1700000000000L});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The provider only reads: insert returns no Uri, and delete and update change no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- helpers: items and sightings through the app's own adapters ----

    private long item(String name, int water, int land, int common, int species, int subspecies) {
        // Opens and closes its own adapter on every call, so no connection stays open across the
        // UI actions that follow.
        ItemsDBAdapter db = new ItemsDBAdapter(app);
        db.open();
        // The helper's parameter order is not insertItem's: subspecies goes third among the flags,
        // common fourth and species eleventh. The class test depends on the helper's order (water,
        // land, common, species, subspecies) matching its pages 0 to 4.
        long id = db.insertItem(name, name + " alias", 0, water, land, subspecies, common, 0, 0, 0, species, 0, 0, 0, 0,
                "about " + name, null);
        db.close();
        // The inserted item's row id, which sightings and rows() refer to.
        return id;
    }

    private long sight(long itemId, String dateTime, double lat, double lng, String description, String image) {
        CatchSightDBAdapter db = new CatchSightDBAdapter(app);
        db.open();
        // Elevation is always 0 here. A null description or image stays null in the table, and
        // rows() prints it as "null".
        long id = db.insertCatchSight(itemId, dateTime, lat, lng, 0, description, image);
        db.close();
        return id;
    }

    /** Every sighting row as "itemId|dateTime|lat|lng|ele|description|image". */
    private List<String> rows() {
        // Rows come in the order getAllCatchSight returns them, and tests compare whole lists, so
        // that order is part of every expectation.
        List<String> rows = new ArrayList<>();
        CatchSightDBAdapter db = new CatchSightDBAdapter(app);
        db.open();
        Cursor c = db.getAllCatchSight();
        while (c.moveToNext()) {
            // Columns 1 to 7 are read and column 0 is left out. Cursor.getString gives null for an
            // empty column, so it shows as "null". Doubles print with a decimal point, e.g. 25
            // shows as "25.0".
            rows.add(c.getLong(1) + "|" + c.getString(2) + "|" + c.getDouble(3) + "|" + c.getDouble(4) + "|"
                    + c.getDouble(5) + "|" + c.getString(6) + "|" + c.getString(7));
        }
        c.close();
        db.close();
        return rows;
    }

    private boolean caught(long itemId) {
        ItemsDBAdapter db = new ItemsDBAdapter(app);
        db.open();
        Cursor c = db.getItem(itemId);
        // A caughtSight of exactly 1 means caught; any other value reads as false.
        boolean caught = c.getInt(c.getColumnIndexOrThrow("caughtSight")) == 1;
        c.close();
        db.close();
        return caught;
    }

    private static View row(Fragment fragment, int position) {
        RecyclerView rv = fragment.getView().findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so this
        // fails with NullPointerException unless the row is on screen.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String format(Date date) {
        // Same layout as the stored date strings, e.g. "2024-01-02 03:04:00". Fields are
        // zero-padded and ordered from year down to second, so comparing two of these strings as
        // text compares the times.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }

    /** MainActivity with a drawer entry chosen. */
    private static MainActivity drawer(MainActivity main, int menuId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuId, 0);
        // Lets the fragment transaction started by the drawer choice finish before callers look in
        // R.id.container.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Turns the drawer's pager to a page and returns that page's fragment. */
    private static Fragment page(MainActivity main, int position) {
        // The drawer puts the pager's host fragment into R.id.container. Its child fragment
        // manager holds the built pages.
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ((ViewPager) pager.getView().findViewById(R.id.pager)).setCurrentItem(position, false);
        // Jumping with smoothScroll false and then idling makes the pager build the chosen page
        // before the search below.
        ShadowLooper.idleMainLooper();
        // The child manager may hold several pages, neighbours included, in any order, so the page
        // is matched by its "FragmentPosition" argument and not by index.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("FragmentPosition") == position) {
                return f;
            }
        }
        // Reached when the pager kept no page with that position.
        throw new AssertionError("no page " + position);
    }

    /** The item names a list page shows, in order. */
    private static List<String> names(Fragment page) {
        RecyclerView rv = page.getView().findViewById(R.id.recycler_view);
        // Reads the adapter's data rather than row views, so rows that are scrolled off or not
        // laid out are counted too.
        CatchSightRecyclerViewAdapter adapter = (CatchSightRecyclerViewAdapter) rv.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getCatchSightObject(i).getItemObject().getName());
        }
        return names;
    }

    private static void search(MainActivity main, String query) {
        // Opening the search action puts the search field into the action bar's custom view. The
        // text is set on that field, and idling lets the lists apply the filter.
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((EditText) main.getSupportActionBar().getCustomView().findViewById(R.id.edtSearch)).setText(query);
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Presses the positive button of the newest AlertDialog, then idles so the work the button
        // starts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // ---- logging ----

    @Test
    public void logByDateAndTimeStoresARowWithoutPlaceOrImageAndMarksTheItemCaught() {
        // A water bird only; the date-and-time log here is made from the first of its list's rows.
        long egret = item("Egret", 1, 0, 0, 0, 0);
        AppTestSupport.logByDateAndTime(AppTestSupport.startMain(1), 0, "2024-01-02", "03:04:00");

        // A date-and-time log stores date and time joined by one space, with place and elevation
        // left at 0.0 and no description or image.
        assertEquals(List.of(egret + "|2024-01-02 03:04:00|0.0|0.0|0.0|null|null"), rows());
        assertTrue(caught(egret));
    }

    @Test
    public void logByCameraStoresThePhotoAtTheLastKnownLocationAndTheListShowsIt() throws Exception {
        // Sets up the manifest's providers for the app before the camera flow starts.
        AppTestSupport.installManifestProviders();
        long egret = item("Egret", 1, 0, 0, 0, 0);
        // Location permissions are granted first, so the stored place is the shadow's fixed last
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Lower bound of the stored timestamp; the upper bound is taken after the result is
        // handled.
        String before = format(new Date());
        // The last argument picks the capture; 1 leads to ACTION_IMAGE_CAPTURE, while
        // pickGalleryPhoto's 0 leads to ACTION_PICK.
        MainActivity main = AppTestSupport.logFromWaterBird(AppTestSupport.startMain(1), 0, 1);

        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // Gives every pixel a different colour value, so the saved JPEG has real content for the
        // size check.
        for (int i = 0; i < 200 * 150; i++) {
            photo.setPixel(i % 200, i / 200, i * 7919);
        }
        // The camera's thumbnail comes back as the "data" extra, as ACTION_IMAGE_CAPTURE returns
        // it when no output Uri is given.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Idles a full second of looper time, so work the result handler posts with a delay also
        // runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The pipe is escaped because split takes a regular expression.
        String[] row = rows().get(0).split("\\|");
        // Text comparison works because of format's layout: the stored time lies between the two
        // bracketing timestamps.
        assertTrue(row[1].compareTo(before) >= 0 && row[1].compareTo(format(new Date())) <= 0);
        assertTrue(row[6].matches("\\d+\\.jpg"));
        // The whole row must match, with the place and elevation taken from the shadowed fused
        // location.
        assertEquals(egret + "|" + row[1] + "|24.5|121.25|80.0|null|" + row[6], rows().get(0));
        // The photo is saved under the app's external files directory in
        // "com.minotor.birdsillustration/CatchSight/", with the name stored in the row.
        File first = new File(app.getExternalFilesDir(null), "com.minotor.birdsillustration/CatchSight/" + row[6]);
        byte[] firstPhoto = Files.readAllBytes(first.toPath());
        assertTrue(firstPhoto.length > 1024);
        assertTrue(caught(egret));

        // A second camera log of the same bird keeps the first one's photo.
        AppTestSupport.logFromWaterBird(main, 0, 1);
        // A blank bitmap this time, so the second file's content differs from the first.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A TreeSet removes duplicates: two sightings sharing one file name would leave a size of
        // 1.
        Set<String> photos = new TreeSet<>();
        for (String sighting : rows()) {
            photos.add(sighting.split("\\|")[6]);
        }
        assertEquals(2, photos.size());
        // The first photo's file must still hold exactly the bytes it had before the second log.
        assertArrayEquals(firstPhoto, Files.readAllBytes(first.toPath()));

        // The sightings list shows the row with its photo, which Picasso loads cropped to 120 x 120.
        Fragment list = page(drawer(main, R.id.caughtSight_Timming), 8);
        // Picasso decodes on its own threads, so the test alternates between idling the main
        // looper and sleeping. It gives up after 100 rounds, at least two seconds of sleep, and
        // the assertion then fails.
        for (int i = 0; i < 100 && thumbnailWidth(list) != 120; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(120, thumbnailWidth(list));
    }

    private static int thumbnailWidth(Fragment list) {
        Drawable thumbnail = ((ImageView) row(list, 0).findViewById(R.id.image)).getDrawable();
        // A placeholder or an empty view counts as width 0, so the loop keeps waiting.
        return thumbnail instanceof BitmapDrawable ? ((BitmapDrawable) thumbnail).getBitmap().getWidth() : 0;
    }

    @Test
    public void logByGalleryPhotoTakesThePlaceFromThePhotoOrFromTheMap() throws Exception {
        long egret = item("Egret", 1, 0, 0, 0, 0);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        File photo = File.createTempFile("egret", ".jpg");
        // ImageIO writes a plain 64 x 48 JPEG on the JVM side, so the EXIF can be added next.
        ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setLatLong(23.5, 120.75);
        // saveAttributes rewrites the file with the GPS tag, so the app finds 23.5, 120.75 in the
        // photo.
        exif.saveAttributes();
        // The supplier opens the file again on every read, so rewriting the file later changes
        // what the app sees.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://gallery/1"), () -> {
            try {
                return new java.io.FileInputStream(photo);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        // %s is filled with "lat|lng". Elevation is 0.0, the description is null, and the image
        // name is DATE_TAKEN followed by the display name.
        String sighting = egret + "|" + format(new Date(1700000000000L)) + "|%s|0.0|null|1700000000000egret.jpg";

        MainActivity main = pickGalleryPhoto(AppTestSupport.startMain(1));
        assertEquals(List.of(String.format(sighting, "23.5|120.75")), rows());
        assertTrue(caught(egret));

        // A photo without a place: the user agrees to pick one, and taps it on MapOreoActivity's map.
        ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The file was just rewritten without EXIF, so the app finds no place in the photo and
        // asks whether to pick one.
        pickGalleryPhoto(main);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button started MapOreoActivity for a result; its intent is reused
        // to build that activity.
        Intent mapRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        MapOreoActivity map = Robolectric.buildActivity(MapOreoActivity.class, mapRequest).setup().get();
        // Filled by the stubs with the map click listener that onMapReady registers.
        Object[] click = new Object[1];
        // CameraUpdateFactory.zza gets a stub delegate, so camera updates made in onMapReady need
        // no real maps service.
        CameraUpdateFactory.zza(stub(ICameraUpdateFactoryDelegate.class, click));
        map.onMapReady(new GoogleMap(stub(IGoogleMapDelegate.class, click)));
        // The listener's class isn't known here, so every public method that takes a single LatLng
        // is called. setAccessible is needed because the listener's class may not be public.
        for (java.lang.reflect.Method m : click[0].getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == LatLng.class) {
                m.setAccessible(true);
                m.invoke(click[0], new LatLng(22.25, 120.5));
            }
        }
        // The setLocation menu ends the picker with a result intent, which is then passed to
        // MainActivity as the picker's answer.
        shadowOf(map).clickMenuItem(R.id.setLocation);
        shadowOf(main).receiveResult(mapRequest, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        ShadowLooper.idleMainLooper();

        // The second sighting takes the tapped place; the first one is unchanged, so there are two
        // rows.
        assertTrue(rows().contains(String.format(sighting, "22.25|120.5")));
        assertEquals(2, rows().size());
    }

    private static MainActivity pickGalleryPhoto(MainActivity main) {
        AppTestSupport.logFromWaterBird(main, 0, 0);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked Uri leads to the Gallery provider and to the registered photo stream.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        ShadowLooper.idleMainLooper();
        return main;
    }

    // ---- the lists, the sighting pages, the map ----

    @Test
    public void sightingsByTimeListEachPeriodAndASearchNarrowsThem() {
        // Dates are built from the current year, so each one falls into a known period whenever
        // the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        sight(item("Egret", 1, 0, 0, 0, 0), format(new Date()), 25, 121, null, null);
        // Mid-June of last year is in "last year" but always more than six months before this
        // month's start.
        sight(item("Sparrow", 0, 1, 0, 0, 0), (year - 1) + "-06-15 12:00:00", 25, 121, null, null);
        sight(item("Owl", 0, 1, 0, 0, 0), (year - 2) + "-01-01 00:00:00", 25, 121, null, null);
        sight(item("Crane", 1, 0, 0, 0, 0), (year - 6) + "-06-15 12:00:00", 25, 121, null, null);
        MainActivity main = drawer(AppTestSupport.startMain(1), R.id.caughtSight_Timming);

        // earlier, year before last, last year, this year, 6 months, 3 months, last month, this month, all
        String[][] expected = {{"Crane"}, {"Owl"}, {"Sparrow"}, {"Egret"}, {"Egret"}, {"Egret"}, {}, {"Egret"},
                {"Egret", "Sparrow", "Owl", "Crane"}};
        // The pages run from earliest to "all". The "all" page lists the newest sighting first.
        for (int i = 0; i < expected.length; i++) {
            assertEquals("page " + i, List.of(expected[i]), names(page(main, i)));
        }
        // An upper-case query still finds "Sparrow", so the name match ignores case. The filter
        // applies to each page: "this year" then shows nothing.
        search(main, "SPAR");
        assertEquals(List.of("Sparrow"), names(page(main, 8)));
        assertEquals(List.of(), names(page(main, 3)));
    }

    @Test
    public void sightingsByClassListEachClassAndASearchNarrowsThem() {
        String[] names = {"Egret", "Sparrow", "Bulbul", "Magpie", "Thrush"};
        for (int i = 0; i < 5; i++) {
            // Bird i gets only flag i in the helper's order, so class page i should show exactly
            // names[i].
            sight(item(names[i], i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0, i == 3 ? 1 : 0, i == 4 ? 1 : 0),
                    "2024-01-0" + (5 - i) + " 10:00:00", 25, 121, i == 4 ? "Singing in the rain" : null, null);
        }
        MainActivity main = drawer(AppTestSupport.startMain(1), R.id.caughtSight_Classification);

        // water birds, land birds, common, endemic species, endemic subspecies, all
        for (int i = 0; i < 5; i++) {
            assertEquals("page " + i, List.of(names[i]), names(page(main, i)));
        }
        assertEquals(List.of(names), names(page(main, 5)));
        // "singing" matches only Thrush's description "Singing in the rain", so the search covers
        // descriptions and ignores case.
        search(main, "singing");
        assertEquals(List.of("Thrush"), names(page(main, 5)));
        assertEquals(List.of("Thrush"), names(page(main, 4)));
        assertEquals(List.of(), names(page(main, 0)));
    }

    @Test
    public void aScrolledListShowsEachRowsOwnDescription() {
        long egret = item("Egret", 1, 0, 0, 0, 0);
        for (int i = 0; i < 12; i++) {
            // Twelve sightings from 28 March down to 17 March; only the four newest, rows 0 to 3,
            // have a description.
            sight(egret, "2024-03-" + (28 - i) + " 08:00:00", 0, 0, i < 4 ? "note " + i : null, null);
        }
        MainActivity main = drawer(AppTestSupport.startMain(1), R.id.caughtSight_Timming);

        // Rows scrolled off are bound again further down, to sightings without a description.
        RecyclerView list = page(main, 8).getView().findViewById(R.id.recycler_view);
        int last = 0;
        for (int step = 0; step < 30; step++) {
            // Scrolling 60 pixels at a time makes the RecyclerView reuse row views that already
            // showed a note for later rows.
            list.scrollBy(0, 60);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                int position = list.getChildAdapterPosition(list.getChildAt(i));
                last = Math.max(last, position);
                // Rows from 4 on must show an empty description, so a reused view must not keep
                // the text of the row it showed before.
                assertEquals("row " + position, position < 4 ? "note " + position : "",
                        ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.description)).getText().toString());
            }
        }
        // Reaching at least row 8 proves scrolling went far enough for reused views to be bound
        // again.
        assertTrue("last row " + last, last >= 8);
    }

    @Test
    public void aSightingPageSavesAnEditedDescription() {
        long egret = item("Egret", 1, 0, 0, 0, 0);
        sight(egret, "2024-03-01 08:00:00", 0, 0, "by the pond", null);
        MainActivity main = drawer(AppTestSupport.startMain(1), R.id.caughtSight_Timming);

        // fab_pager replaces the list with the sighting pages; the first child fragment is the
        // newest sighting.
        page(main, 8).getView().findViewById(R.id.fab_pager).performClick();
        ShadowLooper.idleMainLooper();
        Fragment pages = main.getSupportFragmentManager().findFragmentById(R.id.container);
        View page = pages.getChildFragmentManager().getFragments().get(0).getView();
        // The pen makes the description editable, and the save icon writes it to the table at
        // once; the row is checked without idling.
        page.findViewById(R.id.penIcon).performClick();
        ((EditText) page.findViewById(R.id.textDescription)).setText("two egrets");
        page.findViewById(R.id.saveIcon).performClick();
        assertEquals(List.of(egret + "|2024-03-01 08:00:00|0.0|0.0|0.0|two egrets|null"), rows());

        // The list's pen opens the sighting's page, showing what was saved.
        main = drawer(AppTestSupport.startMain(1), R.id.caughtSight_Timming);
        // A fresh MainActivity reads the table again, so the page shows what was stored and not
        // the edited view.
        row(page(main, 8), 0).findViewById(R.id.edit).performClick();
        ShadowLooper.idleMainLooper();
        View single = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("two egrets", ((EditText) single.findViewById(R.id.textDescription)).getText().toString());
    }

    @Test
    public void aPenTapAfterPagingAwayAndBackOpensThatSighting() {
        item("Egret", 1, 0, 0, 0, 0);
        MainActivity main = AppTestSupport.startMain(1);
        // format's output split at its single space gives the date part and the time part that
        // logByDateAndTime takes.
        String[] now = format(new Date()).split(" ");
        AppTestSupport.logByDateAndTime(main, 0, now[0], now[1]);
        drawer(main, R.id.caughtSight_Timming);

        // All, This month, All: the page that the pager built last is gone by then.
        page(main, 7);
        // Page 7 was shown first, so the page built for 8 earlier is gone; the pen must open the
        // sighting from the page built again.
        row(page(main, 8), 0).findViewById(R.id.edit).performClick();
        ShadowLooper.idleMainLooper();
        // CATCHSIGHTPAGE is the tag of the single-sighting page in the container.
        assertEquals("CATCHSIGHTPAGE", main.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
    }

    @Test
    public void aLongPressDeletesTheSelectedSightings() {
        sight(item("Egret", 1, 0, 0, 0, 0), "2024-03-02 08:00:00", 25, 121, null, null);
        long sparrow = item("Sparrow", 0, 1, 0, 0, 0);
        sight(sparrow, "2024-03-01 08:00:00", 25, 121, null, null);
        MainActivity main = drawer(AppTestSupport.startMain(1), R.id.caughtSight_Timming);

        RecyclerView list = page(main, 8).getView().findViewById(R.id.recycler_view);
        // Row 0 is the Egret, as its date is the newer one.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent. Idling a second passes the long-press timeout, which starts
        // the list's selection mode with the Egret row selected.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, first.getX() + 5, first.getY() + 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Searches the window's view tree breadth first; the list grows as children are added. It
        // stops at the first ActionMenuView whose menu runs action_delete.
        List<View> views = new ArrayList<>(List.of(main.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().performIdentifierAction(R.id.action_delete, 0)) {
                break;
            }
            for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) {
                views.add(((ViewGroup) v).getChildAt(j));
            }
        }
        confirm();

        // Only the Sparrow row remains in the table after the confirm dialog.
        assertEquals(List.of(sparrow + "|2024-03-01 08:00:00|25.0|121.0|0.0|null|null"), rows());
        // Lets the list reload after the delete before its names are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("Sparrow"), names(page(main, 8)));
    }

    @Test
    public void theMapShowsAMarkerPerSightingWithAPlace() {
        // Makes every AsyncTask run at once on the calling thread, so marker loading finishes
        // within the looper idling in markers().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sight(item("Egret", 1, 0, 0, 0, 0), "2024-03-02 08:00:00", 25, 121, null, null);
        sight(item("Sparrow", 0, 1, 0, 0, 0), "2024-03-01 08:00:00", 24.5, 120.5, null, null);
        MainActivity main = drawer(AppTestSupport.startMain(1), R.id.caughtSight_Timming);

        page(main, 8).getView().findViewById(R.id.fab_map).performClick();
        // Both sightings have a place, so the map built from the list's intent shows two markers.
        assertEquals(2, markers(shadowOf(main).getNextStartedActivity()));

        // A row's location icon shows its own place, on the OSM map preselected.
        row(page(main, 8), 1).findViewById(R.id.to_location_map).performClick();
        // The dialog from the location icon is confirmed with its positive button; the started
        // intent carries that row's Latitude.
        confirm();
        Intent one = shadowOf(main).getNextStartedActivity();
        // Row 1 is the older Sparrow sighting at 24.5, 120.5.
        assertEquals(24.5, one.getDoubleExtra("Latitude", 0), 0);
        assertEquals(1, markers(one));
    }

    @Test
    public void aBirdListsMapShowsTheSightingsOfItsBirds() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sight(item("Sparrow", 0, 1, 0, 0, 0), "2024-03-01 08:00:00", 24.5, 120.5, null, null);
        // The Sparrow sighting is seeded first and is a land bird; the water birds' map must still
        // show exactly one marker.
        assertEquals(1, markers(birdMap(true)));
    }

    @Test
    public void aSearchedSightingsMapPassesOverASightingWhoseBirdIsGone() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sight(item("Egret", 1, 0, 0, 0, 0), "2024-03-02 08:00:00", 25, 121, null, null);
        // Item 999 was never inserted, yet the description "an egret?" matches the search text
        // "egret".
        sight(999, "2024-03-01 08:00:00", 24.5, 120.5, "an egret?", null);
        // All sightings by period, then water birds by class, as their lists' map buttons send them.
        for (int[] selection : new int[][]{{7, 8}, {8, 0}}) {
            // commit writes the preference synchronously, so the map activity reads this
            // SelectionId when it is created.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SelectionId", selection[0]).commit();
            // Each selection must give one marker, the real Egret's. The sighting whose bird is
            // missing is skipped.
            assertEquals(1, markers(new Intent(app, OSMMapViewer.class).putExtra("FragPosition", selection[1])
                    .putExtra("QueryString", "egret")));
        }
    }

    @Test
    public void theMapAsksForLocationUntilDeniedAndListensOnceAfterARefresh() {
        // setup runs the map through create, start and resume, and the map asks for location
        // permission during that.
        ActivityController<OSMMapViewer> map = Robolectric.buildActivity(OSMMapViewer.class, birdMap(false)).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(map.get()).getLastRequestedPermission();
        // Both requested permissions are denied.
        map.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        map.pause().resume();
        // assertSame shows that resuming after the denial made no new request.
        assertSame(asked, shadowOf(map.get()).getLastRequestedPermission());

        // Granted, with my location shown: showing the points again keeps one listener per provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(map.get()).clickMenuItem(R.id.update_mylocation);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Showing my location registers at least one listener with the LocationManager.
        int listeners = shadowOf(locations).getLocationUpdateListeners().size();
        assertTrue(listeners > 0);
        shadowOf(map.get()).clickMenuItem(R.id.showPoints);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Showing the points again must leave the listener count as it was.
        assertEquals(listeners, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void aMapLeftAtOnceLoadsNoMarkersAfterwards() {
        // The activity is destroyed before any work it posted has run. Idling a second then runs
        // that work, and the test fails only if something throws.
        Robolectric.buildActivity(OSMMapViewer.class, birdMap(false)).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aClosedPlacePickerIsNotKeptByItsMap() {
        ActivityController<MapOreoActivity> picker = Robolectric.buildActivity(MapOreoActivity.class).setup();
        // Fresh stubs with throwaway click arrays; they only let onMapReady run through.
        CameraUpdateFactory.zza(stub(ICameraUpdateFactoryDelegate.class, new Object[1]));
        picker.get().onMapReady(new GoogleMap(stub(IGoogleMapDelegate.class, new Object[1])));
        WeakReference<MapOreoActivity> closed = new WeakReference<>(picker.get());
        picker.pause().stop().destroy();
        // The controller holds the activity too, so it is cleared before garbage collection can
        // reclaim it.
        picker = null;
        // Alternates idling and System.gc up to 20 times, so queued messages that still point at
        // the activity are drained.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            ShadowLooper.idleMainLooper();
            System.gc();
        }
        // A non-null referent means something still holds the destroyed picker.
        assertNull(closed.get());
    }

    /** Logs an Egret through the water birds' list and taps its map button; the started intent. */
    private Intent birdMap(boolean log) {
        item("Egret", 1, 0, 0, 0, 0);
        MainActivity main = AppTestSupport.startMain(1);
        // With log false, the list's map starts with no logged sighting.
        if (log) {
            AppTestSupport.logByDateAndTime(main, 0, "2024-03-02", "08:00:00");
        }
        // WATERBIRDSGRIDVIEW is the tag of the water birds' list that startMain(1) shows.
        main.getSupportFragmentManager().findFragmentByTag("WATERBIRDSGRIDVIEW").getView().findViewById(R.id.fab_map).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static int markers(Intent intent) {
        // Builds and shows the map from the intent; the one-second idle lets marker loading run.
        OSMMapViewer osm = Robolectric.buildActivity(OSMMapViewer.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int markers = 0;
        for (Object overlay : ((MapView) osm.findViewById(R.id.map)).getOverlays()) {
            // Only Marker overlays are counted; any other overlay on the map is left out.
            markers += overlay instanceof Marker ? 1 : 0;
        }
        return markers;
    }

    // ---- JSON and reset ----

    @Test
    public void exportResetAndLoadGiveBackTheSightings() {
        long egret = item("Egret", 1, 0, 0, 0, 0);
        // One sighting has a place, a description and an image name; the other has neither a place
        // nor an image.
        sight(egret, "2024-03-02 08:00:00", 25, 121, "by the pond", "1700000000000egret.jpg");
        sight(egret, "2024-03-01 08:00:00", 0, 0, "heard only", null);
        List<String> before = rows();
        MainActivity main = AppTestSupport.startMain(1);

        // The export dialog takes a file name; the file is written as "sights" when its positive
        // button is pressed.
        shadowOf(main).clickMenuItem(R.id.exportCatchSightsJson);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.file_name)).setText("sights");
        confirm();
        // The reset is confirmed, and the table must then be empty.
        shadowOf(main).clickMenuItem(R.id.resetCatchSight);
        confirm();
        assertEquals(List.of(), rows());

        shadowOf(main).clickMenuItem(R.id.loadCatchSightsJson);
        confirm();
        // Loading opens a dialog fragment tagged JSONFILEPICKER that lists the JSON files found.
        DialogFragment files = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("JSONFILEPICKER");
        RecyclerView list = files.getDialog().findViewById(R.id.jsonfile_recycler_view);
        // Row 0 of the picker is the file exported above; tapping it loads that file.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // A sighting without an image comes back with an empty file name.
        assertEquals(List.of(before.get(0), before.get(1).replace("|null", "|")), rows());
    }

    // ---- the rules the lists rest on ----

    @Test
    public void periodsBeginAtTheStartOfTheirWeekMonthOrYear() {
        long egret = item("Egret", 1, 0, 0, 0, 0);
        Calendar month = Calendar.getInstance();
        // The first of this month at 00:00:00. Milliseconds keep their current value, but format
        // drops them.
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        // This week's Sunday at 00:00, today when it is Sunday.
        Calendar week = Calendar.getInstance();
        week.set(week.get(Calendar.YEAR), week.get(Calendar.MONTH), week.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // Moves back to Sunday. For a Wednesday, DAY_OF_WEEK is 4, so 1 − 4 = −3 days; on a Sunday
        // the move is 0.
        week.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - week.get(Calendar.DAY_OF_WEEK));
        // Each boundary is stored as "M-2" (2 months before this month's start) and "M-2-" (a second before it).
        Object[][] bounds = {{"W", Calendar.DAY_OF_MONTH, 0}, {"W", Calendar.DAY_OF_MONTH, -7},
                {"M", Calendar.MONTH, 0}, {"M", Calendar.MONTH, -1}, {"M", Calendar.MONTH, -2},
                {"M", Calendar.MONTH, -5}, {"Y", Calendar.YEAR, 0}, {"Y", Calendar.YEAR, -1},
                {"Y", Calendar.YEAR, -2}};
        // Each bound stores two sightings: one exactly at the boundary, labelled e.g. "M-2", and
        // one a second before it, "M-2-". With this month starting 2024-05-01, "M-2" is 2024-03-01
        // 00:00:00 and "M-2-" is 2024-02-29 23:59:59.
        for (Object[] b : bounds) {
            Calendar at = (Calendar) (b[0].equals("W") ? week : month).clone();
            // Year bounds start from this month's first day moved to January, which is this year's
            // 1 January at midnight.
            if (b[0].equals("Y")) {
                at.set(Calendar.MONTH, Calendar.JANUARY);
            }
            at.add((Integer) b[1], (Integer) b[2]);
            sight(egret, format(at.getTime()), 0, 0, "" + b[0] + b[2], null);
            at.add(Calendar.SECOND, -1);
            sight(egret, format(at.getTime()), 0, 0, "" + b[0] + b[2] + "-", null);
        }
        CatchSightDBAdapter db = new CatchSightDBAdapter(app);
        db.open();
        // Each period starts at its first boundary inclusively. A second before is excluded, and
        // so is the next period's start. For example, last week holds "W0-" and "W-7" but not
        // "W-7-" or "W0".
        assertPeriod(db.getCatchSightThisWeek(), "W0", "!W0-");
        assertPeriod(db.getCatchSightLastWeek(), "W0-", "W-7", "!W-7-", "!W0");
        assertPeriod(db.getCatchSightThisMonth(), "M0", "!M0-");
        assertPeriod(db.getCatchSightLastMonth(), "M0-", "M-1", "!M-1-", "!M0");
        // The last three months start at "M-2", two months before this month's start, so they
        // cover this month and the two before.
        assertPeriod(db.getCatchSightLast3Month(), "M-2", "!M-2-");
        assertPeriod(db.getCatchSightLast6Month(), "M-5", "!M-5-");
        assertPeriod(db.getCatchSightThisYear(), "Y0", "!Y0-");
        assertPeriod(db.getCatchSightLastYear(), "Y0-", "Y-1", "!Y-1-", "!Y0");
        assertPeriod(db.getCatchSightYearBeforeLastYear(), "Y-1-", "Y-2", "!Y-2-", "!Y-1");
        // Earlier holds everything before the start of the year before last.
        assertPeriod(db.getCatchSightEarlier(), "Y-2-", "!Y-2");
        db.close();
    }

    /** Labels without "!" must be in the period, labels with it must not. */
    private static void assertPeriod(Cursor c, String... labels) {
        // The description labels found in the period; labels are unique, so a set loses nothing.
        Set<String> in = new TreeSet<>();
        while (c.moveToNext()) {
            in.add(c.getString(c.getColumnIndexOrThrow("description")));
        }
        c.close();
        for (String label : labels) {
            // "!W0-" passes only when "W0-" is absent. A plain label passes only when present.
            assertEquals(label + " in " + in, !label.startsWith("!"), in.contains(label.replace("!", "")));
        }
    }

    /** Stands for the Google Maps service: accepts every call and keeps the map click listener. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object[] click) {
        // Every call returns a default value. An interface return type gets another stub sharing
        // the same click array, so chained delegates are stubbed too.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("setOnMapClickListener")) {
                // The map's click listener is kept so the test can call it with a LatLng.
                click[0] = args[0];
            }
            Class<?> r = method.getReturnType();
            // A boolean gives false and an int gives 0; all other return types, void included, get
            // null.
            return r.isInterface() ? stub(r, click) : r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
        });
    }
}
