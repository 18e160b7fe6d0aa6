/*
 * Builds a swipeable set of item pages from the items database. onCreateView reads the category
 * index and search text from the arguments and the photo-only setting from default preferences,
 * then initialisePaging queries the matching rows, turns each into an ItemObject, filters them and
 * hands one ItemFragment per remaining item to a CommonPagerAdapter. onResume runs
 * initialisePaging again, so the pages are rebuilt from the database each time the fragment
 * resumes. A PageListener keeps the "n/total" indicator, current image name and description in
 * step with the visible page. The database adapter opened in onCreateView is closed in
 * onDestroyView.
 */
package com.minotor.birdsillustration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.minotor.birdsillustration.database.ItemsDBAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page per item of a category chosen by the "SelectionIndex" argument, optionally
 * narrowed by a text query and by the photo-only preference. The item list, page count and current
 * image name are static, which means every instance of this fragment shares and overwrites them;
 * the indicator views stay per instance, so none outlives its activity.
 */
public class ItemViewPagerFragment extends Fragment {

    /**
     * Tag for the Log.e call that reports an OutOfMemoryError while the pages are built.
     */
    private static final String TAG = "GoalTop100";

    /**
     * Argument keys read from getArguments() in onCreateView; a missing bundle gives index 0 and
     * an empty query.
     */
    private static final String SELECTIONINDEX = "SelectionIndex";
    private static final String QUERYSTRING = "QueryString";
    private static final String IMAGEFILENAME = "ImageFileName";

    /**
     * Opened in onCreateView and closed in onDestroyView; initialisePaging relies on it being
     * open, including when onResume calls it.
     */
    private ItemsDBAdapter itemsDBHelper;

    /**
     * Assigned inside initialisePaging, not in onCreateView, so it is null until the first paging
     * pass has run.
     */
    private ViewPager4PV pager;
    /**
     * Number of pages shown after filtering. The indicator and PageListener use it as the total,
     * so it must equal the size of shownItemList.
     */
    private static int itemSize;
    /**
     * Every row of the last category query, before the photo and text filters. It is cleared and
     * refilled on each initialisePaging.
     */
    private static ArrayList<ItemObject> itemObjectList = new ArrayList<>();
    // The items of the pages, in page order, after the photo-only and query filters.
    private static List<ItemObject> shownItemList = new ArrayList<>();

    /**
     * Closed in the finally block of initialisePaging, so it is never valid outside that method.
     */
    private Cursor itemCursor;

    private CommonPagerAdapter mPagerAdapter;

    private TextView pageIndicator;
    private TextView fragSubjectTV;
    private ImageView deleteButton;

    private SharedPreferences mPrefs;

    private int selectionIndex;
    private String queryString;

    /**
     * Image name of the page on screen, updated on page selection and for the first page after
     * each rebuild.
     */
    private static String mediaFileName;
    private String fragSubject;

    /**
     * Description of the page last reported by PageListener.
     */
    private static String thisDescription;

    /**
     * Photo directory resolved in onCreateView; null when external storage is not mounted on
     * versions below Q.
     */
    private static File thisAppPhotoDir;
    /**
     * Kept so that initialisePaging can find the pager view after onCreateView has returned.
     */
    private View rootView;

