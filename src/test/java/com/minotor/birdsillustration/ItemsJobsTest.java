/*
 * Robolectric tests drive MainActivity's list, drawer, search, editor, action mode, pager, cover
 * and extra-photo flows, then check the results through the three database adapters. setUp makes
 * AsyncTask work run inline and clears FileProvider's static root cache. It also registers Gallery
 * under the "media" authority, opens the adapters and encodes a 40 x 30 JPEG, and tearDown closes
 * the adapters. Each test creates rows with item(), opens the screen with
 * AppTestSupport.startMain, acts through the tap, menu, longPress and pick helpers, and calls
 * settle() so posted main-looper work runs before anything is read. A pick only works after a tap
 * or menu action has started an ACTION_PICK, because pick() takes the next started-for-result
 * intent.
 */
package com.minotor.birdsillustration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.navigation.NavigationView;
import com.minotor.birdsillustration.classifier.ImageDialogActivity;
import com.minotor.birdsillustration.database.ImagesDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;
import com.minotor.birdsillustration.database.PicturesDBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The item and picture screens, driven from MainActivity on items made through the app's adapters. */
@RunWith(RobolectricTestRunner.class)
public class ItemsJobsTest {

    /**
     * Opened fresh in every setUp and closed in tearDown; the tests use them both to create rows
     * and to read back what the screens wrote.
     */
    private ItemsDBAdapter items;
    private ImagesDBAdapter images;
    private PicturesDBAdapter pictures;
    /**
     * Encoded 40 pixels wide, so a drawable whose bitmap is 40 wide shows a stored cover rather
     * than an icon.
     */
    private byte[] jpeg;

