/*
 * Shows one logged sighting as a page, with its photo, bird name, time and an editable
 * description, and the actions around it. newInstance packs the sighting's fields into the
 * fragment arguments, and onCreateView reads them back, loads the photo on a background task and
 * wires each icon to its handler. The pen, save and cancel handlers form a small edit cycle over
 * the description field, and save writes the whole row through CatchSightDBAdapter. The text-size
 * handlers share the isUpward direction flag, and the chosen size is kept in default
 * SharedPreferences. The static showLocation dialog is also called from outside this class.
 */
package com.minotor.birdsillustration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.minotor.birdsillustration.database.CatchSightDBAdapter;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * All sighting data lives in fields filled from the arguments in onCreateView, so any handler that
 * runs later reads these values and not the database.
 */
public class CatchSightFragment extends Fragment {

    private static final String TAG = "BirdsIllustration";
    private static final String IMAGEFILENAME = "ImageFileName";
    private static final String DESCRIPTION = "Description";
    private static final String CATCHSIGHTID = "CatchSightId";
    private static final String ITEMID = "ItemId";
    private static final String LATITUDE = "Latitude";
    private static final String LONGITUDE = "Longitude";
    private static final String ALTITUDE = "Altitude";
    private static final String DATETIME = "DateTime";
    private static final String ITEMNAME = "ItemName";
    private static final String ALIAS = "Alias";

    /**
     * Primary key of the row that save updates, and 0 until the arguments are read.
     */
    private long catchSightId = 0;

    private CardView cardview;
    private PhotoView image;
    private String description;
    private EditText textDescription;
    private TextView textItemName;
    private TextView textDateTime;
    private ImageButton penIcon, saveIcon, cancelIcon, locationIcon, shareIcon, textSizeIcon, upDownIcon;
    private SharedPreferences mPrefs;
    private long mItemId;
    private double lat = 0;
    private double lng = 0;
    private double ele = 0;
    private String dateTime = "";
    private String itemName;
    private String alias;
    /**
     * Built in onCreateView and rebuilt by the share handler, and read by the image click handler
     * to find the photo on disk.
     */
    private File mediaFile;
    /**
     * Read from the ENABLELOGEDIT preference, default false, in onCreateView.
     */
    private boolean enableEdit = true;
    /**
     * Direction for the next text-size step: true grows the text by 10 percent and false shrinks
     * it. The long-press and arrow handlers toggle it.
     */
    private boolean isUpward = true;
    private boolean textSizeAdjustingEnabled = true;
    private String mediaFileName;

    /**
     * A static field, so it holds only the object from the most recent newInstance call and is
     * shared by every instance of this fragment.
     */
    private static CatchSightObject mCatchSightObject;