    /**
     * Loaded from the "ShowItemsWithPhotoOnly" preference once per onCreateView; a change to it
     * shows up only when the view is recreated.
     */
    private boolean showItemsWithPhotoOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Inflates the layout, opens the database, resolves arguments and preferences, builds the
     * pages and sets the subject title. The photo-only flag must be read before initialisePaging,
     * because the filter uses it there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.common_viewpager, container, false);

        pageIndicator = rootView.findViewById(R.id.pageindicator);
        fragSubjectTV = rootView.findViewById(R.id.fragSubject);
        deleteButton = rootView.findViewById(R.id.deleteIcon);

        // The delete icon belongs to the shared layout and is hidden on these pages.
        deleteButton.setVisibility(View.GONE);

        itemsDBHelper = new ItemsDBAdapter(getActivity());
        itemsDBHelper.open();

        if (getArguments() != null) {
            selectionIndex = getArguments().getInt(SELECTIONINDEX);
            queryString = getArguments().getString(QUERYSTRING);
        } else {
            selectionIndex = 0;
            queryString = "";
        }

        // Uses default shared preferences, so the setting is shared with any screen that writes
        // the same key there.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showItemsWithPhotoOnly = mPrefs.getBoolean("ShowItemsWithPhotoOnly", false);

        thisAppPhotoDir = getThisAppPhotoDir();
        try {
            initialisePaging();
            // The listener can be attached only here, after initialisePaging has assigned pager.
            // If initialisePaging throws OutOfMemoryError, no listener is attached, and paging
            // relies on the pass that onResume runs.
            PageListener pageListener;
            pageListener = new PageListener();
            pager.addOnPageChangeListener(pageListener);

        } catch (java.lang.OutOfMemoryError e) {
            Log.e(TAG, e.toString());
        }


        // Set after paging so that the title reflects the same index and query that chose the
        // items.
        fragSubjectTV.setText(getFragSubject(selectionIndex));

        return rootView;
    }

    /**
     * Maps the category index to a title string resource, using the same index values as the query
     * switch in initialisePaging. A non-empty query is appended after a dash. For example, index 1
     * with query "heron" gives the waterbirds title followed by "-heron". Indices 7, 8 and any
     * other unlisted value fall back to the all-items title.
     */
    private String getFragSubject(int selectionIndex) {
        String fragSubject = "";

        switch (selectionIndex) {
            case 0:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.all_items) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.all_items);
                }
                break;
            case 1:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.waterbirds) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.waterbirds);
                }
                break;
            case 2:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.landbirds) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.landbirds);
                }
                break;
            case 3:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.common) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.common);
                }
                break;
            case 4:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.endemicspecies) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.endemicspecies);
                }
                break;
            case 5:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.endemicsubspecies) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.endemicsubspecies);
                }
                break;
            case 6:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.favorite) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.favorite);
                }
                break;
            case 9:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.birds_recognizable) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.birds_recognizable);
                }
                break;
            default:
                if (queryString != null && queryString.length() > 0) {
                    fragSubject = getString(R.string.all_items) + "-" + queryString;
                } else {
                    fragSubject = getString(R.string.all_items);
                }
                break;
        }

        return fragSubject;

    }

    /**
     * Keeps the indicator and the current image and description in step with the page the user
     * swipes to. It relies on shownItemList being in the same order as the adapter's fragments.
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {


        @SuppressLint("SetTextI18n")
        @Override
        public void onPageSelected(int position) {

            // Positions are zero-based, so position 0 of 12 pages shows "1/12".
            int pageNumber = position + 1;
            pageIndicator.setText(String.valueOf(pageNumber) + "/" + String.valueOf(itemSize));
            mediaFileName = shownItemList.get(position).getImage();
            thisDescription = shownItemList.get(position).getDescription();

        }
    }

    /**
     * Queries the rows for selectionIndex, copies each row into an ItemObject, applies the
     * photo-only filter and then the text filter, and installs a new adapter holding one
     * ItemFragment per kept item. Example: 10 rows with 4 flagged as having a cover photo and 1 of
     * those matching the query gives itemSize 1 and a single page.
     */
    private void initialisePaging() {

        itemCursor = null;
        try {
            switch (selectionIndex) {
                case 0:
                    itemCursor = itemsDBHelper.getAllItems();
                    break;
                case 1:
                    itemCursor = itemsDBHelper.getItemsIsWaterBirds();
                    break;
                case 2:
                    itemCursor = itemsDBHelper.getItemsIsLandBirds();
                    break;
                case 3:
                    itemCursor = itemsDBHelper.getItemsIsCommon();
                    break;
                case 4:
                    itemCursor = itemsDBHelper.getItemsIsEndemicSpecies();
                    break;
                case 5:
                    itemCursor = itemsDBHelper.getItemsIsEndemicSubspecies();
                    break;
                case 6:
                    itemCursor = itemsDBHelper.getItemsIsFavorite();
                    break;
                case 9:
                    itemCursor = itemsDBHelper.getItemsIsRecognizable();
                    break;
                default:
                    itemCursor = itemsDBHelper.getAllItems();
                    break;
            }


            // This first value is the raw row count and is overwritten once filtering is done.
            itemSize = itemCursor.getCount();

            // Cleared before the loop so that a rerun from onResume does not append rows to the
            // previous list.
            itemObjectList.clear();
            if (itemSize > 0) {
                // Reads one row per pass; each integer flag becomes true only when it equals 1, so
                // any other stored value reads as false.
                if (itemCursor.moveToFirst()) {
                    for (int i = 0; i < itemSize; i++) {
                        long id = itemCursor.getLong(itemCursor.getColumnIndexOrThrow(
                                "_id"));
                        String name = itemCursor.getString(itemCursor.getColumnIndexOrThrow(
                                "name"));
                        String description = itemCursor.getString(itemCursor.getColumnIndexOrThrow(
                                "description"));

                        String alias = itemCursor.getString(itemCursor.getColumnIndexOrThrow(
                                "alias"));

                        Integer caughtSight = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "caughtSight"));

                        Integer isBird = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isBird"));
                        Integer isButterfly = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isButterfly"));
                        Integer isInsect = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isInsect"));
                        Integer isWoody = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isWoody"));
                        Integer isShrub = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isShrub"));
                        Integer isVine = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isVine"));
                        Integer isHerb = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isHerb"));
                        Integer isNative = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isNative"));
                        Integer isEdible = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isEdible"));
                        Integer isFavorite = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isFavorite"));
                        Integer isRecognizable = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "isRecognizable"));
                        Integer hasCoverPhoto = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                                "hasCoverPhoto"));

                        String image = itemCursor.getString(itemCursor.getColumnIndexOrThrow(
                                "image"));


                        ItemObject itemObject = new ItemObject(id, name, alias,
                                caughtSight == 1, isBird == 1, isButterfly == 1, isInsect == 1,
                                isWoody == 1, isShrub == 1, isVine == 1, isHerb == 1, isNative == 1,
                                isEdible == 1, isFavorite == 1, isRecognizable == 1, hasCoverPhoto == 1,
                                description, image);

                        itemObjectList.add(itemObject);

                        // Moves forward only while rows remain, so the cursor never steps past the
                        // last row, and the loop stops after itemSize passes.
                        if (!itemCursor.isLast()) {
                            itemCursor.moveToNext();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading is only printed; rows read before it stay in
            // itemObjectList and are still paged.
            e.printStackTrace();
        } finally {
            // Closed here because every field value has already been copied into ItemObjects.
            if (itemCursor != null) {
                itemCursor.close();
            }
        }

        List<ItemObject> filteredItemList = new ArrayList<>();
        filteredItemList.clear();

        // With photo-only on, just items whose hasCoverPhoto flag is set are kept.
        if (showItemsWithPhotoOnly) {
            for (ItemObject itemObject : itemObjectList) {
                if (itemObject.isHasCoverPhoto()) {
                    filteredItemList.add(itemObject);
                }
            }

        } else {
            // Without the photo filter, the list is the same object as the static itemObjectList,
            // not a copy.
            filteredItemList = itemObjectList;
        }

        List<Fragment> fragments = new ArrayList<>();

        fragments.clear();
        shownItemList = new ArrayList<>();

        // A non-empty query keeps only items for which isQueryItem returns true; fragments and
        // shownItemList are filled together so that page index and item index match.
        if (queryString != null && queryString.length() > 0) {
            for (int i = 0; i < filteredItemList.size(); i++) {
                boolean isQueryItem = isQueryItem(filteredItemList.get(i));
                if (isQueryItem) {
                    fragments.add(ItemFragment.newInstance(filteredItemList.get(i)));
                    shownItemList.add(filteredItemList.get(i));
                }
            }
            // The page total becomes the filtered count, so the indicator never counts rows that
            // were filtered out.
            itemSize = fragments.size();
        } else {

            for (int i = 0; i < filteredItemList.size(); i++) {
                fragments.add(ItemFragment.newInstance(filteredItemList.get(i)));
                shownItemList.add(filteredItemList.get(i));
            }

            itemSize = filteredItemList.size();
        }


        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment.
        mPagerAdapter = new CommonPagerAdapter(getChildFragmentManager(), fragments);

        pager = rootView.findViewById(R.id.commonViewPager);

        // The pager's state is saved before the new adapter is set and restored after, so a
        // rebuild from onResume keeps the current page instead of going back to the first.
        Parcelable state = pager.onSaveInstanceState();
        pager.setAdapter(mPagerAdapter);
        pager.onRestoreInstanceState(state);

        // An empty result shows "0/0"; otherwise the restored current page is shown, for example
        // "3/12" for position 2.
        if (itemSize == 0) {
            pageIndicator.setText("0/" + String.valueOf(itemSize));
        } else {
            pageIndicator.setText(String.valueOf(pager.getCurrentItem()+1) + "/" + String.valueOf(itemSize));
        }

        // Sets the image name for the first page directly, without waiting for a page change; a
        // restored page other than the first keeps the last value set by the listener.
        if (itemSize > 0 && pager.getCurrentItem() == 0) {
            mediaFileName = shownItemList.get(0).getImage();

        }
    }

    /**
     * Rebuilds the pages from the database on each resume, so changes made while away show up. On
     * first display onCreateView and onResume both run initialisePaging, so the query runs twice.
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
     * Closes the adapter opened in onCreateView; the next onCreateView opens a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (itemsDBHelper != null) {
            itemsDBHelper.close();
        }


    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Case-insensitive substring search over name, alias and description. An item whose name is
     * null never matches, even if its alias or description would. Example: query "Egret" matches
     * the name "Little egret". queryString must be non-null, which holds because it is called only
     * for a non-empty query.
     */
    private boolean isQueryItem(ItemObject itemObject) {
        boolean isQueryItem = false;


        // A null alias or description is skipped; the other fields are still searched
        if (itemObject.getName() != null) {
            if (itemObject.getName().toLowerCase().contains(queryString.toLowerCase()) ||
                    ((itemObject.getAlias() != null) && itemObject.getAlias().toLowerCase().contains(queryString.toLowerCase())) ||
                    ((itemObject.getDescription() != null) && itemObject.getDescription().toLowerCase().contains(queryString.toLowerCase()))
            ) {
                isQueryItem = true;
            }
        }

        return isQueryItem;
    }

    /**
     * Scans one file into the media store and then opens a viewer for the content URI the scan
     * returns. Construction alone starts the chain: connect, then onMediaScannerConnected, then
     * onScanCompleted.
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
            // A null MIME type lets the scanner infer the type from the file itself.
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Opens the scanned file with whichever app handles ACTION_VIEW for the returned URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                startActivity(intent);
            } finally {
                // Disconnects in finally, so the connection is released even if no activity can
                // handle the intent and startActivity throws.
                mMs.disconnect();
            }
        }
    }


    /**
     * Resolves, and creates when missing, a "photo" folder under a package-named directory. From Q
     * onward it goes under the app-specific external files directory. Below Q it goes under the
     * shared external storage root, and only when that storage is mounted; otherwise the method
     * returns null.
     */
    private File getThisAppPhotoDir() {
        File thisAppPhotoDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thisAppPhotoDir = new File(getActivity().getExternalFilesDir(null) + "/com.minotor.birdsillustration" + "/photo");
            if (!thisAppPhotoDir.exists()) {
                // mkdirs also creates the missing package-named parent folder; its result is not
                // checked.
                thisAppPhotoDir.mkdirs();
            }

            return thisAppPhotoDir;
        } else {

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                thisAppPhotoDir = new File(Environment.getExternalStorageDirectory()+ "/com.minotor.birdsillustration" + "/photo");
                if (!thisAppPhotoDir.exists()) {
                    thisAppPhotoDir.mkdirs();
                }
                return thisAppPhotoDir;
            } else {
                return null;
            }
        }
    }

    /**
     * Loads a single item by id into an ItemObject, reading the same columns as initialisePaging.
     * It returns null when no row matches or when an SQLException occurs.
     */
    private ItemObject getItemObject(long itemId) {
        ItemObject itemObject = null;

        // Opens its own adapter instead of the field, so it can run without depending on the
        // fragment's open connection; both are closed in the finally block.
        ItemsDBAdapter itemsDBHelper = new ItemsDBAdapter(getActivity());
        itemsDBHelper.open();

        Cursor itemCursor = null;
        try {
            itemCursor = itemsDBHelper.getItem(itemId);
            // Only the first row is read, so an id matching several rows yields the first one.
            if (itemCursor != null && itemCursor.moveToFirst()) {
                long id = itemCursor.getLong(itemCursor.getColumnIndexOrThrow(
                        "_id"));
                String name = itemCursor.getString(itemCursor.getColumnIndexOrThrow(
                        "name"));
                String alias = itemCursor.getString(itemCursor.getColumnIndexOrThrow(
                        "alias"));
                Integer caughtSight = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "caughtSight"));
                String description = itemCursor.getString(itemCursor.getColumnIndexOrThrow(
                        "description"));
                String image = itemCursor.getString(itemCursor.getColumnIndexOrThrow(
                        "image"));
                Integer isBird = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isBird"));
                Integer isButterfly = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isButterfly"));
                Integer isInsect = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isInsect"));
                Integer isWoody = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isWoody"));
                Integer isShrub = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isShrub"));
                Integer isVine = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isVine"));
                Integer isHerb = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isHerb"));
                Integer isNative = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isNative"));
                Integer isEdible = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isEdible"));
                Integer isFavorite = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isFavorite"));
                Integer isRecognizable = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "isRecognizable"));
                Integer hasCoverPhoto = itemCursor.getInt(itemCursor.getColumnIndexOrThrow(
                        "hasCoverPhoto"));

                itemObject = new ItemObject(id,
                        name, alias, caughtSight == 1, isBird == 1, isButterfly == 1, isInsect == 1,
                        isWoody == 1, isShrub == 1, isVine == 1, isHerb == 1, isNative == 1,
                        isEdible == 1, isFavorite == 1, isRecognizable == 1, hasCoverPhoto == 1,
                        description, image);

            }
        } catch (SQLException se) {
            se.printStackTrace();
            // Returning null here still runs the finally block, which closes the cursor and the
            // adapter.
            return null;
        } finally {
            if (itemCursor != null) {
                itemCursor.close();
            }
            itemsDBHelper.close();
        }
        return itemObject;

    }
}
