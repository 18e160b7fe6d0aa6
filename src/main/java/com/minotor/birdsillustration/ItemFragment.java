/*
 * Shows one item in a page: its name, alias and editable description, plus a cover photo when the
 * item has one. newInstance packs the item's fields into the fragment arguments, and onCreateView
 * reads them back, loads the photo from the images database by row id and wires the buttons. The
 * pen, save and cancel buttons form a small edit cycle that writes the new description to the
 * items database. The text-size buttons scale all three text views by ten percent per tap and
 * store the size in default shared preferences, which every page reads when its view is built.
 */
package com.minotor.birdsillustration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.classifier.ImageDialogActivity;
import com.minotor.birdsillustration.database.ImagesDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

import java.io.File;
import java.lang.ref.WeakReference;

public class ItemFragment extends Fragment {

    private static final String TAG = "BirdsIllustration";
    /**
     * Argument keys shared by newInstance, which writes them, and onCreateView, which reads them;
     * renaming one side alone makes the reads fall back to null, 0 or false.
     */
    private static final String ITEMID = "ItemId";
    private static final String ITEMNAME = "ItemName";
    private static final String IMAGEFILENAME = "ImageFileName";
    private static final String ALIAS = "Alias";
    private static final String DESCRIPTION = "Description";
    private static final String HASCOVERPHOTO = "HasCoverPhoto";
    private CardView cardview;
    private PhotoView image;
    private EditText textDescription;
    private TextView textItemName;
    private TextView textAlias;
    private String description;
    private ImageButton penIcon;
    private ImageButton saveIcon;
    private ImageButton cancelIcon;
    private ImageButton textSizeIcon;
    private ImageButton upDownIcon;
    private double lat = 0;
    private double lng = 0;
    private double ele = 0;
    private String dateTime = "";
    private File mediaFile;
    private boolean enableEdit = true;
    private SharedPreferences mPrefs;
    /**
     * Direction of the next text-size tap: true grows the text, false shrinks it; both the long
     * press on textSizeIcon and a tap on upDownIcon flip it.
     */
    private boolean isUpward = true;
    private boolean textSizeAdjustingEnabled = true;
    private boolean hasCoverPhoto = false;
    private String itemName;
    private long mItemId;
    private String mediaFileName;
    private String alias;
    /**
     * Static, so it holds the item most recently passed to newInstance and is shared by every
     * instance of this fragment.
     */
    private static ItemObject mItemObject;

    /**
     * Only the six values put into the Bundle reach onCreateView; the ItemObject's other flags are
     * not copied into the arguments.
     */
    public static ItemFragment newInstance(ItemObject itemObject) {

        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle(1);
        args.putString(IMAGEFILENAME, itemObject.getImage());
        args.putString(DESCRIPTION, itemObject.getDescription());
        args.putLong(ITEMID, itemObject.getRowId());
        args.putString(ITEMNAME, itemObject.getName());
        args.putString(ALIAS, itemObject.getAlias());
        args.putBoolean(HASCOVERPHOTO, itemObject.isHasCoverPhoto());
        mItemObject = itemObject;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_viewpager_page, container, false);

        cardview = rootView.findViewById(R.id.log_cv);
        cardview.setPreventCornerOverlap(false);

        image = rootView.findViewById(R.id.image);
        textDescription = rootView.findViewById(R.id.textDescription);
        textItemName = rootView.findViewById(R.id.textItemName);
        textAlias = rootView.findViewById(R.id.textAlias);
        penIcon = rootView.findViewById(R.id.penIcon);
        saveIcon = rootView.findViewById(R.id.saveIcon);
        cancelIcon = rootView.findViewById(R.id.cancelIcon);
        textSizeIcon = rootView.findViewById(R.id.textSizeIcon);
        upDownIcon = rootView.findViewById(R.id.upDownIcon);
        // A translucent grey tint marks save and cancel as inactive; the pen button switches them
        // to opaque black, and save or cancel switches them back.
        saveIcon.setColorFilter(Color.argb(156, 200, 200, 200));
        cancelIcon.setColorFilter(Color.argb(156, 200, 200, 200));

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both preferences are read each time the view is built, so a change takes effect on pages
        // created afterwards.
        enableEdit = mPrefs.getBoolean("ENABLELOGEDIT", false);
        textSizeAdjustingEnabled = mPrefs.getBoolean("TEXTSIZEADJUSTING", true);

        mItemId = getArguments().getLong(ITEMID);
        mediaFileName = getArguments().getString(IMAGEFILENAME);
        itemName = getArguments().getString(ITEMNAME);
        alias = getArguments().getString(ALIAS);
        description = getArguments().getString(DESCRIPTION);
        hasCoverPhoto = getArguments().getBoolean(HASCOVERPHOTO);