    /**
     * Copies each field the page needs into the arguments Bundle, so that a fragment the system
     * recreates can rebuild its page from the arguments alone. It reads the item's row id, name
     * and alias through getItemObject, so that object must not be null.
     */
    public static CatchSightFragment newInstance(CatchSightObject catchSightObject) {
        CatchSightFragment fragment = new CatchSightFragment();
        // The 1 is only a starting capacity, and the Bundle grows to hold all ten entries.
        Bundle args = new Bundle(1);
        args.putString(IMAGEFILENAME, catchSightObject.getImage());
        args.putString(DESCRIPTION, catchSightObject.getDescription());
        args.putLong(CATCHSIGHTID, catchSightObject.getRowId());
        args.putLong(ITEMID, catchSightObject.getItemObject().getRowId());
        args.putDouble(LATITUDE, catchSightObject.getLat());
        args.putDouble(LONGITUDE, catchSightObject.getLng());
        args.putDouble(ALTITUDE, catchSightObject.getEle());
        args.putString(DATETIME, catchSightObject.getDateTime());
        args.putString(ITEMNAME, catchSightObject.getItemObject().getName());
        args.putString(ALIAS, catchSightObject.getItemObject().getAlias());
        mCatchSightObject = catchSightObject;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the page and reads its state in a fixed order. The preferences and arguments must
        // be read before the photo, text and location-icon steps below, which use them.
        View v = inflater.inflate(R.layout.catch_sight_viewpager_page, container, false);

        cardview = v.findViewById(R.id.log_cv);
        cardview.setPreventCornerOverlap(false);
        image = v.findViewById(R.id.image);
        textDescription = v.findViewById(R.id.textDescription);
        textItemName = v.findViewById(R.id.textItemName);
        textDateTime = v.findViewById(R.id.textDateTime);
        penIcon = v.findViewById(R.id.penIcon);
        saveIcon = v.findViewById(R.id.saveIcon);
        cancelIcon = v.findViewById(R.id.cancelIcon);
        locationIcon = v.findViewById(R.id.locationIcon);
        shareIcon = v.findViewById(R.id.shareIcon);
        textSizeIcon = v.findViewById(R.id.textSizeIcon);
        upDownIcon = v.findViewById(R.id.upDownIcon);

        // A translucent grey filter marks save and cancel as inactive until the pen icon turns
        // editing on, and opaque black marks them active.
        saveIcon.setColorFilter(Color.argb(156, 200, 200, 200));
        cancelIcon.setColorFilter(Color.argb(156, 200, 200, 200));

        // enableEdit defaults to false and text-size adjusting to true when these keys are absent.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        enableEdit = mPrefs.getBoolean("ENABLELOGEDIT", false);
        textSizeAdjustingEnabled = mPrefs.getBoolean("TEXTSIZEADJUSTING", true);

        catchSightId = getArguments().getLong(CATCHSIGHTID);
        mItemId = getArguments().getLong(ITEMID);
        mediaFileName = getArguments().getString(IMAGEFILENAME);
        itemName = getArguments().getString(ITEMNAME);
        alias = getArguments().getString(ALIAS);
        description = getArguments().getString(DESCRIPTION);
        dateTime = getArguments().getString(DATETIME);
        lat = getArguments().getDouble(LATITUDE);
        lng = getArguments().getDouble(LONGITUDE);
        ele = getArguments().getDouble(ALTITUDE);

        // A sighting logged by date and time only has no image file.
        mediaFile = new File(getCatchSightPhotoDir(), mediaFileName != null ? mediaFileName : "");

        // The photo is shown only when the name is non-empty and the file exists. If the file
        // exists but fails isImageFileCheck, the view stays visible with no bitmap set.
        if(mediaFileName != null && mediaFileName.length() > 0){
            if(mediaFile.exists()) {
                image.setVisibility(View.VISIBLE);
                if(UtilityClass.isImageFileCheck((mediaFile))) {
                    try {
                        // The drawable keeps only a weak reference, and the local variable task
                        // keeps the task reachable, so getBitmapDownloaderTask returns this task
                        // and execute starts the decode off the main thread.
                        BitmapLoaderAsyncTask task = new BitmapLoaderAsyncTask(image);
                        new DownloadedDrawable(task).getBitmapDownloaderTask().execute(mediaFile);
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG,e.toString());
                    }
                }
            } else {
                image.setVisibility(View.GONE);
            }
        }else{
            image.setVisibility(View.GONE);
        }

        textItemName.setText(itemName);
        textDescription.setText(description);
        textDateTime.setText(dateTime);



        // The stored size is in pixels, as getTextSize returns it, with 64 as the default, and it
        // is turned back into sp because setTextSize(float) takes sp. Both fields start at the
        // same size.
        textDescription.setTextSize(pixelsToSp(mPrefs.getFloat("PREFERTEXTSIZE", 64)));
        textItemName.setTextSize(pixelsToSp(mPrefs.getFloat("PREFERTEXTSIZE", 64)));

