/*
 * Loads the picture rows for one item id into a shared list, builds one child page per picture for
 * a pager, and keeps a "current/total" indicator and the item's name in step with the selected
 * page. onCreateView opens both database helpers, reads the id argument and builds the pages,
 * onResume builds them again, and onDestroyView closes the helpers, so every rebuild has to run
 * between those two. Deleting removes the current picture's file and then its row, and rebuilds
 * the pages after a short delay. The picture list and the counters derived from it are static and
 * are rewritten on every rebuild.
 */
package com.minotor.birdsillustration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.database.ItemsDBAdapter;
import com.minotor.birdsillustration.database.PicturesDBAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pictures stored for one item (mItemId) as pages in a pager and lets the user delete
 * the current picture. Several fields are static, which means every instance of this fragment
 * shares them; the views stay per instance, so none outlives its activity.
 */
public class PictureViewPagerFragment extends Fragment {
    private static final String TAG = "BirdsIllustration";
    /**
     * Argument key for the item id; when the key or the whole arguments bundle is missing, mItemId
     * stays 0.
     */
    private static final String ITEMID = "ItemId";
    private static final String IMAGEFILENAME = "ImageFileName";
    /**
     * Image name of the selected page, set by the page listener or, after a rebuild that leaves
     * the pager on page 0, from the first picture.
     */
    private static String mediaFileName;
    private static String thisDescription;
    private TextView pageIndicator;
    private TextView fragSubjectTV;
    private ImageView deleteButton;
    /**
     * Reset on every onCreateView; null when the SDK is below Q and external storage is not
     * mounted.
     */
    private static File thisAppPhotoDir;
    /**
     * Size of pictureObjectList at the last rebuild, used as the total in the page indicator.
     */
    private static int pictureCount;
    private ViewPager4PV pager;
    private CommonPagerAdapter mPagerAdapter;
    /**
     * Refilled on each rebuild in cursor order, so list index n is pager page n.
     */
    private static ArrayList<PictureObject> pictureObjectList = new ArrayList<>();

    private long mItemId;
    private static PictureObject selectedPicture;
    private ItemsDBAdapter itemsDBHelper;
    private PicturesDBAdapter picturesDBHelper;
    private Cursor pictureCursor;
    private View rootView;
    private String fragSubject;