    /** Stands for the media store's rows; the picked bytes are served through the resolver. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds the row on the caller's projection, filling columns by position;
         * MatrixCursor.addRow throws IllegalArgumentException if the projection does not have
         * exactly four columns.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {uri.getLastPathSegment(), 0.0, 0.0, 1600000000000L});
            return c;
        }
        /**
         * Every URI is reported as a JPEG, whatever file name it ends in.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The writes change nothing and report no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // AsyncTask background work runs at once on the calling thread, so only what it posts back
        // to the main looper is left for settle() to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the roots of an earlier test's folders in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.setupContentProvider(Gallery.class, "media");
        items = (ItemsDBAdapter) new ItemsDBAdapter(RuntimeEnvironment.getApplication()).open();
        images = (ImagesDBAdapter) new ImagesDBAdapter(RuntimeEnvironment.getApplication()).open();
        pictures = (PicturesDBAdapter) new PicturesDBAdapter(RuntimeEnvironment.getApplication()).open();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 over an all-zero ARGB bitmap; only the 40 x 30 size matters to the
        // assertions.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
    }

    @After
    public void tearDown() {
        items.close();
        images.close();
        pictures.close();
    }

    @Test
    public void drawerCategoriesAndThePhotoOnlyFilterChooseTheRowsShown() {
        // Selection 1 is the one the test expects startMain(1) to show on its own, so Heron is the
        // only first row.
        long heron = item("Heron", "", "", 1);
        String[] names = {"Sparrow", "Pigeon", "Magpie", "Bulbul", "Crane", "Owl"};
        // Paired by index with names and drawer: choosing drawer[i] must show exactly names[i],
        // for example the endemicspecies entry with sel 4 shows Magpie.
        int[] sel = {2, 3, 4, 5, 6, 9};
        int[] drawer = {R.id.landbirds, R.id.common, R.id.endemicspecies, R.id.endemicsubspecies,
                R.id.favorite, R.id.birdsRecognizable};
        for (int i = 0; i < names.length; i++) {
            item(names[i], "", "", sel[i]);
        }
        MainActivity main = AppTestSupport.startMain(1);
        assertEquals(Collections.singletonList("Heron"), shown(main));
        NavigationView nav = main.findViewById(R.id.nav_view);
        for (int i = 0; i < drawer.length; i++) {
            nav.getMenu().performIdentifierAction(drawer[i], 0);
            assertEquals(Collections.singletonList(names[i]), shown(main));
        }
        // All items (SelectionId 0) from the header icon, which a tap on the app name enables.
        nav.getHeaderView(0).findViewById(R.id.nav_header_appname).performClick();
        nav.getHeaderView(0).findViewById(R.id.nav_header_icon).performClick();
        // The full list comes back in alphabetical order, Heron included among the six drawer
        // birds.
        assertEquals(Arrays.asList("Bulbul", "Crane", "Heron", "Magpie", "Owl", "Pigeon", "Sparrow"), shown(main));

        // The photo filter keeps only rows whose hasCoverPhoto is 1, and that is Heron alone.
        items.updateHasCoverPhoto(heron, 1);
        menu(main, R.id.showItemsWithPhoto);
        assertEquals(Collections.singletonList("Heron"), shown(main));
    }

    @Test
    public void searchMatchesNameAliasOrDescriptionInAnyCaseAndKeepsThePhotoFilter() {
        item("Heron", "", "", 1);
        // Egret can match only through its alias, and Crane only through its description, where
        // HERON is upper case and the alias is null.
        long egret = item("Egret", "White heron", "", 1);
        item("Crane", null, "Hunts like a HERON", 1);
        item("Sparrow", "", "", 1);
        MainActivity main = AppTestSupport.startMain(1);
        menu(main, R.id.action_search);
        EditText search = main.findViewById(R.id.edtSearch);
        // "hEr" matches all three rows regardless of letter case, and they come back in
        // alphabetical order.
        search.setText("hEr");
        assertEquals(Arrays.asList("Crane", "Egret", "Heron"), shown(main));
        // The pager pages through the same items, the one without alias included.
        main.findViewById(R.id.fab_pager).performClick();
        // The pager's indicator counts the three search results, not the four rows in the table.
        assertEquals("1/3", ((TextView) page(main).findViewById(R.id.pageindicator)).getText().toString());
        // Returns from the pager to the list so that shown() finds the recycler view again.
        main.getSupportFragmentManager().popBackStackImmediate();
        search.setText("sparrow");
        assertEquals(Collections.singletonList("Sparrow"), shown(main));

        // With the filter on, a search keeps only rows that both match and have a cover, and
        // clearing the text leaves the filter on.
        items.updateHasCoverPhoto(egret, 1);
        menu(main, R.id.showItemsWithPhoto);
        search.setText("heron");
        assertEquals(Collections.singletonList("Egret"), shown(main));
        search.setText("");
        assertEquals(Collections.singletonList("Egret"), shown(main));
    }

    @Test
    public void newEditAndDeleteGoThroughTheEditorAndTheLongPressActionMode() {
        MainActivity main = AppTestSupport.startMain(0);
        main.findViewById(R.id.fab_new).performClick();
        // The editor is built from the intent MainActivity started, so it receives whatever extras
        // the new-item button put there.
        ItemEditorActivity editor = Robolectric.buildActivity(ItemEditorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Kingfisher");
        // The assertion below expects this checkbox to leave isBird at 1 on the saved row.
        editor.findViewById(R.id.cb_isWaterBird).performClick();
        editor.findViewById(R.id.fab_save).performClick();
        assertTrue(editor.isFinishing());
        // The editor runs as a separate activity that never touches MainActivity's fragment, so
        // the pause and resume it would cause are applied by hand before the list is read.
        backFromEditor(main);
        assertEquals(Collections.singletonList("Kingfisher"), shown(main));
        // Column 0 of the name lookup is read as the row id, which the edit intent must carry as
        // "_id".
        long id = items.getItemFromName("Kingfisher").getLong(0);
        assertEquals(1, flag(id, "isBird"));

        // The long press starts the action mode on row 0, and action() then finds its menu
        // anywhere in the window.
        longPress(main, 0);
        action(main, R.id.action_edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(id, edit.getLongExtra("_id", -1));
        editor = Robolectric.buildActivity(ItemEditorActivity.class, edit).setup().get();
        assertEquals("Kingfisher", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        ((EditText) editor.findViewById(R.id.name)).setText("Common Kingfisher");
        editor.findViewById(R.id.fab_save).performClick();
        // The save is checked straight in the table, since the list is not refreshed here.
        assertEquals("Common Kingfisher", text(id, "name"));

        longPress(main, 0);
        action(main, R.id.action_delete);
        // The delete only happens once the confirmation dialog is answered.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, items.getItem(id).getCount());
        assertTrue(shown(main).isEmpty());
    }

    @Test
    public void rowFavouriteTogglesUnlessLockedAndTheFabMarksEveryRowShown() {
        long egret = item("Egret", "", "", 1);
        long heron = item("Heron", "", "", 1);
        MainActivity main = AppTestSupport.startMain(1);
        // Each tap flips isFavorite, from 0 to 1 and back to 0.
        tap(main, 0, R.id.favorite);
        assertEquals(1, flag(egret, "isFavorite"));
        tap(main, 0, R.id.favorite);
        assertEquals(0, flag(egret, "isFavorite"));

        // After lockFavorite a row tap leaves the flag unchanged.
        menu(main, R.id.lockFavorite);
        tap(main, 0, R.id.favorite);
        assertEquals(0, flag(egret, "isFavorite"));

        // The button marks every shown row after confirmation, and this works even while the lock
        // is on.
        main.findViewById(R.id.fab_favorite).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, flag(egret, "isFavorite"));
        assertEquals(1, flag(heron, "isFavorite"));
    }

    @Test
    public void coverPhotoIsPickedFromTheGalleryViewedAndDeleted() {
        long heron = item("Heron", "", "", 1);
        MainActivity main = AppTestSupport.startMain(1);
        // The item has no cover yet, so the tap goes straight to the gallery picker that pick()
        // expects.
        tap(main, 0, R.id.image);
        pick(main, "small.jpg", false);
        // A small pick is stored byte for byte and sets hasCoverPhoto.
        assertArrayEquals(jpeg, cover(heron));
        assertEquals(1, flag(heron, "hasCoverPhoto"));

        // Choice 0 views the cover, 1 replaces it and 2 deletes it.
        coverChoice(main, 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        // The viewer intent names the item under "FILENAME".
        assertEquals("Heron", view.getStringExtra("FILENAME"));
        ImageDialogActivity dialog = Robolectric.buildActivity(ImageDialogActivity.class, view).setup().get();
        PhotoView photo = dialog.findViewById(R.id.image);
        // The 40-pixel width shows the viewer loaded the stored cover.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        coverChoice(main, 2);
        // Deleting removes the image row and sets hasCoverPhoto back to 0.
        assertEquals(0, images.getImageByItemId(heron).getCount());
        assertEquals(0, flag(heron, "hasCoverPhoto"));
    }

    @Test
    public void aFastScrollShowsEachRowsOwnCoverOrIcon() {
        for (int i = 0; i < 30; i++) {
            long id = item("Bird " + (char) ('A' + i), "", "", 1);
            if (i % 4 == 0) {
                images.insertImage(id, jpeg);
            }
        }
        MainActivity main = AppTestSupport.startMain(1);
        RecyclerView list = list(main);
        // A fast scroll before the main thread runs again: recycled rows are bound anew while the
        // decoded covers of the rows they showed before are still to be delivered.
        for (int i = 0; i < 40; i++) {
            list.scrollBy(0, 100);
        }
        // The decoded covers are delivered now, after the rows have been rebound.
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            String name = ((ItemsRecyclerViewAdapter) list.getAdapter()).getItem(row.getAdapterPosition()).getName();
            BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.itemView.findViewById(R.id.image)).getDrawable();
            // The cast needs icons to be BitmapDrawables too. For "Bird E", 'E'-'A' is 4 and 4 % 4
            // is 0, so that row must show the 40-wide cover, while "Bird F" must not.
            assertEquals(name, (name.charAt(5) - 'A') % 4 == 0, thumbnail.getBitmap().getWidth() == 40);
        }
    }

    @Test
    public void aLargeCoverIsStoredDownsizedOnlyWhenTheUserAgrees() {
        long heron = item("Heron", "", "", 1);
        // The item starts with one cover row, so each count below shows whether the big pick added
        // a row.
        images.insertImage(heron, jpeg);
        items.updateHasCoverPhoto(heron, 1);
        MainActivity main = AppTestSupport.startMain(1);
        coverChoice(main, 1);
        pick(main, "big.jpg", true);
        // Refusing the downsizing stores nothing, and the count stays at 1.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, images.getImageByItemId(heron).getCount());

        coverChoice(main, 1);
        pick(main, "big.jpg", true);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Agreeing adds a second image row.
        assertEquals(2, images.getImageByItemId(heron).getCount());
        byte[] stored = cover(heron);
        assertTrue(stored.length < 1024000);
        Bitmap cover = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // 2400 x 1800 scaled to a width of 1024 gives 1800 * 1024 / 2400 = 768, so the aspect
        // ratio is kept.
        assertEquals("1024x768", cover.getWidth() + "x" + cover.getHeight());
    }

    @Test
    public void extraPhotosAreAddedBrowsedDescribedSharedAndDeleted() {
        long heron = item("Heron", "", "", 1);
        MainActivity main = AppTestSupport.startMain(1);
        // The add-photo icon starts the picker that pick() answers.
        tap(main, 0, R.id.addPhoto);
        pick(main, "small.jpg", false);
        Cursor c = pictures.getItemPictures(heron);
        String name = c.getString(c.getColumnIndexOrThrow("image"));
        // The stored name is a run of digits followed by the picked file's name, for example
        // 123small.jpg.
        assertTrue(name.matches("\\d+small\\.jpg"));
        // The file is written under the app's external files folder.
        File file = new File(main.getExternalFilesDir(null), "com.minotor.birdsillustration/photo/" + name);
        assertTrue(file.exists());
        long picture = c.getLong(c.getColumnIndexOrThrow("_id"));

        tap(main, 0, R.id.browseImage);
        View pager = page(main);
        assertEquals("1/1", ((TextView) pager.findViewById(R.id.pageindicator)).getText().toString());
        assertEquals("Heron", ((TextView) pager.findViewById(R.id.fragSubject)).getText().toString());
        // The description can only be edited after the pen icon, and the save writes it to column
        // 2 of the picture row.
        pager.findViewById(R.id.penIcon).performClick();
        ((EditText) pager.findViewById(R.id.textDescription)).setText("On the nest");
        pager.findViewById(R.id.saveIcon).performClick();
        assertEquals("On the nest", pictures.getPicture(picture).getString(2));

        // On this page a single hold leaves the next tap shrinking the text.
        holdTextSizeIcon(pager, false);

        pager.findViewById(R.id.shareIcon).performClick();
        // Sharing starts a chooser, and the ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a content URI from the app's FileProvider authority, not a file path.
        assertEquals("com.minotor.birdsillustration.provider",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Deleting removes both the table row and the file, and the indicator drops to 0/0.
        pager.findViewById(R.id.deleteIcon).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, pictures.getPicturesCount(heron).intValue());
        assertFalse(file.exists());
        assertEquals("0/0", ((TextView) pager.findViewById(R.id.pageindicator)).getText().toString());

        // Leaving the screen right after a delete: the delayed reload finds no screen to fill.
        main.onBackPressed();
        tap(main, 0, R.id.addPhoto);
        pick(main, "small.jpg", false);
        tap(main, 0, R.id.browseImage);
        page(main).findViewById(R.id.deleteIcon).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        main.onBackPressed();
        // Here the pending work runs after the pager is gone, and the list must still show Heron.
        settle();
        assertEquals(0, pictures.getPicturesCount(heron).intValue());
        assertEquals(Collections.singletonList("Heron"), shown(main));
    }

    @Test
    public void twoExtraPhotosOfOneNameKeepTheirOwnFiles() {
        long heron = item("Heron", "", "", 1);
        MainActivity main = AppTestSupport.startMain(1);
        tap(main, 0, R.id.addPhoto);
        pick(main, "nest.jpg", false);
        tap(main, 0, R.id.addPhoto);
        // The second pick has the same file name but different, padded bytes.
        pick(main, "nest.jpg", true);
        Cursor c = pictures.getItemPictures(heron);
        File dir = new File(main.getExternalFilesDir(null), "com.minotor.birdsillustration/photo");
        File first = new File(dir, c.getString(c.getColumnIndexOrThrow("image")));
        c.moveToNext();
        File second = new File(dir, c.getString(c.getColumnIndexOrThrow("image")));
        // The two rows must name different files, and both files must exist.
        assertTrue(!first.equals(second) && first.isFile() && second.isFile());
    }

    @Test
    public void itemPagesShowCoverAndTextsAndSaveDescriptionAndTextSize() {
        long avocet = item("Avocet", "Pied avocet", "Wader", 1);
        images.insertImage(avocet, jpeg);
        // Avocet gets a cover and Egret does not, so the two pages differ.
        items.updateHasCoverPhoto(avocet, 1);
        item("Egret", "", "", 1);
        MainActivity main = AppTestSupport.startMain(1);
        main.findViewById(R.id.fab_pager).performClick();
        View pager = page(main);
        assertEquals("1/2", ((TextView) pager.findViewById(R.id.pageindicator)).getText().toString());
        // The subject line shows the waterbirds string for the selection that startMain(1) opened.
        assertEquals(main.getString(R.string.waterbirds), ((TextView) pager.findViewById(R.id.fragSubject)).getText().toString());
        // Child 0 is taken to be Avocet's page, and the name assertion checks that.
        View first = ((ViewPager) pager.findViewById(R.id.commonViewPager)).getChildAt(0);
        assertEquals("Avocet", ((TextView) first.findViewById(R.id.textItemName)).getText().toString());
        assertEquals("Pied avocet", ((TextView) first.findViewById(R.id.textAlias)).getText().toString());
        assertEquals(40, ((BitmapDrawable) ((PhotoView) first.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

        first.findViewById(R.id.penIcon).performClick();
        ((EditText) first.findViewById(R.id.textDescription)).setText("Upturned bill");
        first.findViewById(R.id.saveIcon).performClick();
        // The page's save writes the item's description column directly.
        assertEquals("Upturned bill", text(avocet, "description"));

        TextView description = first.findViewById(R.id.textDescription);
        float start = description.getTextSize();
        first.findViewById(R.id.textSizeIcon).performClick();
        // After one tap the stored size is about 1.1 times the starting size, within one pixel;
        // for example 14 becomes 15.4.
        float bigger = PreferenceManager.getDefaultSharedPreferences(main).getFloat("PREFERTEXTSIZE", 0);
        assertEquals(start * 1.1f, bigger, 1f);
        // The up/down icon reverses the direction, so the next tap shrinks the text below the
        // stored size.
        first.findViewById(R.id.upDownIcon).performClick();
        first.findViewById(R.id.textSizeIcon).performClick();
        assertTrue(description.getTextSize() < bigger);
        // The up/down flip and the hold's flip cancel out, so the next tap grows again.
        holdTextSizeIcon(first, true);
    }

    @Test
    public void rowIconsStartWebSearchAndWikipedia() {
        item("Grey Heron", "", "", 1);
        MainActivity main = AppTestSupport.startMain(1);
        tap(main, 0, R.id.google);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Grey Heron", search.getStringExtra(SearchManager.QUERY));
        tap(main, 0, R.id.wiki);
        assertEquals("https://zh.wikipedia.org/wiki/Grey+Heron", shadowOf(main).getNextStartedActivity().getDataString());
    }

    // helpers

    private long item(String name, String alias, String description, int sel) {
        // Each sel value sets exactly one flag argument: 1 sets the 4th, 2 the 5th, 5 the 6th, 3
        // the 7th, 4 the 11th, 6 the 13th and 9 the 14th. Any other value leaves every flag 0.
        return items.insertItem(name, alias, 0, sel == 1 ? 1 : 0, sel == 2 ? 1 : 0, sel == 5 ? 1 : 0,
                sel == 3 ? 1 : 0, 0, 0, 0, sel == 4 ? 1 : 0, 0, sel == 6 ? 1 : 0, sel == 9 ? 1 : 0, 0,
                description, null);
    }

    private int flag(long id, String column) {
        // The current row is read without moving the cursor, so getItem's cursor must already be
        // on the item's row.
        Cursor c = items.getItem(id);
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private String text(long id, String column) {
        Cursor c = items.getItem(id);
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private byte[] cover(long id) {
        // The bytes come back through UtilityClass from the item's image cursor.
        return UtilityClass.retrieveImageFromCursor(images.getImageByItemId(id));
    }

    /** Answers the gallery pick with the JPEG, or when big a 2400 x 1800 one padded past the size limit. */
    private void pick(MainActivity main, String file, boolean big) {
        // This takes the pending picker intent, so every pick needs its own tap or menu action
        // before it.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/" + file);
        ByteArrayOutputStream large = new ByteArrayOutputStream();
        Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, large);
        // Arrays.copyOf pads with zero bytes, so the big answer is a 2400 x 1800 JPEG followed by
        // 1,100,000 zeros. The large JPEG is encoded even when it is not used.
        byte[] bytes = big ? Arrays.copyOf(large.toByteArray(), large.size() + 1100000) : jpeg;
        // The supplier hands out a new stream on every open, so the bytes can be read more than
        // once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // The result carries only the URI; Gallery answers any query on it.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the copy and decode work that the result started.
        settle();
    }

    /** Taps the first row's cover and answers the view / change / delete choice. */
    private static void coverChoice(MainActivity main, int choice) {
        // When the item has a cover, the tap opens a single-choice dialog instead of the picker.
        tap(main, 0, R.id.image);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The choice is checked first, then confirmed with the positive button.
        dialog.getListView().setItemChecked(choice, true);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Holds the text size icon: the direction flips, and the size changes only at the next tap. */
    private static void holdTextSizeIcon(View page, boolean grows) {
        View icon = page.findViewById(R.id.textSizeIcon);
        TextView description = page.findViewById(R.id.textDescription);
        float before = description.getTextSize();
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent first; settle's two seconds pass the long-press timeout while
        // the finger stays on the icon.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        // The hold only flips the direction, so the size is unchanged.
        assertEquals(before, description.getTextSize(), 0.01f);
        icon.performClick();
        // The next click moves the size in the new direction, and grows says which direction that
        // is.
        assertEquals(grows, description.getTextSize() > before);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        settle();
    }

    private static void longPress(MainActivity main, int row) {
        RecyclerView list = list(main);
        // Returns null for a row that is not laid out, so only visible rows can be pressed.
        View view = list.findViewHolderForAdapterPosition(row).itemView;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and settle() lets the long-press timeout pass before any up
        // event.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getX() + 5, view.getY() + 5, 0));
        settle();
    }

    /** Clicks an item of the action mode's menu. */
    private static void action(MainActivity main, int id) {
        // Walks the window's view tree breadth-first, appending children as it goes, and clicks
        // the first ActionMenuView that holds the id.
        List<View> views = new ArrayList<>(Collections.singletonList(main.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(id) != null) {
                ((ActionMenuView) v).getMenu().performIdentifierAction(id, 0);
                settle();
                return;
            }
            for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) {
                views.add(((ViewGroup) v).getChildAt(j));
            }
        }
        // Reached only when no menu in the window holds the item.
        throw new AssertionError("no action mode item " + id);
    }

    /** The fragment is paused and resumed, as when the editor closes over it. */
    private static void backFromEditor(MainActivity main) {
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment list = fm.findFragmentById(R.id.container);
        // STARTED pauses the fragment and RESUMED resumes it; commitNow applies each step before
        // the next.
        fm.beginTransaction().setMaxLifecycle(list, Lifecycle.State.STARTED).commitNow();
        fm.beginTransaction().setMaxLifecycle(list, Lifecycle.State.RESUMED).commitNow();
    }

    private static void settle() {
        // Moves the main looper's clock two seconds on and runs everything due by then, including
        // delayed posts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static View page(MainActivity main) {
        // Pending fragment transactions and reloads run before the container's view is read.
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static RecyclerView list(MainActivity main) {
        return page(main).findViewById(R.id.recycler_view);
    }

    private static List<String> shown(MainActivity main) {
        ItemsRecyclerViewAdapter adapter = (ItemsRecyclerViewAdapter) list(main).getAdapter();
        List<String> names = new ArrayList<>();
        // Names are read in adapter order, which the tests compare as ordered lists.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    private static void tap(MainActivity main, int row, int id) {
        // The row must already be laid out, and settle() then runs whatever the click posted.
        list(main).findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
        settle();
    }

    private static void menu(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }
}