        // Tapping the photo asks the media scanner to index the file and then opens the resulting
        // content uri in a viewer. The scanner callbacks do the opening.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    if (mediaFile.exists()) {
                        SingleMediaScanner scanner = new SingleMediaScanner(getActivity(), mediaFile);
                    } else {
                        Log.d("no files", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });




        // A position of exactly 0,0 counts as no location. INVISIBLE hides the icon but keeps its
        // space in the layout.
        if(lat == 0 && lng == 0){
            locationIcon.setEnabled(false);
            locationIcon.setVisibility(View.INVISIBLE);
        }else{
            locationIcon.setEnabled(true);
            locationIcon.setVisibility(View.VISIBLE);
        }

        // Delegates to the static dialog with this sighting's values, so the location icon here
        // and the sightings list behave the same way.
        locationIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLocation(CatchSightFragment.this, lat, lng, description, itemName, alias, dateTime);
                    }
                }
        );

        // Shares the photo through a content uri from FileProvider. Every failure, such as a file
        // outside the provider's configured paths, is logged and nothing is shared.
        shareIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // Rebuilt from mediaFileName, which is null for a sighting with no
                            // photo. The File constructor then throws, and the catch below handles
                            // it.
                            mediaFile = new File(getCatchSightPhotoDir(), mediaFileName);
                            // The authority string must match the provider declared for this app,
                            // or getUriForFile throws.
                            Uri uri = FileProvider.getUriForFile(getActivity(),"com.minotor.birdsillustration.provider",mediaFile);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // The MIME type is set only for image files, and any other file is
                            // sent with no type.
                            if(UtilityClass.isImageFileCheck(mediaFile)) {
                                shareIntent.setType("image/*");
                            }
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // The flags let the receiving app open the content uri, which it has
                            // no access to by default.
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
                        }catch (Exception e){
                            Log.e(TAG, e.toString());
                        }
                    }
                });



        // Starts editing: enables the description field, colors it blue and activates save and
        // cancel.
        penIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        textDescription.setEnabled(true);
                        textDescription.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                        textDescription.setTextColor(getResources().getColor(R.color.blue));
                        saveIcon.setEnabled(true);
                        cancelIcon.setEnabled(true);
                        saveIcon.setColorFilter(Color.argb(255, 0, 0, 0));
                        cancelIcon.setColorFilter(Color.argb(255, 0, 0, 0));
                    }
                }
        );
        // Writes the edited text to the row and ends editing. If the field is not enabled, only
        // the icons are reset to inactive.
        saveIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The enabled state of the field is the only edit-mode flag, so save does
                        // nothing unless the pen was tapped first.
                        if(textDescription.isEnabled()){
                            String content = textDescription.getText().toString();
                            saveCatchSight2DB(catchSightId, mItemId, dateTime, lat, lng, ele, content, mediaFileName);

                            textDescription.setEnabled(false);
                            // Updating the cached description makes a later cancel restore the
                            // saved text and not the text from the arguments.
                            description = content;
                            textDescription.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                            textDescription.setTextColor(getResources().getColor(R.color.black));
                        }
                        saveIcon.setEnabled(false);
                        cancelIcon.setEnabled(false);
                        saveIcon.setColorFilter(Color.argb(156, 200, 200, 200));
                        cancelIcon.setColorFilter(Color.argb(156, 200, 200, 200));
                    }
                }
        );
        // Ends editing without saving by putting back the last saved text, then makes save and
        // cancel inactive again.
        cancelIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(textDescription.isEnabled()){
                            textDescription.setEnabled(false);
                            textDescription.setText(description);
                            textDescription.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                            textDescription.setTextColor(getResources().getColor(R.color.black));
                        }
                        cancelIcon.setEnabled(false);
                        saveIcon.setEnabled(false);
                        saveIcon.setColorFilter(Color.argb(156, 200, 200, 200));
                        cancelIcon.setColorFilter(Color.argb(156, 200, 200, 200));
                    }
                }
        );

        // Scales both text fields by one 10 percent step from the description's current pixel size
        // and saves the new size. For example, with a scaledDensity of 2, a 40 px description
        // grows to 44 px, is set as 22 sp, and 44 is stored.
        textSizeIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isUpward){
                            // The item name is scaled from the description's size too, so after
                            // one step both fields have the same size even if they differed
                            // before.
                            float size = textDescription.getTextSize();
                            textDescription.setTextSize(pixelsToSp(size * 11 / 10));
                            textItemName.setTextSize(pixelsToSp(size * 11 / 10));
                            mPrefs.edit().putFloat("PREFERTEXTSIZE", textDescription.getTextSize()).apply();
                        }else{
                            float size = textDescription.getTextSize();
                            textDescription.setTextSize(pixelsToSp(size * 9 / 10));
                            textItemName.setTextSize(pixelsToSp(size * 9 / 10));
                            mPrefs.edit().putFloat("PREFERTEXTSIZE", textDescription.getTextSize()).apply();
                        }

                    }
                }
        );

        // A long press toggles the step direction and swaps the arrow to match, doing the same as
        // tapping the arrow icon.
        textSizeIcon.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(isUpward){
                            isUpward = false;
                            // Below API 23 the vector arrow is inflated through
                            // VectorDrawableCompat, and from API 23 on the platform loads it with
                            // the theme.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                            }else{
                                upDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                            }
                        }else{
                            isUpward = true;
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                            }else{
                                upDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                            }
                        }
                        // Returning false reports the long press as not handled.
                        return false;
                    }
                }
        );

        // Tapping the arrow toggles isUpward and shows the arrow for the new direction, so the
        // icon always shows which way the next size step will go.
        upDownIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isUpward){
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                            }else{
                                upDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                            }
                            isUpward = false;
                        }else{
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                            }else{
                                upDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                            }
                            isUpward = true;
                        }
                    }
                }
        );
        // When adjusting is turned off, both text-size icons are removed from the layout, and the
        // stored size still applies.
        if(textSizeAdjustingEnabled){
            textSizeIcon.setVisibility(View.VISIBLE);
            upDownIcon.setVisibility(View.VISIBLE);
        }else{
            textSizeIcon.setVisibility(View.GONE);
            upDownIcon.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Converts pixels to sp by dividing by the display's scaled density. For example, 64 px at a
     * scaledDensity of 2 gives 32 sp. It needs an attached activity.
     */
    public float pixelsToSp(float px) {
        float scaledDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }

    /**
     * Returns the folder that sighting photos live in, and creates it if it is missing. From
     * Android 10 it is under the app's external files folder. Earlier it is under the shared
     * external storage root, and only when that storage is mounted; otherwise it is null.
     */
    private File getCatchSightPhotoDir(){
        File mediaStorageDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaStorageDir = new File(getActivity().getExternalFilesDir(null)+ "/com.minotor.birdsillustration/CatchSight");
            if(!mediaStorageDir.exists()){
                mediaStorageDir.mkdirs();
            }
        } else {
            // If storage is not mounted, the result is null, and new File(null, name) then makes a
            // path relative to the working directory.
            String externalStorageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/CatchSight");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            }
        }


        return mediaStorageDir;
    }

    /**
     * A solid green drawable that holds its loader task only through a weak reference, so the
     * drawable does not keep the task alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapLoaderAsyncTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapLoaderAsyncTask bitmapDownloaderTask) {
            super(Color.GREEN);
            bitmapDownloaderTaskReference =
                    new WeakReference<BitmapLoaderAsyncTask>(bitmapDownloaderTask);
        }

        public BitmapLoaderAsyncTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Decodes a down-sampled photo off the main thread and hands it to the image view. The view is
     * held weakly, so a closed page does not keep the view in memory.
     */
    private class BitmapLoaderAsyncTask extends AsyncTask<File, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        BitmapFactory.Options options;

        public BitmapLoaderAsyncTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected Bitmap doInBackground(File... imageFiles) {
            // If the fragment is no longer attached, decoding is skipped and null is returned.
            // This call also replaces the shared mPrefs field.
            if(getActivity() != null) {
                mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // IMAGERESOLUTION is stored as a string with 768 as the default. A third of it is
                // the target for each side, so 768 gives 256 by 256.
                int maxImageSize = Integer.parseInt(mPrefs.getString("IMAGERESOLUTION", "768"));
                int reqWidth = maxImageSize / 3;
                int reqHeight = maxImageSize / 3;
                try {
                    options = new BitmapFactory.Options();
                    // The sample size comes from CatchSightRecyclerViewAdapter, which reads the
                    // file path, and decodeFile then loads a bitmap reduced by that factor.
                    options.inSampleSize = CatchSightRecyclerViewAdapter.calculateInSampleSize(reqWidth, reqHeight, imageFiles[0].getPath());
                    return BitmapFactory.decodeFile(imageFiles[0].getPath(), options);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                }
            }
            // Null here, or from running out of memory, leaves the view without a bitmap, because
            // onPostExecute ignores a null result.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread. It sets the bitmap only if both the bitmap and the weakly
            // held view still exist.
            if(imageViewReference != null && bitmap != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }


    }

    /**
     * Updates the sighting row with every field, not only the description. The adapter is opened
     * on the calling thread and always closed in finally. Failures are printed and nothing is
     * reported back to the caller.
     */
    private void saveCatchSight2DB(long catchSightId, long itemId, String doneCatchSightAt,
                                   double lat, double lng, double ele, String description, String imageFileName) {


        CatchSightDBAdapter db = new CatchSightDBAdapter(getActivity());
        db.open();

        try {
            db.updateCatchSight(catchSightId, itemId, doneCatchSightAt, lat, lng, ele, description, imageFileName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Chooses an outline icon from the item's category flags. The checks run in a fixed order and
     * the first true flag wins, so an item that is both a water bird and edible gets the bird
     * icon. With no flag set, it also gets the bird icon.
     */
    private int getIconResourceId(CatchSightObject catchSightObject){
        if(catchSightObject.getItemObject().isWaterBirds()){
            return R.drawable.ic_bird_outline;
        }else if(catchSightObject.getItemObject().isLandBirds()){
            return R.drawable.ic_bird_outline;
        }else if(catchSightObject.getItemObject().isEndemicSubspecies()){
            return R.drawable.ic_taiwan_outline;
        }else if(catchSightObject.getItemObject().isEndemicSpecies()){
            return R.drawable.ic_taiwan_outline;
        }else if(catchSightObject.getItemObject().isEdible()){
            return R.drawable.ic_edible_outline;
        }else if(catchSightObject.getItemObject().isCommon()){
            return R.drawable.ic_tree_outline;
        }else if(catchSightObject.getItemObject().isHerb()){
            return R.drawable.ic_herb_outline;
        }else{
            return R.drawable.ic_bird_outline;
        }
    }

    /**
     * Connects to the media scanner, scans one file, then opens it. The constructor starts the
     * connection, and the two callbacks finish the work in order.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        /**
         * connect returns at once. The scan starts only when onMediaScannerConnected is called
         * back.
         */
        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner work out the type from the file.
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The scan gives no uri for a file it cannot index, e.g. in app-private storage.
            if (uri != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);
                startActivity(i);
            }
            // The connection is closed after each scan, whether or not a viewer was started.
            mMs.disconnect();
        }
    }

    /**
     * Asks on which map to show a place: [0] the Google Maps app, [1] the OSM viewer (preselected).
     * The sighting page's location icon and the sightings list's both ask here.
     */
    static void showLocation(final Fragment fragment, final double lat, final double lng, final String description,
                             final String itemName, final String alias, final String dateTime) {
        // Index 1, the map viewer inside this app, is preselected. The list has no click listener,
        // so the choice is read from the list only when OK is pressed.
        final int checkedItem = 1;
        String[] selectMap = fragment.getResources().getStringArray(R.array.mapSource);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity()).setTitle(fragment.getString(R.string.choose_map_source))
                .setSingleChoiceItems(selectMap, checkedItem, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Returns -1 if no row is checked, which falls to the default branch and
                        // does nothing more.
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        switch (selectedPosition){
                            case 0:
                                // Builds a geo uri that centers on the point and labels it with
                                // the description. For example, 25.03, 121.56 and Egret give
                                // geo:25.03,121.56?q=25.03,121.56(Egret).
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("geo:"+lat+","+lng+"?q="+lat+","+lng+"("+description+")"));
                                intent.setPackage("com.google.android.apps.maps");
                                // The intent is restricted to the Maps package, so if that app is
                                // not installed nothing resolves and nothing is started.
                                if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                                    fragment.startActivity(intent);
                                }
                                break;
                            case 1:
                                // Passes the point and labels under the same key strings used for
                                // this fragment's arguments.
                                Intent intent2 = new Intent(fragment.getActivity(), OSMMapViewer.class);
                                Bundle bundle = new Bundle();
                                bundle.putDouble(LATITUDE, lat);
                                bundle.putDouble(LONGITUDE, lng);
                                bundle.putString(ITEMNAME, itemName);
                                bundle.putString(ALIAS, alias);
                                bundle.putString(DATETIME, dateTime);
                                intent2.putExtras(bundle);
                                fragment.startActivity(intent2);
                                break;
                            default:
                                dialog.dismiss();
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The dialog is built and shown from the fragment's activity, so the fragment must be
        // attached when this is called.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