        // The row id is the lookup key for the stored photo; if the cursor is empty the view stays
        // visible but blank, and any exception is printed and leaves it blank too.
        if (hasCoverPhoto) {
            ImagesDBAdapter imagesDBAdapter = new ImagesDBAdapter(getActivity());
            imagesDBAdapter.open();
            Cursor imageCursor = null;
            try {
                imageCursor = imagesDBAdapter.getImageByItemId(mItemId);
                if (imageCursor != null) {
                    if (imageCursor.moveToFirst()) {
                        byte[] imageByte = UtilityClass.retrieveImageFromCursor(imageCursor);
                        image.setImageBitmap(UtilityClass.getImage(imageByte));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (imageCursor != null) {
                    // The cursor is closed before the adapter in every path, including after an
                    // exception.
                    imageCursor.close();
                }
                imagesDBAdapter.close();
            }
        } else {
            // GONE removes the photo's space from the layout, not just its pixels.
            image.setVisibility(View.GONE);
        }

        textItemName.setText(itemName);
        textDescription.setText(description);
        textAlias.setText(alias);
        // The stored size is in pixels, with 64 as the default, and setTextSize(float) expects sp,
        // hence the conversion: at scaledDensity 2.0, 64 px becomes 32 sp.
        textDescription.setTextSize(pixelsToSp(mPrefs.getFloat("PREFERTEXTSIZE", 64)));
        textItemName.setTextSize(pixelsToSp(mPrefs.getFloat("PREFERTEXTSIZE", 64)));
        textAlias.setTextSize(pixelsToSp(mPrefs.getFloat("PREFERTEXTSIZE", 64)));

        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    Intent mediaIntent = new Intent(getActivity(), ImageDialogActivity.class);
                    // The extra named FILENAME carries the item's name, not mediaFileName.
                    mediaIntent.putExtra("FILENAME", itemName);
                    getActivity().startActivity(mediaIntent);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

        penIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                textDescription.setEnabled(true);
                // Editing starts here with no check of the edit preference: the field becomes
                // editable, its text turns blue, and save and cancel are enabled.
                textDescription.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                textDescription.setTextColor(getResources().getColor(R.color.blue));
                saveIcon.setEnabled(true);
                cancelIcon.setEnabled(true);
                saveIcon.setColorFilter(Color.argb(255, 0, 0, 0));
                cancelIcon.setColorFilter(Color.argb(255, 0, 0, 0));

            }
        });

        saveIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                if (textDescription.isEnabled()) {
                    String newDescription = textDescription.getText().toString();
                    saveItem2DB(mItemId, newDescription);
                    textDescription.setEnabled(false);
                    // Keeping the saved text in description lets a later cancel restore this
                    // version instead of the one from the arguments.
                    description = newDescription;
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
            public void onClick(View v) {
                // Perform action on click
                if (textDescription.isEnabled()) {
                    textDescription.setEnabled(false);
                    // Discards unsaved typing by restoring the last saved or initial description.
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
            public void onClick(View v) {
                if (isUpward) {
                    // getTextSize returns pixels: at scaledDensity 2.0, 64 px grows to 70.4 px,
                    // which is passed on as 35.2 sp.
                    float oldTextSize = textDescription.getTextSize();
                    float newTextSize = oldTextSize * 11 / 10;
                    textDescription.setTextSize(pixelsToSp(newTextSize));
                    textItemName.setTextSize(pixelsToSp(newTextSize));
                    textAlias.setTextSize(pixelsToSp(newTextSize));
                    // The value read back after setting, 70.4 px in the example, is what gets
                    // stored, so the preference stays in pixels, like its default.
                    mPrefs.edit().putFloat("PREFERTEXTSIZE", textDescription.getTextSize()).apply();
                } else {
                    float oldTextSize = textDescription.getTextSize();
                    // Shrinking multiplies by 0.9, so a grow followed by a shrink ends at 0.99 of
                    // the starting size rather than exactly where it began.
                    float newTextSize = oldTextSize * 9 / 10;
                    textDescription.setTextSize(pixelsToSp(newTextSize));
                    textItemName.setTextSize(pixelsToSp(newTextSize));
                    textAlias.setTextSize(pixelsToSp(newTextSize));
                    mPrefs.edit().putFloat("PREFERTEXTSIZE", textDescription.getTextSize()).apply();
                }
            }
        });


        textSizeIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Flips the direction and swaps the arrow to match; below API level M the vector
                // arrow is built through VectorDrawableCompat.
                if (isUpward) {
                    isUpward = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                    } else {
                        upDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                    }

                } else {
                    isUpward = true;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                    } else {
                        upDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                    }

                }

                // Returning true consumes the long press, so its release delivers no click and
                // the size stays until the next tap.
                return true;
            }
        });

        // Has the same effect as a long press on textSizeIcon: it flips isUpward and shows the
        // matching arrow.
        upDownIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isUpward) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                    } else {
                        upDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward_red_24dp, getActivity().getTheme()));
                    }
                    isUpward = false;
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        upDownIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                    } else {
                        upDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_upward_red_24dp, getActivity().getTheme()));
                    }
                    isUpward = true;
                }
            }
        });

        // The preference only shows or hides the two buttons; the stored text size is still
        // applied either way.
        if (textSizeAdjustingEnabled) {
            textSizeIcon.setVisibility(View.VISIBLE);
            upDownIcon.setVisibility(View.VISIBLE);
        } else {
            textSizeIcon.setVisibility(View.GONE);
            upDownIcon.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale, so a pixel value becomes sp
     * units for setTextSize; this needs the fragment to be attached to an activity.
     */
    public float pixelsToSp(float px) {

        float scaledDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    private void saveItem2DB(long _id, String newDescription) {
        // Casting to MainActivity means a different host activity throws ClassCastException before
        // the database is opened.
        ItemsDBAdapter _itemsDBAdapter = new ItemsDBAdapter((MainActivity) getActivity());
        _itemsDBAdapter.open();

        try {
            // A snackbar appears only when updateDescription returns true; a false result gives no
            // feedback to the user.
            if (_itemsDBAdapter.updateDescription(_id, newDescription)) {
                String message = getActivity().getString(R.string.updated);
                Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A database error is shown as its toString text, and the edit state in the view still
            // ends as though the save succeeded.
            Snackbar.make(getActivity().findViewById(android.R.id.content), e.toString(),
                    Snackbar.LENGTH_SHORT).show();
        } finally {
            // The adapter is closed in every path, so each save opens and closes its own
            // connection.
            _itemsDBAdapter.close();
        }
    }


    /**
     * Inner, not static, so onScanCompleted can call the fragment's startActivity.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            // Connecting in the constructor starts the cycle: connect, then scan in
            // onMediaScannerConnected, then view and disconnect in onScanCompleted.
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // Passing a null MIME type lets the scanner infer it from the file.
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                startActivity(intent);
            } finally {
                // Disconnects even if starting the viewer throws.
                mMs.disconnect();
            }
        }
    }

    /**
     * The first true flag in this order wins, so an item that is both water bird and edible gets
     * the bird icon; the shrub, vine, favorite and recognizable flags are never checked, and the
     * butterfly icon is the fallback.
     */
    private int getIconResourceId(ItemObject itemObject) {

        int itemIconId = R.drawable.ic_butterfly_outline;
        if (itemObject.isWaterBirds()) {
            itemIconId = R.drawable.ic_bird_outline;
        } else if (itemObject.isLandBirds()) {
            itemIconId = R.drawable.ic_butterfly_outline;
        } else if (itemObject.isEndemicSubspecies()) {
            itemIconId = R.drawable.ic_bug_outline;
        } else if (itemObject.isEndemicSpecies()) {
            itemIconId = R.drawable.ic_taiwan_outline;
        } else if (itemObject.isEdible()) {
            itemIconId = R.drawable.ic_edible_outline;
        } else if (itemObject.isCommon()) {
            itemIconId = R.drawable.ic_tree_outline;
        } else if (itemObject.isHerb()) {
            itemIconId = R.drawable.ic_herb_outline;
        } else {
            itemIconId = R.drawable.ic_butterfly_outline;
        }

        return itemIconId;
    }


    // Decodes a downscaled bitmap from a file and shows it in the referenced ImageView
    private class BitmapLoaderAsyncTask extends AsyncTask<File, Void, Bitmap> {
        /**
         * Set on each doInBackground call, when decoding starts.
         */
        BitmapFactory.Options options;
        // A weak reference to the ImageView target of the corresponding bitmap
        private final WeakReference<ImageView> imageViewReference;

        public BitmapLoaderAsyncTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(File... params) {

            // Once the fragment is detached, getActivity is null and no decode is tried.
            if (getActivity() != null) {

                // Assigns the fragment's own mPrefs field, from a background thread.
                mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Integer division happens before rounding: "768" gives 256, and a value that is
                // not numeric throws NumberFormatException, which is not caught here.
                int mResolution = Math.round(Integer.parseInt(mPrefs.getString("IMAGERESOLUTION", "768")) / 3);
                Bitmap bmp = null;
                try {

                    options = new BitmapFactory.Options();
                    // The sample size for a 256 by 256 target comes from ItemsRecyclerViewAdapter,
                    // which is given the file path.
                    options.inSampleSize = ItemsRecyclerViewAdapter.calculateInSampleSize(mResolution, mResolution, params[0].getPath());
                    bmp = BitmapFactory.decodeFile(params[0].getPath(), options);

                } catch (OutOfMemoryError error) {
                    // Out of memory is logged and bmp stays null, so onPostExecute leaves the view
                    // as it was.
                    Log.e(TAG, error.toString());
                }

                return bmp;

            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // Nothing is set on a failed decode or once the ImageView has been collected.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    // Green placeholder drawable holding a weak reference to its loader task
    static class DownloadedDrawable extends ColorDrawable {
        /**
         * Weak, so the placeholder does not keep a finished or abandoned task alive.
         */
        private final WeakReference<BitmapLoaderAsyncTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapLoaderAsyncTask bitmapDownloaderTask) {
            super(Color.GREEN);
            bitmapDownloaderTaskReference =
                    new WeakReference<BitmapLoaderAsyncTask>(bitmapDownloaderTask);
        }

        /**
         * Returns null once the task has been garbage collected.
         */
        public BitmapLoaderAsyncTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

}
