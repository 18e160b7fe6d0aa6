/*
 * Displays one picture with its editable description, built from the file name, description and
 * row id that newInstance stores in the arguments. onCreateView decodes a down-sampled bitmap on a
 * background task and restores the text size saved in preferences. It also wires the buttons:
 * tapping the image opens it in the system viewer, and share sends it through a content URI. Pen,
 * save and cancel run an edit cycle that writes to the database through updatePictureDescription.
 * Text size grows or shrinks by 10% in the direction held in isUpward, which the arrow icon shows.
 * The shared preferences and the saved description are read and written by several of these
 * handlers.
 */
package com.minotor.birdsillustration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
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

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.database.PicturesDBAdapter;

import java.io.File;
import java.lang.ref.WeakReference;

public class PictureFragment extends Fragment {

    /**
     * Static, so every instance sees only the object from the most recent newInstance call.
     */
    private static PictureObject mPictureObject;
    private CardView cardview;
    private PhotoView image;
    private EditText textDescription;
    private ImageButton penIcon;
    private ImageButton saveIcon;
    private ImageButton cancelIcon;
    private ImageButton shareIcon;
    private ImageButton textSizeIcon;
    private ImageButton upDownIcon;
    /**
     * Set in onCreateView when a file name is present, and rebuilt from the name on each share.
     */
    private File mediaFile;
    private String mediaFileName;
    /**
     * The last saved text; cancel puts it back and save replaces it.
     */
    private String description;
    private long mPictureId;
    private static ItemObject mItemObject;

    /**
     * Direction for the size button: true grows the text by 10%, false shrinks it by 10%.
     */
    private boolean isUpward = true;
    private static final String ITEMID = "ItemId";
    private static final String TAG = "BirdsIllustration";
    private static final String IMAGEFILENAME = "ImageFileName";
    private static final String DESCRIPTION = "Description";

    private SharedPreferences mPrefs;
    private boolean enableEdit = true;
    private boolean textSizeAdjustingEnabled = true;

    /**
     * Values go into the arguments, so onCreateView reads them from there after the fragment is
     * recreated; a fragment created without this method has no arguments to read.
     */
    public static PictureFragment newInstance(PictureObject po) {
        PictureFragment f = new PictureFragment();
        // Supply the picture's data as arguments.
        Bundle args = new Bundle(1);
        args.putString(IMAGEFILENAME, po.getImage());
        args.putString(DESCRIPTION, po.getDescription());
        args.putLong(ITEMID, po.getRowId());

        mPictureObject = po;
        f.setArguments(args);
        return f;
    }

