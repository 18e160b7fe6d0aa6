/*
 * Drives the bird classifier screens end to end under Robolectric with native graphics. Synthetic
 * banded bitmaps go through the gallery pick route and the camera route, and the tests check the
 * ranked names shown, the saved sighting row, the written photo and the caught item. A MediaStore
 * shadow decodes each picked stream so the classifier sees real pixels, and a small content
 * provider answers the gallery's metadata query. A third test calls TensorFlowImageClassifier
 * directly for its input encoding, ordering and missing-label error. The tests share the app
 * database, so each inserts its item before any screen saves against it.
 */
package com.minotor.birdsillustration.classifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.minotor.birdsillustration.AppTestSupport;
import com.minotor.birdsillustration.ItemContentDialogFragment;
import com.minotor.birdsillustration.MainActivity;
import com.minotor.birdsillustration.R;
import com.minotor.birdsillustration.database.CatchSightDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ClassifierTest.DecodingMedia.class)
public class ClassifierTest {

    /** Decodes the picked file, as Android's MediaStore does, where Robolectric's answers a blank bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The gallery's metadata row for the picked photo. */
    public static class GalleryProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same single row, whatever the uri, selection or order.
         * MatrixCursor.addRow matches values to the projection by position and throws when the
         * counts differ, so callers must ask for exactly four columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The name "spoonbill.jpg" and latitude 25.0 are the values the sighting assertions
            // later read back from the database and the sightings folder.
            cursor.addRow(new Object[] {"spoonbill.jpg", 25.0, 121.5, 0L});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** 224x224, six bands of about 37 rows (one a label); the given bands painted in the given grays. */
    private static Bitmap bands(int... grays) {
        Bitmap bitmap = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        for (int i = 0; i < grays.length; i++) {
            paint.setColor(Color.rgb(grays[i], grays[i], grays[i]));
            // Division by 6f keeps band edges fractional, so the bands meet without gaps. For
            // bands(128, 255), band 0 covers rows 0 to about 37.3 in mid gray, band 1 runs to
            // about 74.7 in white, and the black background fills the rest.
            canvas.drawRect(0, i * 224 / 6f, 224, (i + 1) * 224 / 6f, paint);
        }
        return bitmap;
    }