    public PictureViewPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.common_viewpager, container, false);
        pageIndicator = rootView.findViewById(R.id.pageindicator);
        fragSubjectTV = rootView.findViewById(R.id.fragSubject);
        deleteButton = rootView.findViewById(R.id.deleteIcon);
        // Both helpers stay open until onDestroyView; initialisePaging and the delete handler
        // query picturesDBHelper, so neither may run before this or after that.
        itemsDBHelper = new ItemsDBAdapter(getActivity());
        itemsDBHelper.open();
        picturesDBHelper = new PicturesDBAdapter(getActivity());
        picturesDBHelper.open();

        if (getArguments() != null) {
            mItemId = getArguments().getLong(ITEMID, 0);
        }

        thisAppPhotoDir = getThisAppPhotoDir();
        // An OutOfMemoryError while building pages is only logged and the view is still returned;
        // if it is thrown inside initialisePaging, the page listener is never added.
        try {
            initialisePaging();
            PageListener pageListener = new PageListener();
            pager.addOnPageChangeListener(pageListener);
        } catch (OutOfMemoryError oome) {
            Log.e(TAG, oome.toString());
        }

        // mItemId must match an existing item row, because getItemObject returns null when no row
        // is found and getName would then be called on null.
        fragSubjectTV.setText(getItemObject(mItemId).getName());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button deletes; the negative button has no listener, so it
                // just dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_warning_red_24dp)
                        .setTitle(getActivity().getString(R.string.deleteConfirmation))
                        .setMessage(getActivity().getString(R.string.delete_picture))
                        .setPositiveButton(getActivity().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Nothing to delete when there are no pictures.
                                            selectedPicture = pager.getCurrentItem() < pictureObjectList.size()
                                                    ? pictureObjectList.get(pager.getCurrentItem()) : null;
                                            // With no pictures the current item is 0 and the list
                                            // size is 0, so selectedPicture is null and nothing is
                                            // removed.
                                            if (selectedPicture != null) {
                                                // The file goes first, then the row; an SQLException
                                                // from the row delete is only printed, and the
                                                // refresh below still runs.
                                                deletePictureFile(selectedPicture);
                                                picturesDBHelper.deletePicture(selectedPicture.getRowId());
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        // Refreshes the current adapter at once; the delayed
                                        // rebuild then replaces it with a new adapter built from
                                        // the database.
                                        mPagerAdapter.notifyDataSetChanged();
                                        // Created in a click callback on the main thread, so the
                                        // runnable also runs on the main thread and may touch
                                        // views.
                                        Handler handler = new Handler();
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The user may have left the screen meanwhile.
                                                if (getView() != null) {
                                                    initialisePaging();
                                                }
                                            }
                                        };
                                        // Reloads the list 300 ms after the delete.
                                        handler.postDelayed(runnable, 300);
                                    }
                                })
                        .setNegativeButton(getActivity().getString(R.string.cancel), null)
                        .show();
            }
        });
        return rootView;
    }

    /**
     * Needs rootView inflated and picturesDBHelper open; queries the item's pictures, shows their
     * count, refills the shared list, wraps each picture in a child page, swaps in a new adapter
     * and refreshes the indicator.
     */
    private void initialisePaging() {
        pictureCursor = null;
        try {
            pictureCursor = picturesDBHelper.getItemPictures(mItemId);
            int recordCount = pictureCursor.getCount();
            // This count appears on every rebuild: on first display, on each resume and after each
            // delete.
            Snackbar.make(getActivity().findViewById(android.R.id.content), (getString(R.string.count) +
                    String.valueOf(recordCount)), Snackbar.LENGTH_LONG).show();
            // Cleared first so that rows from the previous rebuild are not listed twice.
            pictureObjectList.clear();
            /****************
             populate the pictureObjectList.
             ****************/
            if ((recordCount > 0) && pictureCursor.moveToFirst()) {
                for (int index = 0; index < recordCount; index++) {
                    long id = pictureCursor.getLong(pictureCursor.getColumnIndexOrThrow("_id"));
                    long itemId = pictureCursor.getLong(pictureCursor.getColumnIndexOrThrow("itemId"));
                    String description = pictureCursor.getString(pictureCursor.getColumnIndexOrThrow("description"));
                    String fileName = pictureCursor.getString(pictureCursor.getColumnIndexOrThrow("image"));
                    // getItemObject opens its own items adapter, so each picture row costs one
                    // extra item query.
                    PictureObject pictureObject = new PictureObject(id, getItemObject(itemId), description, fileName);
                    pictureObjectList.add(pictureObject);
                    if (!pictureCursor.isLast()) {
                        pictureCursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading is printed, and pages are still built from the rows added
            // before it.
            e.printStackTrace();
        } finally {
            if (pictureCursor != null) {
                pictureCursor.close();
            }
        }
        List<Fragment> fragmentArrayList = new ArrayList<>();
        fragmentArrayList.clear();
        for (int i = 0; i < pictureObjectList.size(); i++) {
            fragmentArrayList.add(PictureFragment.newInstance(pictureObjectList.get(i)));
        }
        pictureCount = pictureObjectList.size();
        // A new adapter is built on every rebuild, over the child fragment manager, from the
        // freshly made page list.
        mPagerAdapter = new CommonPagerAdapter(getChildFragmentManager(), fragmentArrayList);
        pager = rootView.findViewById(R.id.commonViewPager);
        // The pager state is saved before the adapter is replaced and restored after, so the page
        // position can carry over the rebuild.
        Parcelable wrapped = pager.onSaveInstanceState();
        pager.setAdapter(mPagerAdapter);
        pager.onRestoreInstanceState(wrapped);
        // With 4 pictures and the pager on index 2 the indicator reads "3/4"; with none it reads
        // "0/0".
        if (pictureCount == 0) {
            pageIndicator.setText("0/" + String.valueOf(pictureCount));
        } else {
            pageIndicator.setText((String.valueOf(pager.getCurrentItem() + 1) + "/" + String.valueOf(pictureCount)));
        }
        if ((pictureCount > 0) && (pager.getCurrentItem() == 0)) {
            mediaFileName = pictureObjectList.get(0).getImage();
        }
    }

    /**
     * On first display this runs straight after onCreateView, so the list is queried twice and the
     * count is shown twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        initialisePaging();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * After this the view is gone, which is why the delayed rebuild checks getView() before
     * querying the now closed helper.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (itemsDBHelper != null) {
            itemsDBHelper.close();
        }
        if (picturesDBHelper != null) {
            picturesDBHelper.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * From Q onward the directory lives under the app's own external files directory; below Q it
     * lives under the shared external storage root, only when that is mounted. The result of
     * mkdirs is ignored.
     */
    private File getThisAppPhotoDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File file = new File(getActivity().getExternalFilesDir(null) +
                    "/com.minotor.birdsillustration/photo");
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(Environment.getExternalStorageDirectory() +
                    "/com.minotor.birdsillustration/photo");
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        }
        return null;
    }

    /**
     * Opens a separate items adapter, closed in finally, and returns the first matching row as an
     * ItemObject; it returns null when the cursor is null or empty, or when an SQLException is
     * thrown.
     */
    private ItemObject getItemObject(long rowId) {
        Cursor itemCursor = null;
        ItemObject itemObject;
        ItemsDBAdapter itemsDBAdapter = new ItemsDBAdapter(getActivity());
        itemsDBAdapter.open();
        try {
            itemCursor = itemsDBAdapter.getItem(rowId);
            if (itemCursor != null) {
                if (itemCursor.moveToFirst()) {
                    long id = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("_id"));
                    String name = itemCursor.getString(itemCursor.getColumnIndexOrThrow("name"));
                    String alias = itemCursor.getString(itemCursor.getColumnIndexOrThrow("alias"));
                    // Flag columns count as true only when they equal 1; 0 or any other value
                    // reads as false.
                    boolean caughtSight = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("caughtSight")) == 1);
                    String description = itemCursor.getString(itemCursor.getColumnIndexOrThrow("description"));
                    String imageFileName = itemCursor.getString(itemCursor.getColumnIndexOrThrow("image"));
                    boolean isBird = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isBird")) == 1);
                    boolean isButterfly = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isButterfly")) == 1);
                    boolean isInsect = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isInsect")) == 1);
                    boolean isWoody = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isWoody")) == 1);
                    boolean isShrub = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isShrub")) == 1);
                    boolean isVine = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isVine")) == 1);
                    boolean isHerb = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isHerb")) == 1);
                    boolean isNative = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isNative")) == 1);
                    boolean isEdible = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isEdible")) == 1);
                    boolean isFavorite = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isFavorite")) == 1);
                    boolean isRecognizable = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("isRecognizable")) == 1);
                    boolean hasCoverPhoto = (itemCursor.getInt(itemCursor.getColumnIndexOrThrow("hasCoverPhoto")) == 1);
                    itemObject = new ItemObject(id, name, alias, caughtSight, isBird, isButterfly, isInsect, isWoody,
                            isShrub, isVine, isHerb, isNative, isEdible, isFavorite, isRecognizable, hasCoverPhoto,
                            description, imageFileName);
                    return itemObject;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (itemCursor != null) {
                itemCursor.close();
            }
            itemsDBAdapter.close();
        }
        return null;
    }

    /**
     * An inner class, so it writes to this fragment's own views. position must be within
     * pictureObjectList.
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Page index 0 of 4 shows "1/4". selectedPicture is also set here, though the delete
            // handler reads the pager's current item itself.
            pageIndicator.setText(String.valueOf(position + 1) + "/" + String.valueOf(pictureCount));
            mediaFileName = pictureObjectList.get(position).getImage();
            thisDescription = pictureObjectList.get(position).getDescription();
            fragSubjectTV.setText(pictureObjectList.get(position).getItemObject().getName());
            selectedPicture = pictureObjectList.get(position);
        }
    }

    private void deletePictureFile(PictureObject object) {
        // Recomputes the directory and creates it if it is missing; when that directory is null,
        // File treats the image name as a path on its own.
        File file = new File(getThisAppPhotoDir(), object.getImage());
        if (file.exists()) {
            // The boolean result of delete is ignored, so the row is deleted even when the file
            // stays.
            file.delete();
        }
    }

    /**
     * Constructing it starts the sequence: connect, then onMediaScannerConnected scans the file,
     * then onScanCompleted opens a viewer for the resulting uri. It is an inner class, so
     * startActivity belongs to this fragment, which must still be attached.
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
            // With a null MIME type, the scanner infers the type from the file extension.
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String s, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                // The disconnect is in finally, so the connection is released even when no app
                // handles ACTION_VIEW and startActivity throws.
                startActivity(intent);
            } finally {
                mMs.disconnect();
            }
        }
    }
}