    /*
     * Used when an internal image has been clicked.
     * We will just open it to view with the system itself.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                PictureFragment.this.startActivity(intent);
            } finally {
                // Disconnecting in finally releases the scanner connection even if no activity can
                // handle the view intent.
                mMs.disconnect();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picture_viewpager_page, container, false);

        cardview = view.findViewById(R.id.log_cv);
        cardview.setPreventCornerOverlap(false);
        image = view.findViewById(R.id.image);
        textDescription = view.findViewById(R.id.textDescription);
        penIcon = view.findViewById(R.id.penIcon);
        saveIcon = view.findViewById(R.id.saveIcon);
        cancelIcon = view.findViewById(R.id.cancelIcon);
        shareIcon = view.findViewById(R.id.shareIcon);
        textSizeIcon = view.findViewById(R.id.textSizeIcon);
        upDownIcon = view.findViewById(R.id.upDownIcon);
        // This translucent grey filter marks save and cancel as inactive until the pen is pressed;
        // save and cancel put the same filter back.
        saveIcon.setColorFilter(Color.argb(156, 200, 200, 200));
        cancelIcon.setColorFilter(Color.argb(156, 200, 200, 200));

        // get the settings from shared preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Editing defaults off; size adjusting defaults on and decides below whether the size
        // controls are shown.
        enableEdit = mPrefs.getBoolean("ENABLELOGEDIT", false);
        textSizeAdjustingEnabled = mPrefs.getBoolean("TEXTSIZEADJUSTING", true);

        mPictureId = getArguments().getLong(ITEMID);
        mediaFileName = getArguments().getString(IMAGEFILENAME);
        description = getArguments().getString(DESCRIPTION);

        // The image is shown only when a name is present and that file exists in the photo folder;
        // otherwise the view is hidden.
        if (mediaFileName != null && mediaFileName.length() > 0) {
            mediaFile = new File(getThisAppPhotoDir(), mediaFileName);

            if (mediaFile.exists()) {
                image.setVisibility(View.VISIBLE);
                // A file that fails the image check is never decoded, so the view stays visible
                // but empty.
                boolean validity = UtilityClass.isImageFileCheck(mediaFile);
                if (validity) {
                    try {
                        BitmapLoaderAsyncTask task = new BitmapLoaderAsyncTask(image);
                        // The wrapper holds the task only weakly; the task is read back from it at
                        // once and started with the file as its single parameter.
                        DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                        File[] myTaskParams = {mediaFile};
                        downloadedDrawable.getBitmapDownloaderTask().execute(myTaskParams);
                    } catch (OutOfMemoryError oome) {
                        Log.e(TAG, oome.toString());
                    }
                }
            } else {
                image.setVisibility(View.GONE);
            }
        } else {
            image.setVisibility(View.GONE);
        }


        // The description is shown before the saved text size is applied.
        textDescription.setText(description);

        // The saved value is in pixels, because the size handler stores getTextSize(); the default
        // is 64 px. setTextSize(float) expects sp, so the value is converted first: at a scaled
        // density of 2.0, 64 px becomes 32 sp, which is drawn at 64 px again.
        float textSize = mPrefs.getFloat("PREFERTEXTSIZE", 64);
        // if it is not in dip, e.g. in pixels, then use below trick/formula to get the original text size (in sp)
        float originalTextSize = pixelsToSp(textSize);
        textDescription.setTextSize(originalTextSize);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The viewer is opened only if the file still exists at the moment of the tap.
                    if (mediaFile.exists()) {
                        new SingleMediaScanner(getActivity(), mediaFile);
                    } else {
                        Log.d("no files", null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String mediaFileToBeSentName = mediaFileName;
                    if (mediaFileToBeSentName != null && mediaFileToBeSentName.length() > 0) {
                        // The file is rebuilt from the stored name on each tap, so it follows the
                        // current photo folder.
                        mediaFile = new File(getThisAppPhotoDir(), mediaFileToBeSentName);
                        // The authority string must match the FileProvider the app declares, or
                        // getUriForFile throws and the catch below logs it.
                        Uri photoUri = FileProvider.getUriForFile(getActivity(), "com.minotor.birdsillustration.provider", mediaFile);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // A MIME type is set only for images; other files are sent with none.
                        if (UtilityClass.isImageFileCheck(mediaFile)) {
                            shareIntent.setType("image/*");
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                        // These flags let the receiving app open the content URI without file
                        // permissions of its own.
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        PictureFragment.this.startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });

        // Add an on-click listener
        penIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pen starts editing: the field is enabled, the text turns blue, and save and
                // cancel become active with an opaque black filter.
                textDescription.setEnabled(true);
                textDescription.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                textDescription.setTextColor(getResources().getColor(R.color.blue));
                saveIcon.setEnabled(true);
                cancelIcon.setEnabled(true);
                saveIcon.setColorFilter(Color.argb(255, 0, 0, 0));
                cancelIcon.setColorFilter(Color.argb(255, 0, 0, 0));
            }
        });

        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database is written only while the field is in edit mode; otherwise the tap
                // just resets the buttons.
                if (textDescription.isEnabled()) {
                    String description = textDescription.getText().toString();
                    updatePictureDescription(mPictureId, description);
                    textDescription.setEnabled(false);
                    // The local variable shadows the field, so the field is set explicitly. A
                    // later cancel then restores the newly saved text instead of the original.
                    PictureFragment.this.description = description;
                    textDescription.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                    textDescription.setTextColor(getResources().getColor(R.color.black));
                }
                saveIcon.setEnabled(false);
                cancelIcon.setEnabled(false);
                saveIcon.setColorFilter(Color.argb(156, 200, 200, 200));
                cancelIcon.setColorFilter(Color.argb(156, 200, 200, 200));
            }
        });

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textDescription.isEnabled()) {
                    textDescription.setEnabled(false);
                    // Cancel throws away the typed text and restores the last saved description.
                    textDescription.setText(description);
                    textDescription.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                    textDescription.setTextColor(getResources().getColor(R.color.black));
                }
                cancelIcon.setEnabled(false);
                saveIcon.setEnabled(false);
                saveIcon.setColorFilter(Color.argb(156, 200, 200, 200));
                cancelIcon.setColorFilter(Color.argb(156, 200, 200, 200));
            }
        });

        textSizeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float textSizeInSp;
                // Each tap scales the current pixel size by 11/10 or 9/10 and converts it to sp.
                // For example, 40 px becomes 44 px when growing or 36 px when shrinking, which is
                // 22 or 18 sp at a scaled density of 2.0. The new pixel size is stored so later
                // pages open at it.
                if (isUpward) {
                    float textSizeInPixels = textDescription.getTextSize();
                    textSizeInSp = pixelsToSp(textSizeInPixels * 11 / 10);
                    textDescription.setTextSize(textSizeInSp);
                    // read from textDescription.getTextSize() always in pixels (which is 'px')
                    mPrefs.edit().putFloat("PREFERTEXTSIZE", textDescription.getTextSize()).apply();
                } else {
                    float textSizeInPixels = textDescription.getTextSize();
                    textSizeInSp = pixelsToSp(textSizeInPixels * 9 / 10);
                    textDescription.setTextSize(textSizeInSp);
                    // read from textDescription.getTextSize() always in pixels (which is 'px')
                    mPrefs.edit().putFloat("PREFERTEXTSIZE", textDescription.getTextSize()).apply();
                }
            }
        });

        // set onLongClickListener for textSizeIcon, toggling the direction shown by upDownIcon
        textSizeIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press flips the direction and swaps the arrow to match. Below Android 6
                // the vector is loaded through VectorDrawableCompat.
                if (isUpward) {
                    isUpward = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(),
                                R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                    } else {
                        upDownIcon.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                    }
                } else {
                    isUpward = true;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(),
                                R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                    } else {
                        upDownIcon.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                    }
                }
                // Consumed, so the release after the long press does not also resize.
                return true;
            }
        });

        upDownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap here does the same toggle as a long press on the size button, so both
                // controls stay in step through isUpward.
                if (isUpward) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(),
                                R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                    } else {
                        upDownIcon.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                    }
                    isUpward = false;
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(),
                                R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                    } else {
                        upDownIcon.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                    }
                    isUpward = true;
                }
            }
        });


        // When size adjusting is off in preferences, the size button and the arrow are both
        // removed from the layout.
        if (textSizeAdjustingEnabled == true) {
            textSizeIcon.setVisibility(View.VISIBLE);
            upDownIcon.setVisibility(View.VISIBLE);
        } else {
            textSizeIcon.setVisibility(View.GONE);
            upDownIcon.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Dividing by scaledDensity, which includes the user's font scale, gives sp; for example 48 px
     * at 3.0 is 16 sp. It needs an attached activity.
     */
    public float pixelsToSp(float px) {
        float scaledDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * A green ColorDrawable that keeps only a weak reference to a loader task;
     * getBitmapDownloaderTask returns null once that task has been collected.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapLoaderAsyncTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapLoaderAsyncTask bitmapDownloaderTask) {
            super(Color.GREEN);
            bitmapDownloaderTaskReference = new WeakReference<>(bitmapDownloaderTask);
        }

        public BitmapLoaderAsyncTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Loads a down-sampled bitmap of the given file in the background and shows it in the image view.
     */
    private class BitmapLoaderAsyncTask extends AsyncTask<File, Void, Bitmap> {
        BitmapFactory.Options options;
        /**
         * Held weakly, so a running decode does not keep the page's view alive after it is gone.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapLoaderAsyncTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(File... files) {
            // If the fragment is detached, no activity is available for preferences, so null is
            // returned and onPostExecute does nothing.
            if (getActivity() != null) {
                mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The resolution preference is stored as a string with a default of 768. The
                // target edge is a third of it, computed by integer division before rounding: 768
                // gives 256, and 1000 gives 333.
                int preferredImageResolutionInt = Integer.parseInt(mPrefs.getString("IMAGERESOLUTION", "768"));
                int targetSize = Math.round(preferredImageResolutionInt / 3);
                try {
                    options = new BitmapFactory.Options();
                    // The sample factor is computed from the target width, the target height and
                    // the file path, and then decodeFile applies it.
                    options.inSampleSize = ItemsRecyclerViewAdapter.calculateInSampleSize(targetSize, targetSize, files[0].getPath());
                    return BitmapFactory.decodeFile(files[0].getPath(), options);
                } catch (OutOfMemoryError oome) {
                    Log.e(TAG, oome.toString());
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap is set only if one was decoded and the view has not been collected.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private File getThisAppPhotoDir() {
        File dir;

        // Same folder rules as the pdf folder, with a photo subfolder; below Android 10 it returns
        // null without any message when storage is not mounted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(getActivity().getExternalFilesDir(null) + "/com.minotor.birdsillustration/photo");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            return dir;
        } else {
            // check if the sdcard mounted
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/photo");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                return dir;
            } else {
                return null;
            }
        }
    }

    /**
     * Update description : saves the changed description.
     *
     * @param id the row id of the picture
     */
    private void updatePictureDescription(long id, String description) {
        // The host activity must be a MainActivity. The adapter is opened here and closed in
        // finally, so the database is released even when the update throws.
        PicturesDBAdapter picturesDBAdapter = new PicturesDBAdapter((MainActivity) getActivity());
        picturesDBAdapter.open();
        try {
            boolean saveOK = picturesDBAdapter.updateDescription(id, description);
            // A confirmation appears only when the update reports success; a false result shows
            // nothing.
            if (saveOK == true) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.updated), Snackbar.LENGTH_LONG).show();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A database error is printed and its text is shown to the user.
            Snackbar.make(getActivity().findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
        } finally {
            picturesDBAdapter.close();
        }
    }

    /**
     * Flags are tested in a fixed order and the first true one picks the icon. An item that is
     * both a water bird and a land bird gets ic_bird_outline, and an item with no flag set falls
     * back to ic_butterfly_outline.
     */
    private int getIconResourceId(ItemObject item) {
        int iconRawId = 0;
        if (item.isWaterBirds() == true) {
            iconRawId = R.drawable.ic_bird_outline;
        } else if (item.isLandBirds() == true) {
            iconRawId = R.drawable.ic_butterfly_outline;
        } else if (item.isEndemicSubspecies() == true) {
            iconRawId = R.drawable.ic_bug_outline;
        } else if (item.isEndemicSpecies() == true) {
            iconRawId = R.drawable.ic_taiwan_outline;
        } else if (item.isEdible() == true) {
            iconRawId = R.drawable.ic_edible_outline;
        } else if (item.isCommon() == true) {
            iconRawId = R.drawable.ic_tree_outline;
        } else if (item.isHerb() == true) {
            iconRawId = R.drawable.ic_herb_outline;
        } else {
            iconRawId = R.drawable.ic_butterfly_outline;
        }
        return iconRawId;
    }
}