    /**
     * The classifier field is set off the main thread, so this polls it every 50 ms, at most 100
     * times (about 5 seconds). It then returns whether or not the field was set, leaving the later
     * assertions to fail.
     */
    private static void awaitClassifier(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && ReflectionHelpers.getField(activity, "classifier") == null; i++) {
            Thread.sleep(50);
        }
    }

    private static <T extends View> T row(RecyclerView list, int position, int id) {
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition returns null. The 1000x2000 bounds leave room for every
        // result row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void classifiesAPickedPhotoAndActsOnTheResults() throws Exception {
        ItemsDBAdapter items = new ItemsDBAdapter(RuntimeEnvironment.getApplication());
        items.open();
        // The spoonbill item must exist before the screen opens; its id is compared with the saved
        // sighting's itemId.
        long spoonbillId = items.insertItem("Black-faced Spoonbill", "", 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "");
        items.close();

        MainActivity main = AppTestSupport.startMain(1);
        // Selecting the classifier drawer entry only records the started intent; the activity is
        // built from that intent next.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.birdsClassifier));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        // The first photo comes before the model has loaded: the load is held until the photo is in.
        ActivityController<ImageActivity> screen = Robolectric.buildActivity(ImageActivity.class, started);
        ImageActivity activity = screen.get();
        // Queued on the activity's executor before setup runs. It polls originalBitmap every 50
        // ms, at most 100 times, then sleeps another 200 ms. An interrupt becomes an
        // AssertionError, so the test fails instead of carrying on early.
        ReflectionHelpers.<Executor>getField(activity, "executor").execute(() -> {
            try {
                for (int i = 0; i < 100 && activity.originalBitmap == null; i++) Thread.sleep(50);
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // setup runs create, start and resume on the controller's activity.
        screen.setup();
        assertEquals("Birds classifier", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // The gallery answers with a photo and its metadata; two pictures give two different top results.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only the fourth band is white; the top result for this picture is the magpie.
        pick(activity, bands(0, 0, 0, 255));
        assertEquals("Taiwan Blue Magpie", ((TextView) row(list, 0, R.id.name)).getText().toString());
        // The second pick replaces the first picture's results. Its four black bands score below
        // the threshold, so two rows remain.
        pick(activity, bands(128, 255));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Black-faced Spoonbill", ((TextView) row(list, 0, R.id.name)).getText().toString());
        // Confidence is shown with one decimal place and a percent sign.
        assertEquals("51.6%", ((TextView) row(list, 0, R.id.confidence)).getText().toString());
        assertEquals("Little Egret", ((TextView) row(list, 1, R.id.name)).getText().toString());

        // Save as a sighting: the row is stored for the item, the photo written, the item caught.
        row(list, 0, R.id.catch_sight).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's positive button posted, so the sighting is in the database
        // before the cursor reads it.
        ShadowLooper.idleMainLooper();
        CatchSightDBAdapter sightings = new CatchSightDBAdapter(activity);
        sightings.open();
        Cursor sighting = sightings.getAllCatchSight();
        assertTrue(sighting.moveToFirst());
        assertEquals(spoonbillId, sighting.getLong(sighting.getColumnIndexOrThrow("itemId")));
        assertEquals("spoonbill.jpg", sighting.getString(sighting.getColumnIndexOrThrow("image")));
        assertEquals(25.0, sighting.getDouble(sighting.getColumnIndexOrThrow("latitude")), 0);
        sighting.close();
        sightings.close();
        // The photo is written under the app's external files folder, using the gallery row's file
        // name.
        assertTrue(new File(activity.getExternalFilesDir(null), "com.minotor.birdsillustration/CatchSight/spoonbill.jpg").length() > 0);
        items.open();
        Cursor caught = items.getItemsCaughtSight();
        assertEquals(1, caught.getCount());
        caught.close();

        // A result with no item of its name saves nothing.
        row(list, 1, R.id.catch_sight).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sightings.open();
        // The count is still 1 after confirming on the Little Egret row, because no item has that
        // name.
        assertEquals(1, (int) sightings.getCatchSightCount());
        sightings.close();
        items.close();

        // Info, web search and Wikipedia.
        row(list, 0, R.id.info).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ITEMCONTENT"));
        // The process dies with the dialog open (its statics gone) and the system restores it.
        Bundle state = new Bundle();
        // Saves the live activity's state as the system would on the way to process death;
        // clearing the static mContext then stands for the dead process.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        ReflectionHelpers.setStaticField(ItemContentDialogFragment.class, "mContext", null);
        // Rebuilt from the same started intent with the saved bundle, so the restored activity
        // re-creates the ITEMCONTENT fragment.
        ImageActivity restored = Robolectric.buildActivity(ImageActivity.class, started).setup(state).get();
        DialogFragment info = (DialogFragment) restored.getSupportFragmentManager().findFragmentByTag("ITEMCONTENT");
        // Passes only if the restored dialog fills its name without the static field cleared
        // above.
        assertEquals("Black-faced Spoonbill", ((TextView) info.getDialog().findViewById(R.id.name)).getText().toString());
        // The rows still come from the first activity's list, which stays attached and clickable.
        row(list, 0, R.id.google).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Black-faced Spoonbill", search.getStringExtra(SearchManager.QUERY));
        row(list, 0, R.id.wiki).performClick();
        // The Wikipedia link puts the result name into the path with spaces turned into plus
        // signs.
        assertEquals("https://zh.wikipedia.org/wiki/Black-faced+Spoonbill", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static void pick(ImageActivity activity, Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded picture keeps the exact band grays the classifier
        // expects.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each bitmap's hashCode gives the picture its own uri, so the two picks in one test
        // register separate streams.
        Uri photo = Uri.parse("content://gallery/images/" + picture.hashCode());
        // The supplier builds a new stream on each open, so repeated reads of the same uri all
        // start at the first byte.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        activity.findViewById(R.id.fab_pick_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked uri through onActivityResult as a successful gallery result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    @Test
    public void cameraRouteClassifiesTheCapturedPhotoAndSavesItAsASighting() throws Exception {
        ItemsDBAdapter items = new ItemsDBAdapter(RuntimeEnvironment.getApplication());
        items.open();
        long magpieId = items.insertItem("Taiwan Blue Magpie", "", 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "");
        items.close();
        // Built with no intent; only the camera button's started intent matters here.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class).setup().get();
        image.findViewById(R.id.fab_camera).performClick();
        Intent started = shadowOf(image).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        // Waits so the capture result arrives after the classifier field is set.
        awaitClassifier(camera);

        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // With no output uri, a capture result carries its bitmap in the "data" extra, which this
        // mimics with the magpie picture.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", bands(0, 0, 0, 255)));

        assertNotNull(((ImageView) camera.findViewById(R.id.imageViewResult)).getDrawable());
        RecyclerView list = camera.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Taiwan Blue Magpie", ((TextView) row(list, 0, R.id.name)).getText().toString());
        row(list, 0, R.id.google).performClick();
        assertEquals("Taiwan Blue Magpie", shadowOf(camera).getNextStartedActivity().getStringExtra(SearchManager.QUERY));

        // Saved as a sighting: no place, the time of capture, the photo in the sightings' folder.
        row(list, 0, R.id.catch_sight).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        CatchSightDBAdapter sightings = new CatchSightDBAdapter(camera);
        sightings.open();
        Cursor sighting = sightings.getAllCatchSight();
        assertTrue(sighting.moveToFirst());
        assertEquals(magpieId, sighting.getLong(sighting.getColumnIndexOrThrow("itemId")));
        // A camera capture has no place, so latitude stays 0.
        assertEquals(0.0, sighting.getDouble(sighting.getColumnIndexOrThrow("latitude")), 0);
        String photo = sighting.getString(sighting.getColumnIndexOrThrow("image"));
        // The photo name is a millisecond count plus ".jpg". Its time, formatted as yyyy-MM-dd
        // HH:mm:ss in the default locale and time zone, must equal the stored dateTime.
        String taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(Long.parseLong(photo.replace(".jpg", ""))));
        assertEquals(taken, sighting.getString(sighting.getColumnIndexOrThrow("dateTime")));
        sighting.close();
        sightings.close();
        assertTrue(new File(camera.getExternalFilesDir(null), "com.minotor.birdsillustration/CatchSight/" + photo).length() > 0);
    }

    @Test
    public void classifierRulesInputOrderingThresholdAndMissingLabels() throws Exception {
        // 224 is the square input size, matching the 224x224 bitmaps used throughout.
        TensorFlowImageClassifier classifier = (TensorFlowImageClassifier) TensorFlowImageClassifier.create(
                RuntimeEnvironment.getApplication().getAssets(), ImageActivity.MODEL_PATH, ImageActivity.LABEL_PATH, 224);

        // Input: red, green, blue of each pixel as (value - 128) / 128.
        Bitmap orange = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888);
        // The first pixel of rgb(255, 128, 0) encodes as (255-128)/128 = 127/128, (128-128)/128 =
        // 0 and (0-128)/128 = -1.
        orange.eraseColor(Color.rgb(255, 128, 0));
        ByteBuffer input = classifier.convertBitmapToByteBuffer(orange);
        // One four-byte float per channel: 224 * 224 * 3 * 4 = 602112 bytes.
        assertEquals(224 * 224 * 3 * 4, input.capacity());
        // Offsets 0, 4 and 8 are the first pixel's red, green and blue floats.
        assertEquals(127 / 128f, input.getFloat(0), 0);
        assertEquals(0f, input.getFloat(4), 0);
        assertEquals(-1f, input.getFloat(8), 0);

        // Highest first; the four black bands score under the threshold.
        List<Classifier.Recognition> ranked = classifier.recognizeImage(bands(128, 255));
        assertEquals(2, ranked.size());
        assertEquals("Black-faced Spoonbill", ranked.get(0).getTitle());
        assertEquals("Little Egret", ranked.get(1).getTitle());
        classifier.close();

        // A label file missing from the assets makes create throw IOException.
        assertThrows(IOException.class, () -> TensorFlowImageClassifier.create(
                RuntimeEnvironment.getApplication().getAssets(), ImageActivity.MODEL_PATH, "missing.txt", 224));
    }
}
