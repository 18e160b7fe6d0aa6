/*
 * Exercises the cloud route: sign-in by display name, choosing an exported JSON file, uploading
 * it, listing and filtering uploads, and downloading one back. Before each test, setUp points the
 * "firebase.stub.dir" property at a temporary folder. The tests then read the records from
 * database.json and the uploaded copies under storage/birdsillustration in that folder. setUp also
 * writes robin.json, the JSON of an empty CatchSightObject list. The helpers drive views and idle
 * the main looper, so posted work lands before assertions. The second test checks that an empty
 * name, an oversized file and an empty file name each stop before anything is stored.
 */
package com.minotor.birdsillustration.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.minotor.birdsillustration.AppTestSupport;
import com.minotor.birdsillustration.CatchSightObject;
import com.minotor.birdsillustration.JsonUtil;
import com.minotor.birdsillustration.MainActivity;
import com.minotor.birdsillustration.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * A new folder for each test, so each starts with no database.json and no storage folder.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    private MainActivity main;
    private File jsonDir;

    @Before
    public void setUp() throws Exception {
        // Must be set before any FirebaseDatabase is made, because the field initializer reads the
        // property each time getInstance creates one.
        System.setProperty("firebase.stub.dir", cloud.getRoot().getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = AppTestSupport.startMain(1);
        jsonDir = new File(main.getExternalFilesDir(null) + "/com.minotor.birdsillustration/json");
        jsonDir.mkdirs();
        new JsonUtil(main).toFile(JsonUtil.toJSon(new ArrayList<CatchSightObject>()), new File(jsonDir, "robin.json"));
    }

    /** The drawer item leads to the sign-in, which leads to the upload screen as the named user. */
    private UploadFileActivity signIn(String name) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.cloudCaughtSight));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.edt_display_name)).setText(name);
        login.findViewById(R.id.btn_sign_in).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // Null when sign-in starts no activity, which the second test expects for an empty name.
        return next == null ? null : Robolectric.buildActivity(UploadFileActivity.class, next).setup().get();
    }

    private static void choose(UploadFileActivity upload, String fileName) {
        upload.findViewById(R.id.btn_choose_json_file).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) upload.getSupportFragmentManager().findFragmentByTag("JSONFILEPICKER");
        RecyclerView files = picker.getView().findViewById(R.id.jsonfile_recycler_view);
        // Only laid-out children are scanned, so the wanted file must be among the rows shown.
        for (int i = 0; i < files.getChildCount(); i++) {
            if (((TextView) files.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(fileName)) {
                files.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static String snackbar(Activity activity) {
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static void upload(UploadFileActivity upload, String name) {
        ((EditText) upload.findViewById(R.id.edt_file_name)).setText(name);
        upload.findViewById(R.id.btn_upload_file).performClick();
        // Idled twice so that work posted during the first pass also runs before the caller reads
        // files or the snackbar.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
    }

    private static int rows(JSonUploadsRecyclerViewActivity list) {
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void signInUploadListSearchAndDownload() throws Exception {
        UploadFileActivity upload = signIn("Ann");
        choose(upload, "robin.json");
        assertTrue(upload.findViewById(R.id.btn_upload_file).isEnabled());
        upload(upload, "robin");
        assertEquals(upload.getString(R.string.file_uploaded), snackbar(upload));
        // Keeps the two uploads at least 5 ms apart; the count filter below expects sparrow as its
        // single row.
        Thread.sleep(5);
        upload(upload, "sparrow");

        File[] stored = new File(cloud.getRoot(), "storage/birdsillustration").listFiles();
        assertEquals(2, stored.length);
        byte[] exported = Files.readAllBytes(new File(jsonDir, "robin.json").toPath());
        // Both uploads used the same chosen file, so either stored copy matches whatever order
        // listFiles returns.
        assertArrayEquals(exported, Files.readAllBytes(stored[0].toPath()));
        JSONObject records = new JSONObject(new String(Files.readAllBytes(
                new File(cloud.getRoot(), "database.json").toPath()))).getJSONObject("birdsillustration");
        assertEquals(2, records.length());
        JSONObject record = records.getJSONObject(records.keys().next());
        assertTrue(record.getString("name").matches("(robin|sparrow)\\d+\\.json"));
        assertTrue(new File(Uri.parse(record.getString("url")).getPath()).exists());
        assertEquals("Ann", record.getString("uploadby"));
        assertTrue(record.getLong("timeStamp") > 0);

        upload.findViewById(R.id.btn_list_json).performClick();
        JSonUploadsRecyclerViewActivity list = Robolectric.buildActivity(JSonUploadsRecyclerViewActivity.class,
                shadowOf(upload).getNextStartedActivity()).setup().get();
        assertEquals(2, rows(list));
        ((EditText) list.findViewById(R.id.et_counts)).setText("1");
        assertEquals(1, rows(list));
        assertTrue(list.uploadList.get(0).name.startsWith("sparrow"));
        ((EditText) list.findViewById(R.id.et_counts)).setText("0");
        assertEquals(1, rows(list));

        ((EditText) list.findViewById(R.id.key_string)).setText("rob");
        assertEquals(1, rows(list));
        String robinName = list.uploadList.get(0).name;
        assertTrue(robinName.startsWith("robin"));

        // Clicking a row downloads its file into the json folder under the record's name; two
        // idles let the download finish before the comparison.
        list.onClick(list.recyclerView.getChildAt(0));
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(exported, Files.readAllBytes(new File(jsonDir, robinName).toPath()));
        assertEquals(list.getString(R.string.json_file_downloaded), snackbar(list));
    }

    @Test
    public void mistakesStopBeforeAnythingIsStored() throws Exception {
        assertNull(signIn(""));

        UploadFileActivity upload = signIn("Ann");
        try (RandomAccessFile big = new RandomAccessFile(new File(jsonDir, "big.json"), "rw")) {
            // setLength makes a file of 2097153 bytes (2 * 1024 * 1024 + 1) without writing its
            // content; the chooser refuses it and disables the upload button.
            big.setLength(2097153L);
        }
        choose(upload, "big.json");
        assertFalse(upload.findViewById(R.id.btn_upload_file).isEnabled());
        assertEquals(upload.getString(R.string.file_size_limit), snackbar(upload));

        choose(upload, "robin.json");
        upload(upload, "");
        assertEquals(upload.getString(R.string.input_file_name), snackbar(upload));
        // No storage folder means neither failed attempt stored any file.
        assertFalse(new File(cloud.getRoot(), "storage").exists());
    }
}
