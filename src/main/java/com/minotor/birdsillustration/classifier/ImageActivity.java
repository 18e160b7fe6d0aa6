/*
 * Lets the user pick a gallery photo or open the camera screen, classifies the picked photo with
 * an image classifier and lists the results, each of which can be saved as a sighting. The
 * classifier is created on a single-thread executor. The UI thread waits behind that load task
 * before it recognizes an image, and onDestroy queues the close behind the same queue.
 * getImageDataFromURI fills the photo metadata fields, which the save dialog reads later. A save
 * copies the photo as a JPEG into an app folder, inserts a sighting row and marks the matched item
 * as caught through the database adapters.
 */
package com.minotor.birdsillustration.classifier;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.ItemContentDialogFragment;
import com.minotor.birdsillustration.ItemObject;
import com.minotor.birdsillustration.R;
import com.minotor.birdsillustration.UtilityClass;
import com.minotor.birdsillustration.database.CatchSightDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen that picks a photo, classifies it and acts on the chosen result; all UI work runs on the
 * main thread, while model loading and closing run on executor.
 */
public class ImageActivity extends AppCompatActivity {

    /**
     * Asset names of the model and its label list, both handed to TensorFlowImageClassifier.create
     * together with INPUT_SIZE.
     */
    static final String MODEL_PATH = "optimized_graph668.tflite";
    static final String LABEL_PATH = "retrained_labels668tw.txt";

    /**
     * Side in pixels of the square image the classifier receives; showRecognitions stretches every
     * photo to this size.
     */
    static final int INPUT_SIZE = 224;
    /**
     * Request code that onActivityResult matches to tell the gallery pick apart from other
     * results.
     */
    private static final int SELECT_IMAGE = 11;

    /**
     * The INPUT_SIZE x INPUT_SIZE copy that is actually passed to recognizeImage.
     */
    private Bitmap bitmap;
    /**
     * The picked photo fitted inside 768x768; it is shown, classified and later saved. It is null
     * after a failed pick.
     */
    Bitmap originalBitmap;
    /**
     * Assigned on the executor thread by the load task and null until that task has run; close is
     * also called there.
     */
    private Classifier classifier;
    /**
     * One thread runs tasks in the order they were submitted: model load, then latch countdowns,
     * then close. showRecognitions and onDestroy rely on that order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextView textViewResult;
    private PhotoView imageViewResult;

    private FloatingActionButton fabCamera;
    private FloatingActionButton fabPickImage;

    private RecognitionRecyclerViewAdapter recognitionRecyclerViewAdapter;  // 辨識結果顯示清單
    private RecyclerView recyclerView;
    /**
     * Reused for every photo: cleared and refilled by showRecognitions, and the adapter is built
     * on this same list.
     */
    private List<RecognitionItem> recognitionsList = new ArrayList<>();


    /**
     * Metadata of the last picked photo, read from MediaStore; DATE_TAKEN is in milliseconds since
     * the epoch. If the query finds no row, these keep their earlier values.
     */
    String photoDisplayName;
    private double photoLat;
    private double photoLng;
    long datePhotoTakenMilliSeconds;
    /**
     * Absolute path of the last saved sighting image, set inside the save dialog.
     */
    private String imageFilePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.birds_classifier));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageViewResult = findViewById(R.id.imageViewResult);
        textViewResult = findViewById(R.id.textViewResult);
        textViewResult.setMovementMethod(new ScrollingMovementMethod());

        fabCamera      = findViewById(R.id.fab_camera);
        fabPickImage   = findViewById(R.id.fab_pick_image);

        recyclerView = findViewById(R.id.recycler_view);

        // The text view stays hidden, but showRecognitions still appends every result to it.
        textViewResult.setVisibility(View.GONE);

        // Clears the old text and opens the gallery picker; the chosen image arrives in
        // onActivityResult under SELECT_IMAGE.
        fabPickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewResult.setText("");
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, SELECT_IMAGE);
            }
        });

        // The camera screen is started without a result, so nothing comes back to this activity
        // from it.
        fabCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ImageActivity.this, CameraActivity.class);
                startActivity(intent);
            }
        });

        // Only queues the load on executor and returns at once; the model may still be loading
        // when the first photo arrives.
        initTensorFlowAndLoadModel();

        // No list is shown until a photo has been classified.
        recyclerView.setAdapter(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The close is queued rather than called directly, so it runs after the load task has
        // assigned classifier.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                classifier.close();
            }
        });
        // The queued close still runs; the thread then ends.
        executor.shutdown();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // The toolbar's Up arrow finishes this screen; any other item goes to the default
        // handling.
        if ( id == android.R.id.home ) {
            try {
                finish();
            } catch (Exception e) {
                Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    private void initTensorFlowAndLoadModel() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An exception here is rethrown unchecked on the executor thread, so that task
                // ends with the error and classifier stays null.
                try {
                    classifier = TensorFlowImageClassifier.create(
                            getAssets(),
                            MODEL_PATH,
                            LABEL_PATH,
                            INPUT_SIZE);

                } catch (final Exception ex) {
                    throw new RuntimeException("Error initializing TensorFlow!", ex);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gallery pick is handled; a cancelled pick or any other request code is
        // ignored.
        if (resultCode == RESULT_OK && requestCode == SELECT_IMAGE) {

            if (data != null) {

                Uri selectedImage = data.getData();
                // Metadata is read before decoding, so a later save uses this photo's name,
                // position and date.
                getImageDataFromURI(this, selectedImage);
                // A photo that fails to load leaves nothing to classify or save, not the previous
                // picture under this photo's metadata.
                originalBitmap = null;
                // The previous results are removed before the new photo is decoded.
                recyclerView.setAdapter(null);

                try {

                    // Decodes the full-size image; a failure leaves originalBitmap null.
                    originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                    // Shrinks to fit 768x768 while keeping the aspect ratio, e.g. 3000x2000
                    // becomes 768x512.
                    originalBitmap = scaleBitmapAndKeepAspectRatio(originalBitmap,768, 768);

                    imageViewResult.setImageBitmap(originalBitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.pick_image_failed), Snackbar.LENGTH_LONG).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.pick_image_failed), Snackbar.LENGTH_LONG).show();
                } finally {
                    // nothing to classify when this photo has not been loaded
                    if (originalBitmap != null) {
                        showRecognitions();
                    }
                }

            } else {
                // A result with no intent data carries no image, so only the failure message is
                // shown.
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.pick_image_failed), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Classifies originalBitmap and lists the results. Saving a result as a sighting names the
     * photo photoDisplayName, puts it at photoLat, photoLng and dates it datePhotoTakenMilliSeconds.
     */
    void showRecognitions() {
        textViewResult.setText("");
        // Stretches to a square without keeping the ratio and without filtering, e.g. 768x512
        // becomes 224x224 with the height enlarged by 224/512 against 224/768 for the width.
        bitmap = Bitmap.createScaledBitmap(originalBitmap, INPUT_SIZE, INPUT_SIZE, false);
        imageViewResult.setImageBitmap(originalBitmap);

        // Classification runs on the UI thread and needs the load task to have
        // finished. A photo that comes before the load ends waits for it: this latch is counted
        // down behind the load on the single executor thread.
        final CountDownLatch loaded = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loaded.countDown();
            }
        });
        try {
            // Blocks the UI thread until every task queued before the countdown, including the
            // model load, has finished.
            loaded.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Recognition runs synchronously on the UI thread; the results come back in the order the
        // list then shows.
        final List<Classifier.Recognition> results = classifier.recognizeImage(bitmap);
        recognitionsList.clear();  // 清除原有辨識結果歷史記錄

        // Each result becomes one list row holding its title and confidence, and is also appended
        // as a text line.
        for (Classifier.Recognition rgn : results) {
            textViewResult.append("\n"+rgn.toString());
            RecognitionItem recognitionObject = new RecognitionItem(rgn.getTitle(), rgn.getConfidence());
            recognitionsList.add(recognitionObject);
        }

        // A new layout manager and adapter are created on every call, replacing those of the
        // previous photo.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recognitionRecyclerViewAdapter = new RecognitionRecyclerViewAdapter(this, recognitionsList, new RecognitionRecyclerViewAdapter.MyAdapterListener() {
            @Override
            public void onCatchSightIconClick(RecognitionItem recognitionItem) {
                // Saving asks for confirmation first; Cancel closes the dialog and saves nothing.
                new AlertDialog.Builder(ImageActivity.this)
                        .setIcon(R.drawable.ic_save_black_24dp)
                        .setTitle(getString(R.string.saveConfirmation))
                        .setMessage(getString(R.string.save_to_catchSight_table))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // save catchsight
                                try {
                                    // The copy is named after the picked photo's display
                                    // name. If storage is not mounted the target file is
                                    // null, and if writing it fails the path is null; the
                                    // resulting NullPointerException is caught below, so
                                    // nothing is saved.
                                    imageFilePath = saveImage(originalBitmap, getCatchSightImageFile(photoDisplayName));
                                    // Only the file name, not the full path, is stored in the
                                    // sighting row.
                                    File file = new File(imageFilePath);
                                    String displayName = file.getName();
                                    // The item is found by the recognized name, altitude is stored
                                    // as 0.0 and the date is formatted from the photo's
                                    // DATE_TAKEN. If no item has this name the lookup returns
                                    // null, and the NullPointerException that follows is caught
                                    // below after the image file has already been written.
                                    saveCatchSight2DB(getItemObjectFromName(recognitionItem.getItemName()), displayName, photoLat, photoLng, 0.0, getDateTimeStringFromMilliSeconds(datePhotoTakenMilliSeconds));
                                    // A second lookup by the same name gives the row whose
                                    // caughtSight flag is set to 1; each lookup opens and closes
                                    // its own connection.
                                    setCaughtSight(getItemObjectFromName(recognitionItem.getItemName()), 1); // set caughtsight to 1

                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.catch_sight_saved), Snackbar.LENGTH_LONG).show();

                                } catch (NullPointerException e){
                                    e.printStackTrace();
                                }
                            }})
                        .setNegativeButton(getString(R.string.cancel), null).show();
            }

            @Override
            public void onInfoIconClick(RecognitionItem recognitionItem) {
                // Shows the stored description of the item whose name matches this result.
                ItemContentDialogFragment.newInstance(ImageActivity.this, recognitionItem.getItemName()).show(getSupportFragmentManager(), "ITEMCONTENT");
            }

            @Override
            public void onGoogleIconClick(RecognitionItem recognitionItem) {
                // Hands the result name to any app that handles web searches; a failure such as no
                // matching app is only logged.
                try {
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, recognitionItem.getItemName());
                    startActivity(intent);

                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onWikiIconClick(RecognitionItem recognitionItem) {
                try {
                    // The name is URL-encoded as UTF-8 before being appended to the article path,
                    // so a space becomes "+" and non-ASCII characters become percent escapes.
                    String url = "https://zh.wikipedia.org/wiki/".concat(URLEncoder.encode(recognitionItem.getItemName(), "UTF-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        recyclerView.setAdapter(recognitionRecyclerViewAdapter);                                      // 將辨識結果列出
    }

    /**
     * Returns the same bitmap when it already fits. Otherwise it scales by the smaller of the two
     * ratios, e.g. 1000x2000 into 768x768 uses 768/2000 = 0.384 and gives 384x768. Note that
     * maxHeight comes before maxWidth.
     */
    public static Bitmap scaleBitmapAndKeepAspectRatio(Bitmap bitmap, int maxHeight, int maxWidth) {
        if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
            return bitmap;
        }
        Matrix m = new Matrix();
        // CENTER keeps the aspect ratio; createBitmap sizes the result from the mapped rectangle,
        // so the centring offset adds no border.
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, maxWidth, maxHeight), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Reads display name, latitude, longitude and date taken from the first row for the URI into
     * the activity fields. A missing column throws IllegalArgumentException; the cursor is closed
     * in every case.
     */
    private void getImageDataFromURI(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            final String[] projection = {
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.Images.Media.LATITUDE,
                    MediaStore.Images.Media.LONGITUDE,
                    MediaStore.Images.Media.DATE_TAKEN
            };

            // Open a query to the MediaStore database using the fields from the projection
            cursor = context.getContentResolver().query(
                    uri,
                    projection,
                    null,
                    null,
                    null);

            // A null cursor or an empty result leaves all four fields unchanged.
            if (cursor != null && cursor.moveToFirst()) {
                // Get the results for each column
                final int photoDisplayNameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                photoDisplayName = cursor.getString(photoDisplayNameColumn);

                final int photoLatColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
                cursor.moveToFirst();
                photoLat = cursor.getDouble(photoLatColumn);

                final int photoLngColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
                cursor.moveToFirst();
                photoLng = cursor.getDouble(photoLngColumn);

                final int photoDateTakenColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                cursor.moveToFirst();
                datePhotoTakenMilliSeconds = cursor.getLong(photoDateTakenColumn);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Formats in the current configuration's locale and the device's default time zone, with a
     * four-digit year and a 24-hour clock, matching the sighting's date column text.
     */
    private String getDateTimeStringFromMilliSeconds(long datePhotoTakenMilliSeconds) {
        final Configuration configuration = getResources().getConfiguration();
        final Locale locale = configuration.locale;
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", locale);

        return sdf.format(new Date(datePhotoTakenMilliSeconds));
    }

    /**
     * Opens a connection to the sighting table, inserts one row for the item's row id and always
     * closes it. An SQLException is only logged; any other exception propagates after the close.
     */
    private void saveCatchSight2DB(ItemObject itemObject, String displayName, double latitude, double longitude, double altitude, String dateTime) {
        CatchSightDBAdapter catchSightDBAdapter = new CatchSightDBAdapter(this);
        // Open Database Connection 開啟資料庫
        catchSightDBAdapter.open();

        try {

            // The sixth argument is passed as null; the display name is the saved file's name.
            catchSightDBAdapter.insertCatchSight(itemObject.getRowId(), dateTime, latitude, longitude, altitude, null, displayName);   // 插入所有參數成資料表

        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally
        {
            catchSightDBAdapter.close();
        }
    }

    /**
     * Returns the first row whose name matches, or null when none does or when an SQLException
     * occurs. Cursor and connection are closed in both cases.
     */
    private ItemObject getItemObjectFromName(String itemName) {
        ItemObject itemObject = null;

        ItemsDBAdapter itemsDBAdapter = new ItemsDBAdapter(this);           //開啟資料庫管理物件
        // Open Database Connection 開啟資料庫
        itemsDBAdapter.open();

        Cursor cursor = null;

        try {

            cursor = itemsDBAdapter.getItemByItemName(itemName); // 透過指定過濾條件取出符合條件的記錄
            if (cursor != null && cursor.moveToFirst()) {             // 取出資料庫欄位值
                long    rowId               = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String  name                = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String  alias               = cursor.getString(cursor.getColumnIndexOrThrow("alias"));
                // Flags are stored as integers; only the value 1 becomes true when the object is
                // built below.
                Integer caughtSight         = cursor.getInt(cursor.getColumnIndexOrThrow("caughtSight"));
                Integer isBird              = cursor.getInt(cursor.getColumnIndexOrThrow("isBird"));
                Integer isButterfly         = cursor.getInt(cursor.getColumnIndexOrThrow("isButterfly"));
                Integer isNative            = cursor.getInt(cursor.getColumnIndexOrThrow("isNative"));
                Integer isInsect            = cursor.getInt(cursor.getColumnIndexOrThrow("isInsect"));
                Integer isWoody             = cursor.getInt(cursor.getColumnIndexOrThrow("isWoody"));
                Integer isShrub             = cursor.getInt(cursor.getColumnIndexOrThrow("isShrub"));
                Integer isVine              = cursor.getInt(cursor.getColumnIndexOrThrow("isVine"));
                Integer isHerb              = cursor.getInt(cursor.getColumnIndexOrThrow("isHerb"));
                Integer isEdible            = cursor.getInt(cursor.getColumnIndexOrThrow("isEdible"));
                Integer isFavorite          = cursor.getInt(cursor.getColumnIndexOrThrow("isFavorite"));
                Integer isRecognizable      = cursor.getInt(cursor.getColumnIndexOrThrow("isRecognizable"));
                Integer hasCoverPhoto       = cursor.getInt(cursor.getColumnIndexOrThrow("hasCoverPhoto"));
                String  itemDescription     = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                String  image               = cursor.getString(cursor.getColumnIndexOrThrow("image"));

                // The arguments follow the ItemObject constructor's order, which differs from the
                // order in which the columns are read above.
                itemObject                = new ItemObject(rowId, name, alias, caughtSight==1, isBird==1, isButterfly==1, isInsect==1, isWoody==1, isShrub==1, isVine==1, isHerb==1, isNative==1, isEdible==1, isFavorite==1, isRecognizable==1, hasCoverPhoto==1, itemDescription, image);
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally
        {
            if (cursor != null)
                cursor.close();
            itemsDBAdapter.close();
        }

        return itemObject;
    }

    /**
     * Returns the absolute path on success, or null on an I/O error. The image is scaled to 768x768
     * again, which leaves an already-fitting bitmap unchanged, then written as JPEG at quality 90.
     */
    private String saveImage(Bitmap finalBitmap, File photoFile) {
        try {
            // A null photoFile throws NullPointerException here, which is not caught in this
            // method and reaches the caller's handler.
            OutputStream fos = new FileOutputStream(photoFile);
            finalBitmap = scaleBitmapAndKeepAspectRatio(finalBitmap,768, 768);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();

            // Asks the media scanner to index the new JPEG so other apps can see it; no completion
            // callback is used.
            MediaScannerConnection.scanFile(this,new String[] { photoFile.getPath() }, new String[]{ "image/jpeg" }, null);

            Log.d("CATCHSIGHT", "File Saved::--->" + photoFile.getAbsolutePath());

            return photoFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Joins the photo's display name to the sighting folder, so saving twice from the same photo
     * writes the same file again. It returns null when the folder is null or does not exist.
     */
    private File getCatchSightImageFile(String imageFileName) {
        File imageFile = null;
        File storageDir = getCatchSightPhotoDir();
        if (storageDir != null && storageDir.exists()) {
            imageFile = new File(storageDir, imageFileName);
        }

        return imageFile;
    }

    /**
     * From Android Q on, the folder lives under the app-specific external files directory with no
     * mount check. Earlier versions use the shared external storage root and return null when it
     * is not mounted. The result of mkdirs is not checked here; getCatchSightImageFile checks that
     * the folder exists.
     */
    private File getCatchSightPhotoDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File dir = new File(getExternalFilesDir(null) + "/com.minotor.birdsillustration/CatchSight");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File dir = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/CatchSight");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return dir;
            }
            else
                return null;
        }

    }

    /**
     * Writes the caughtSight value for the item's row id. Any exception, including one from a null
     * itemObject, is only logged, and the connection is always closed.
     */
    private void setCaughtSight(ItemObject itemObject, Integer caughtSight) {
        ItemsDBAdapter itemsDBAdapter = new ItemsDBAdapter(this);           //開啟資料庫管理物件
        // Open Database Connection 開啟資料庫
        itemsDBAdapter.open();

        try {
            itemsDBAdapter.updateCaughtSight(itemObject.getRowId(), caughtSight);   // 更新CaughtSight欄位的資料

        }
        catch (Exception e) {
            e.printStackTrace();
        } finally
        {
            itemsDBAdapter.close();
        }

    }

}
