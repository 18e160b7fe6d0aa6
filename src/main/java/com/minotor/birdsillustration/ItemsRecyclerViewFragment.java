/*
 * Shows a filtered list of items from the items database as cards in a one- or two-column grid,
 * and acts on each card's icons. The stored SelectionId preference picks both the query that
 * fillData runs and the set of floating buttons shown. The ShowItemsWithPhotoOnly preference and
 * the query string from the arguments then narrow the rows in memory before a new adapter is
 * built. Icon taps start pickers, the camera, a map or a date picker. Their results return through
 * onActivityResult by request code, and fields such as activeItemObject, targetItemObject, the
 * photo coordinates, display name and date carry the state between the request and its result. The
 * three database adapters are opened in onCreateView and closed in onDestroy, and fillData
 * rebuilds the list and adapter after each change.
 */
package com.minotor.birdsillustration;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.classifier.ImageActivity;
import com.minotor.birdsillustration.classifier.ImageDialogActivity;
import com.minotor.birdsillustration.database.CatchSightDBAdapter;
import com.minotor.birdsillustration.database.ImagesDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;
import com.minotor.birdsillustration.database.PicturesDBAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself on the RecyclerView as a touch listener so every touch reaches the gesture
 * detector. It handles card clicks only while a contextual action mode is open, and it receives
 * the chosen date and time from DateAndTimePickerDialogFragment through onDateTimePicked.
 */
public class ItemsRecyclerViewFragment extends Fragment implements RecyclerView.OnItemTouchListener, View.OnClickListener,
        DateAndTimePickerDialogFragment.DateTimePickedListener {

    /**
     * Holds a gallery image chosen for a catch-sight log while the user sets a location on the
     * map. The LOCATION_REQUEST branch saves it only when it is non-null.
     */
    Bitmap catchSightImageBitmap;
    private static final String TAG = "ItemsRV";

    /**
     * Bundle and extra keys shared with the pager fragments and the map viewer. The receivers read
     * the same strings, so renaming one breaks the hand-over.
     */
    private static final String ITEMID = "ItemId";
    private static final String QUERYSTRING = "QueryString";
    private static final String SELECTIONINDEX = "SelectionIndex";

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each must
     * stay distinct.
     */
    private static final int PICK_IMAGE = 11;
    private static final int PHOTO_REQUEST = 33;
    private static final int PICK_IMAGE_LOG_CATCH_SIGHT = 22;
    private static final int ADD_PHOTO = 111;
    private static final int LOCATION_REQUEST = 44;

    private RecyclerView recyclerView;
    private ItemsDBAdapter itemsDBHelper;
    private CatchSightDBAdapter catchSightDBHelper;
    private PicturesDBAdapter picturesDBHelper;
    private ItemsRecyclerViewAdapter itemsRecyclerViewAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The rows currently shown. fillData either clears it or replaces the reference, and the
     * adapter receives the same list object. Code that keeps a reference across a fillData call
     * must copy it first, as BatchSetFavoriteAsyncTask does.
     */
    private List<ItemObject> itemObjectList = new ArrayList<>();
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set from the SelectionId preference in onCreateView, with 1 when absent. fillData maps 0 to
     * 9 to one ItemsDBAdapter query each, and any other value leaves the list empty.
     */
    private int selectionIndex = 0;
    /**
     * Free-text filter taken from the fragment arguments. Null means no text filtering; a non-null
     * value is matched case-insensitively against name, description and alias.
     */
    private String queryString = null;
    /**
     * Item whose cover photo or extra picture is being picked. It is set before the picker starts
     * and read when the result arrives, possibly after a one-second delay.
     */
    private ItemObject activeItemObject;
    /**
     * Item a catch-sight log is being made for. It is set when the log dialog opens and used by
     * the camera, gallery, map and date-picker result paths.
     */
    private ItemObject targetItemObject;
    private FloatingActionButton fabNew, fabMap, fabFavorite, fabPager, fabPdf;
    private GestureDetectorCompat gestureDetector;
    private ActionMode mActionMode;
    private SharedPreferences mPrefs;
    /**
     * From the ShowItemsWithPhotoOnly preference. When true, fillData keeps only rows whose
     * hasCoverPhoto column is 1.
     */
    private boolean showWithPhotoOnly = false;
    private TextView progressBarMsg;
    private ProgressBar pb;

    /**
     * Passed to ActivityCompat.requestPermissions, so the permission result is delivered to the
     * host activity rather than to this fragment.
     */
    final private int REQUEST_CODE_ASK_PERMISSIONS = 123;

    //File for cover photo:
    private File imageFile;
    /**
     * Metadata of the last picked image, written by getImageDataFromURI. The display name and the
     * date taken in milliseconds are joined to build the saved file name.
     */
    private String photoDisplayName;
    /**
     * Latitude and longitude for the pending catch-sight log. They come from the picked photo, the
     * map activity or the last known device location. The gallery path treats 0 for both as no
     * location.
     */
    private double photoLat;
    private double photoLng;
    /**
     * Altitude from the last known location, used only for camera logs. Gallery and map logs store
     * 0.
     */
    private double photoEle;
    /**
     * DATE_TAKEN of the picked image in milliseconds. It prefixes the saved file name and becomes
     * the log's date-time string.
     */
    private long datePhotoTakenMilliSeconds;

    public ItemsRecyclerViewFragment() {
        // Required empty public constructor
    }

    public static ItemsRecyclerViewFragment newInstance(int index) {
        ItemsRecyclerViewFragment fragment = new ItemsRecyclerViewFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates with the container's context, so the fragment must be attached to a non-null
        // container.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.common_recyclerview_frag, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        fabNew = view.findViewById(R.id.fab_new);
        fabMap = view.findViewById(R.id.fab_map);
        fabFavorite = view.findViewById(R.id.fab_favorite);
        fabPager = view.findViewById(R.id.fab_pager);
        fabPdf = view.findViewById(R.id.fab_pdf);
        pb = view.findViewById(R.id.progressBar);
        progressBarMsg = view.findViewById(R.id.progress_msg);
        progressBarMsg.setVisibility(View.GONE);
        pb.setVisibility(View.GONE);

        // Default shared preferences of the application. SelectionId, ShowItemsWithPhotoOnly and
        // FavoriteLockStatus are read from here.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        //hide PDF button.
        fabPdf.hide();

        // Missing preference means 1, the same default the scroll listener and onLongPress use
        // when they read SelectionId again.
        selectionIndex = mPrefs.getInt("SelectionId", 1);
        //set fab visibility according to selectionIndex
        showWithPhotoOnly = mPrefs.getBoolean("ShowItemsWithPhotoOnly", false);
        // Button sets: index 0 shows new, favorite and pager; 7 or 8 shows map and pager; 6 shows
        // pager only; any other value shows favorite and pager. onShow below repeats the same
        // table, so both must change together.
        if (selectionIndex == 0) {
            fabNew.show();
            fabMap.hide();
            fabFavorite.show();
            fabPager.show();
        } else if (selectionIndex == 7 || selectionIndex == 8) {
            fabNew.hide();
            fabMap.show();
            fabFavorite.hide();
            fabPager.show();
        } else if (selectionIndex == 6) {
            fabNew.hide();
            fabMap.hide();
            fabFavorite.hide();
            fabPager.show();
        } else {
            fabNew.hide();
            fabMap.hide();
            fabFavorite.show();
            fabPager.show();
        }

        // get bundle data
        Bundle bundle = getArguments();
        // With no arguments, or no QUERYSTRING key, the query is null and fillData applies no text
        // filter.
        if (bundle != null) {
            queryString = bundle.getString(QUERYSTRING, null);
        } else {
            queryString = null;
        }

        // The layout manager is set before fillData attaches an adapter. fillData calls this again
        // to keep the scroll position.
        setRecyclerViewLayoutManager();
        // Touches pass through onInterceptTouchEvent to the gesture detector made next. Taps and
        // long presses on cards are recognised there, not by click listeners on the cards.
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new ItemsRecyclerViewOnGestureListener());
        //hide or show the fabs while scrolling
        recyclerView.addOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                // Every branch hides all four buttons, so the result is the same for any
                // SelectionId.
                if (mPrefs.getInt("SelectionId", 1) == 0) {
                    fabNew.hide();
                    fabMap.hide();
                    fabFavorite.hide();
                    fabPager.hide();
                } else if (mPrefs.getInt("SelectionId", 1) == 7 || mPrefs.getInt("SelectionId", 1) == 8) {
                    fabNew.hide();
                    fabFavorite.hide();
                    fabMap.hide();
                    fabPager.hide();
                } else if (mPrefs.getInt("SelectionId", 1) == 6) {
                    fabNew.hide();
                    fabFavorite.hide();
                    fabMap.hide();
                    fabPager.hide();
                } else {
                    fabNew.hide();
                    fabMap.hide();
                    fabFavorite.hide();
                    fabPager.hide();
                }
            }


            @Override
            public void onShow() {
                // Restores the same per-index button set as the initial setup in onCreateView.
                if (mPrefs.getInt("SelectionId", 1) == 0) {
                    fabNew.show();
                    fabMap.hide();
                    fabFavorite.show();
                    fabPager.show();
                } else if (mPrefs.getInt("SelectionId", 1) == 7 || mPrefs.getInt("SelectionId", 1) == 8) {
                    fabNew.hide();
                    fabFavorite.hide();
                    fabMap.show();
                    fabPager.show();
                } else if (mPrefs.getInt("SelectionId", 1) == 6) {
                    fabNew.hide();
                    fabFavorite.hide();
                    fabMap.hide();
                    fabPager.show();
                } else {
                    fabNew.hide();
                    fabMap.hide();
                    fabFavorite.show();
                    fabPager.show();
                }
            }
        });
        //open database; a view made again, as after the pager's back step, first closes the
        //connections the earlier view opened.
        if (itemsDBHelper != null) {
            itemsDBHelper.close();
            catchSightDBHelper.close();
            picturesDBHelper.close();
        }
        // Each adapter is opened before fillData queries it. onDestroy closes whichever of the
        // three exist.
        itemsDBHelper = new ItemsDBAdapter(getActivity());
        itemsDBHelper.open();
        catchSightDBHelper = new CatchSightDBAdapter(getActivity());
        catchSightDBHelper.open();
        picturesDBHelper = new PicturesDBAdapter(getActivity());
        picturesDBHelper.open();
        // create photo directory
        getThisAppPhotoDir();
        // The list is also filled again in onResume, which runs after onCreateView, so the first
        // display runs the query twice.
        fillData();
        setHasOptionsMenu(true);

        fabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the editor with no "_id" extra. The edit action below passes one, which
                // is how the editor is opened for an existing row.
                Intent intent = new Intent(getActivity(), ItemEditorActivity.class);
                getActivity().startActivity(intent);
            }
        });

        fabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map opens only when the filtered list is non-empty. It receives only
                // queryString, not the selection index or the photo-only flag.
                if (itemObjectList.size() > 0) {
                    Intent intent = new Intent(getActivity(), OSMMapViewer.class);
                    intent.putExtra(QUERYSTRING, queryString);
                    getActivity().startActivity(intent);
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().
                                    getString(R.string.no_items),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });

        fabFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Ask confirmation before proceeding the operation

                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_favorite_outline_24dp)
                        .setTitle(getActivity().getString(R.string.set_as_favorite))
                        .setMessage(getActivity().getString(R.string.set_as_favorite_msg))
                        .setPositiveButton(getActivity().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A new task instance is made on each confirmation, since
                                        // an AsyncTask instance can run only once.
                                        new BatchSetFavoriteAsyncTask().execute();
                                    }
                                })
                        .setNegativeButton(getActivity().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show();
            }
        });

        fabPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager gets the same selection and query, replaces this fragment in
                // R.id.container and is put on the back stack. Going back recreates this view,
                // which is why onCreateView closes old database connections first.
                ItemViewPagerFragment itemsFragment = new ItemViewPagerFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(SELECTIONINDEX, selectionIndex);
                bundle.putString(QUERYSTRING, queryString);
                itemsFragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().
                        beginTransaction().replace(R.id.container, itemsFragment, "ITEMSVIEWPAGER")
                        .addToBackStack("ITEMSVIEWPAGER")
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs before onCreateView, so the client exists before any log
        // dialog can use it.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries on every resume, so rows changed in ItemEditorActivity or other activities
        // show up on return.
        fillData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the contextual action mode when leaving. onDestroyActionMode then clears the
        // selection and shows the action bar again.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * finish mActionMode as page leaves
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        // Ends the action mode when the fragment stops being the visible page. Becoming visible
        // does nothing here.
        if (mActionMode != null && !isFragmentVisible_) {
            mActionMode.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each adapter is null-checked because onDestroy can run for a fragment whose view was
        // never created.
        if (itemsDBHelper != null) {
            itemsDBHelper.close();
        }
        if (catchSightDBHelper != null) {
            catchSightDBHelper.close();
        }
        if (picturesDBHelper != null) {
            picturesDBHelper.close();
        }
    }

    /**
     * Queries one ItemsDBAdapter cursor chosen by selectionIndex and turns each row into an
     * ItemObject. It filters the objects by the photo-only flag and the query string, then
     * installs a new adapter whose listener handles every card icon. Every icon action that
     * changes the database ends by calling this again, directly or after a short delay.
     */
    private void fillData() {
        Cursor c = null;
        List<ItemObject> tmpList = new ArrayList<>();
        tmpList.clear();
        String name = null;
        String alias = null;
        String description = null;
        String image = null;
        Integer caughtSight = 0;
        Integer isBird = 0;
        Integer isButterfly = 0;
        Integer isInsect = 0;
        Integer isWoody = 0;
        Integer isShrub = 0;
        Integer isVine = 0;
        Integer isHerb = 0;
        Integer isNative = 0;
        Integer isEdible = 0;
        Integer isFavorite = 0;
        Integer isRecognizable = 0;
        Integer hasCoverPhoto = 0;

        // Get all of the rows from the database and create the item list
        try {
            // Indices 7 and 8 run the same query and differ only in which buttons were shown. A
            // value outside 0 to 9 leaves c null, giving an empty list.
            switch (selectionIndex) {
                case 0:
                    c = itemsDBHelper.getAllItems();
                    break;
                case 1:
                    c = itemsDBHelper.getItemsIsWaterBirds();
                    break;
                case 2:
                    c = itemsDBHelper.getItemsIsLandBirds();
                    break;
                case 3:
                    c = itemsDBHelper.getItemsIsCommon();
                    break;
                case 4:
                    c = itemsDBHelper.getItemsIsEndemicSpecies();
                    break;
                case 5:
                    c = itemsDBHelper.getItemsIsEndemicSubspecies();
                    break;
                case 6:
                    c = itemsDBHelper.getItemsIsFavorite();
                    break;
                case 7:
                    c = itemsDBHelper.getItemsCaughtSight();
                    break;
                case 8:
                    c = itemsDBHelper.getItemsCaughtSight();
                    break;
                case 9:
                    c = itemsDBHelper.getItemsIsRecognizable();
                    break;
            }
            // After moveToFirst, the loop runs getCount times and moves forward unless on the last
            // row. For 3 rows it reads rows 0, 1 and 2 and stops without a failed moveToNext.
            if (c != null && c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks a
                    // column. The catch below then shows the message and keeps the rows read
                    // before that.
                    long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    name = c.getString(c.getColumnIndexOrThrow("name"));
                    alias = c.getString(c.getColumnIndexOrThrow("alias"));
                    caughtSight = c.getInt(c.getColumnIndexOrThrow("caughtSight"));
                    isBird = c.getInt(c.getColumnIndexOrThrow("isBird"));
                    isButterfly = c.getInt(c.getColumnIndexOrThrow("isButterfly"));
                    isNative = c.getInt(c.getColumnIndexOrThrow("isNative"));
                    isInsect = c.getInt(c.getColumnIndexOrThrow("isInsect"));
                    isWoody = c.getInt(c.getColumnIndexOrThrow("isWoody"));
                    isShrub = c.getInt(c.getColumnIndexOrThrow("isShrub"));
                    isVine = c.getInt(c.getColumnIndexOrThrow("isVine"));
                    isHerb = c.getInt(c.getColumnIndexOrThrow("isHerb"));
                    isEdible = c.getInt(c.getColumnIndexOrThrow("isEdible"));
                    isFavorite = c.getInt(c.getColumnIndexOrThrow("isFavorite"));
                    isRecognizable = c.getInt(c.getColumnIndexOrThrow("isRecognizable"));
                    hasCoverPhoto = c.getInt(c.getColumnIndexOrThrow("hasCoverPhoto"));
                    description = c.getString(c.getColumnIndexOrThrow("description"));
                    image = c.getString(c.getColumnIndexOrThrow("image"));

                    // Only the stored value 1 becomes true; 0, 2 or any other value becomes false.
                    ItemObject item = new ItemObject(rowId, name, alias, caughtSight == 1 ? true : false, isBird == 1 ? true : false,
                            isButterfly == 1 ? true : false, isInsect == 1 ? true : false, isWoody == 1 ? true : false,
                            isShrub == 1 ? true : false, isVine == 1 ? true : false, isHerb == 1 ? true : false,
                            isNative == 1 ? true : false, isEdible == 1 ? true : false, isFavorite == 1 ? true : false,
                            isRecognizable == 1 ? true : false, hasCoverPhoto == 1 ? true : false,
                            description, image);

                    tmpList.add(item);
                    if (!c.isLast()) {
                        c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(getActivity().findViewById(android.R.id.content), e.toString(),
                    Snackbar.LENGTH_LONG).show();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Four cases: photo-only with query, photo-only alone, query alone, and neither. In the
        // last case the unfiltered tmpList becomes the shown list directly.
        List<ItemObject> filteredItemList = new ArrayList<>();
        filteredItemList.clear();
        itemObjectList.clear();
        //filter itemList according to showWithPhotoOnly and queryString
        if (showWithPhotoOnly) {
            if (queryString != null) {
                for (ItemObject item : tmpList) {
                    if (item.isHasCoverPhoto()) {
                        // Case-insensitive substring match using the default locale; description
                        // and alias may be null, but name is not null-checked. For example, query
                        // "egr" matches a row named "Egret".
                        if (item.getName().toLowerCase().contains(queryString.toLowerCase()) ||
                                (item.getDescription() != null && item.getDescription().toLowerCase().contains(queryString.toLowerCase())) ||
                                (item.getAlias() != null && item.getAlias().toLowerCase().contains(queryString.toLowerCase()))) {

                            filteredItemList.add(item);
                        }
                    }
                    // Assigned inside the loop, so itemObjectList ends as filteredItemList
                    // whenever tmpList has at least one row.
                    itemObjectList = filteredItemList;
                }
            } else {
                for (ItemObject item : tmpList) {
                    if (item.isHasCoverPhoto()) {
                        filteredItemList.add(item);
                    }
                }
                itemObjectList = filteredItemList;
            }
        } else {
            if (queryString != null) {
                for (ItemObject item : tmpList) {
                    if (item.getName().toLowerCase().contains(queryString.toLowerCase()) ||
                            (item.getDescription() != null && item.getDescription().toLowerCase().contains(queryString.toLowerCase())) ||
                            (item.getAlias() != null && item.getAlias().toLowerCase().contains(queryString.toLowerCase()))) {

                        filteredItemList.add(item);
                    }
                }
                itemObjectList = filteredItemList;
            } else {
                itemObjectList = tmpList;
            }
        }
        // Rebuilds the layout manager for the current orientation while keeping the first fully
        // visible position.
        setRecyclerViewLayoutManager();
        // A new adapter is built on every call, so handlers that run after fillData must use
        // itemsRecyclerViewAdapter as it is now, not a reference held earlier.
        itemsRecyclerViewAdapter = new ItemsRecyclerViewAdapter(getActivity(), itemObjectList,
                new ItemsRecyclerViewAdapter.MyAdapterListener() {

                    @Override
                    public void onImageIconClick(ItemObject item) {
                        int count = 0;
                        try {
                            // The picture pager opens only when the pictures table holds at least
                            // one row for the item; otherwise a no-photo message is shown.
                            count = picturesDBHelper.getPicturesCount(item.getRowId());

                            if (count > 0) {
                                PictureViewPagerFragment picturesFragment = new PictureViewPagerFragment();
                                Bundle bundle = new Bundle();
                                bundle.putLong(ITEMID, item.getRowId());
                                picturesFragment.setArguments(bundle);

                                getActivity().getSupportFragmentManager().
                                        beginTransaction().replace(R.id.container, picturesFragment, "PICTURESVIEWPAGER")
                                        .addToBackStack("PICTURESVIEWPAGER")
                                        .commit();
                            } else {
                                Snackbar.make(getActivity().findViewById(android.R.id.content),
                                        getString(R.string.no_photo),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onGoogleIconClick(ItemObject item) {
                        try {
                            // Hands the item name to any app that handles web search. The catch
                            // absorbs failures such as no matching app.
                            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                            intent.putExtra(SearchManager.QUERY, item.getName());
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onWikiIconClick(ItemObject item) {
                        try {
                            // URLEncoder form-encodes the name, so a space becomes "+" and
                            // non-ASCII characters become percent-encoded UTF-8 bytes.
                            String urlWiki = "https://zh.wikipedia.org/wiki/" +
                                    URLEncoder.encode(item.getName(), "UTF-8");
                            Uri uriWiki = Uri.parse(urlWiki);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uriWiki);
                            getActivity().startActivity(intent);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCaughtSightIconClick(ItemObject item) {

                        // Flips the stored caughtSight flag using the item's in-memory value, then
                        // re-queries so the card and filtered lists reflect it.
                        if (item.isCaughtSight()) {
                            setCaughtSight(item, 0);
                        } else {
                            setCaughtSight(item, 1);
                        }
                        fillData();
                    }

                    @Override
                    public void onFavoriteIconClick(ItemObject item) {
                        // When FavoriteLockStatus is true, favorites cannot be changed from the
                        // cards and only a message is shown.
                        if (!mPrefs.getBoolean("FavoriteLockStatus", false)) {
                            if (item.isFavorite()) {
                                setFavorite(item, 0);
                            } else {
                                setFavorite(item, 1);
                            }
                            // Notifies the current adapter before fillData replaces it with a new
                            // one built from fresh rows.
                            itemsRecyclerViewAdapter.notifyDataSetChanged();
                            fillData();
                        } else {
                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    getString(R.string.favorite_locked),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onAddPhotoIconClick(ItemObject item) {
                        // The picker result arrives as ADD_PHOTO in onActivityResult, which copies
                        // the image and links it to this item.
                        activeItemObject = item;
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, ADD_PHOTO);
                    }

                    @Override
                    public void onLogCaughtSightIconClick(ItemObject item) {
                        // Kept for whichever log path the dialog starts. All three end in a
                        // catchSight insert for this item's row id.
                        targetItemObject = item;
                        Resources res = getActivity().getResources();
                        // The dialog's choice list comes from the logType array, with row 1
                        // preselected. The OK handler reads the checked position.
                        String[] logType = res.getStringArray(R.array.logType);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.choose_method))
                                .setSingleChoiceItems(logType, 1, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // The choice list has no listener, so the checked row is
                                        // read when OK is pressed, and row 1 is preselected. Row 0
                                        // picks a gallery image, row 1 uses the camera with the
                                        // last known location, and row 2 asks for a date and time,
                                        // which come back in onDateTimePicked.
                                        int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                        switch (checked) {
                                            case 0: {
                                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                                startActivityForResult(intent, PICK_IMAGE_LOG_CATCH_SIGHT);
                                                break;
                                            }
                                            case 1: {
                                                /* request location permission */
                                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                    startLocationPermissionRequest();
                                                } else {
                                                    // get last known location.
                                                    mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                                        @Override
                                                        public void onSuccess(Location location) {
                                                            // Got last known location. In some rare situations this can be null.
                                                            if (location != null) {
                                                                photoLat = location.getLatitude();
                                                                photoLng = location.getLongitude();
                                                                // Location.getAltitude returns 0.0 when the fix has
                                                                // no altitude, so such logs store elevation 0.
                                                                photoEle = location.getAltitude();
                                                                // With no EXTRA_OUTPUT, the camera app returns only
                                                                // a small bitmap in the "data" extra. That bitmap is
                                                                // what PHOTO_REQUEST saves.
                                                                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                                                startActivityForResult(cameraIntent, PHOTO_REQUEST);
                                                            } else {
                                                                Snackbar.make(getActivity().findViewById(android.R.id.content),
                                                                        getString(R.string.no_fixed_location),
                                                                        Snackbar.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                }
                                                break;
                                            }
                                            case 2: {
                                                // The picker calls back its target fragment.
                                                DateAndTimePickerDialogFragment dateAndTimePickerDialogFragment = new DateAndTimePickerDialogFragment();
                                                dateAndTimePickerDialogFragment.setTargetFragment(ItemsRecyclerViewFragment.this, 0);
                                                dateAndTimePickerDialogFragment.show(getFragmentManager(), "DATETIMEPICKER");
                                                break;
                                            }

                                            // Reached when getCheckedItemPosition gives a position
                                            // other than 0 to 2, such as when nothing is checked.
                                            default: {
                                                dialog.dismiss();
                                                break;
                                            }
                                        }

                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {dialog.dismiss();}
                                })
                                .show();
                    }

                    @Override
                    public void onThumbnailClick(final ItemObject item) {
                        // Read by the PICK_IMAGE result to know which row gets the cover photo.
                        activeItemObject = item;
                        try {
                            if (item.isHasCoverPhoto()) {
                                Resources res = getActivity().getResources();
                                // coverPhotoChoice rows: 0 opens the cover in ImageDialogActivity,
                                // 1 picks a replacement from the gallery, and 2 deletes the cover.
                                // Row 1 is preselected.
                                String[] coverPhotoChoice = res.getStringArray(R.array.coverPhotoChoice);

                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getActivity().getResources().getString(R.string.change_or_browse_image))
                                        .setSingleChoiceItems(coverPhotoChoice, 1, null)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                                switch (checked) {
                                                    case 0: {
                                                        Intent intent = new Intent(getActivity(), ImageDialogActivity.class);
                                                        try {
                                                            // ImageDialogActivity is given the item name under
                                                            // "FILENAME", not the row id or an image file name.
                                                            intent.putExtra("FILENAME", activeItemObject.getName());
                                                            getActivity().startActivity(intent);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        break;
                                                    }

                                                    case 1: {
                                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                                        startActivityForResult(intent, PICK_IMAGE);
                                                        break;
                                                    }
                                                    case 2: {
                                                        // updateHasCoverPhoto runs after deleteCoverPhoto
                                                        // returns, so the stored flag ends at 0 whatever
                                                        // deleteCoverPhoto wrote.
                                                        deleteCoverPhoto(item.getRowId());
                                                        updateHasCoverPhoto(item.getRowId(), 0);
                                                        // The list refresh waits one second on a Handler for
                                                        // the main looper.
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                fillData();
                                                            }
                                                        }, 1000);
                                                        break;

                                                    }

                                                    default: {
                                                        dialog.dismiss();
                                                        break;
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {dialog.dismiss();}
                                        })
                                        .show();
                            } else {
                                // An item without a cover goes straight to the gallery picker,
                                // with no choice dialog.
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, PICK_IMAGE);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });

        recyclerView.setAdapter(itemsRecyclerViewAdapter);
        // Notify the adapter item position has been changed
        itemsRecyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Taps on a card matter only while the contextual action mode is open, and then toggle
        // that card's selection. Without action mode, taps are handled by the adapter's icon
        // listener.
        if (v.getId() == R.id.cv_container) {
            int idx = recyclerView.getChildLayoutPosition(v);
            if (mActionMode != null) {
                myToggleSelection(idx);
            }
        }
    }

    /**
     * onActivityResult for add photo
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch requires RESULT_OK. A cancelled picker, camera or map does nothing and
        // leaves the shared photo fields and catchSightImageBitmap as they were.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case LOCATION_REQUEST: {
                    // The map activity returns coordinates as strings. Double.parseDouble throws
                    // on a missing or non-numeric value, and nothing in this branch catches that.
                    Bundle extras = data.getExtras();
                    photoLat = Double.parseDouble(extras.getString("LAT_RETURNED"));
                    photoLng = Double.parseDouble(extras.getString("LNG_RETURNED"));

                    String fileName = null;
                    String filePath = null;
                    if (catchSightImageBitmap != null) {
                        // The file name is the date taken in milliseconds followed by the display
                        // name. For example, 1000 and "a.jpg" give "1000a.jpg" in the CatchSight
                        // directory.
                        filePath = saveImage(catchSightImageBitmap, getCatchSightImageFile(Long.toString(datePhotoTakenMilliSeconds) + photoDisplayName));
                        if (filePath.isEmpty()) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.get_image_failed),
                                    Snackbar.LENGTH_LONG).show();
                            break;
                        }
                        fileName = new File(filePath).getName();
                        // Map-chosen coordinates are stored with elevation 0 and the photo's own
                        // date taken, not the time of logging.
                        saveCatchSight2DB(targetItemObject, fileName, photoLat, photoLng, 0, getDateTimeStringFromMilliSeconds(datePhotoTakenMilliSeconds));
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.catch_sight_saved),
                                Snackbar.LENGTH_LONG).show();
                        try {
                            // setCaughtSight catches its own exceptions, so this SQLException
                            // catch is never the path that handles a failure.
                            setCaughtSight(targetItemObject, 1);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // The refresh runs 500 ms later on the main looper, after the insert and
                        // flag update above have returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fillData();
                            }
                        }, 500);
                    }
                    break;
                }

                case PHOTO_REQUEST:
                    if (data != null) {
                        try {
                            // The camera's small preview bitmap from the "data" extra. A missing
                            // extra causes an exception, which the catch below reports as a failed
                            // image.
                            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

                            // The file name is the time of the log in milliseconds plus ".jpg",
                            // so a later camera log for the same item writes a file of its own and
                            // each database row keeps its own image.
                            String imageName = System.currentTimeMillis() + ".jpg";
                            if (saveImage(thumbnail, getCatchSightImageFile(imageName)).isEmpty()) {
                                throw new IOException(imageName);
                            }
                            // Uses the coordinates and altitude fetched just before the camera
                            // opened, and the current time as the log date.
                            saveCatchSight2DB(targetItemObject, imageName, photoLat, photoLng, photoEle, getCurrentDateTimeString());
                            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.catch_sight_saved),
                                    Snackbar.LENGTH_LONG).show();
                            try {
                                setCaughtSight(targetItemObject, 1);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fillData();
                                }
                            }, 500);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.get_image_failed),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }

                    break;

                case PICK_IMAGE_LOG_CATCH_SIGHT:
                    if (data != null) {
                        Uri contentURI = data.getData();
                        try {
                            // Decodes the full picked image. A decode failure that throws
                            // IOException is reported by the catch below.
                            catchSightImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), contentURI);
                            if (catchSightImageBitmap != null) {
                                // Sets photoDisplayName, photoLat, photoLng and
                                // datePhotoTakenMilliSeconds from the MediaStore row and, on
                                // Android Q and later, from EXIF.
                                getImageDataFromURI(getActivity(), contentURI);
                                // Exactly 0 for both coordinates counts as no location, so a photo
                                // taken at 0,0 also goes to the map path.
                                if (photoLat == 0 && photoLng == 0) {
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                    builder.setMessage(getString(R.string.photo_no_location))
                                            .setCancelable(true)
                                            .setPositiveButton(getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Opens the map. Its result returns as
                                                            // LOCATION_REQUEST, which saves
                                                            // catchSightImageBitmap with the chosen coordinates.
                                                            requestPhotoLocation();
                                                        }
                                                    })

                                            .setNegativeButton(getString(R.string.cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                    androidx.appcompat.app.AlertDialog alert = builder.create();
                                    alert.show();
                                    // The message shows both in the dialog and in a Snackbar.
                                    // Cancelling the dialog stores nothing.
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.photo_no_location),
                                            Snackbar.LENGTH_LONG).show();
                                } else {
                                    String fileName = null;
                                    String filePath = null;
                                    filePath = saveImage(catchSightImageBitmap, getCatchSightImageFile(Long.toString(datePhotoTakenMilliSeconds) + photoDisplayName));
                                    if (filePath.isEmpty()) {
                                        throw new IOException(photoDisplayName);
                                    }
                                    fileName = new File(filePath).getName();
                                    saveCatchSight2DB(targetItemObject, fileName, photoLat, photoLng, 0, getDateTimeStringFromMilliSeconds(datePhotoTakenMilliSeconds));
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.catch_sight_saved),
                                            Snackbar.LENGTH_LONG).show();
                                    try {
                                        setCaughtSight(targetItemObject, 1);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            fillData();
                                        }
                                    }, 500);
                                }
                            } else {
                                Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.get_image_failed),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.get_image_failed),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.get_image_failed),
                                Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case PICK_IMAGE:
                    if (data != null) {
                        final Uri contentURI = data.getData();
                        // 1024000 bytes is the limit. A 1,500,000-byte image asks whether to
                        // downsize it, and an 800,000-byte image is stored as its original bytes.
                        // A size of 0, meaning unreadable, also counts as under the limit.
                        if (imageFileSize(contentURI) > 1024000L) {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(R.drawable.ic_warning_red_24dp)
                                    .setTitle(getActivity().getString(R.string.image_file_size_limit))
                                    .setMessage(getActivity().getString(R.string.downsize_image))
                                    .setPositiveButton(getActivity().getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        InputStream in = getActivity().getContentResolver().openInputStream(contentURI);
                                                        Bitmap bitmap = getBitmapFromUri(contentURI);
                                                        in.close();
                                                        // Scales with bounds 768 by 1024, and
                                                        // UtilityClass.getImageBytes then encodes the scaled
                                                        // bitmap for the images table.
                                                        Bitmap scaledBitmap = ImageActivity.scaleBitmapAndKeepAspectRatio(bitmap, 768, 1024);
                                                        byte[] imageByte = UtilityClass.getImageBytes(scaledBitmap);
                                                        saveCoverPhoto(activeItemObject.getRowId(), imageByte);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fillData();
                                                        }
                                                    }, 1000);
                                                }
                                            })
                                    .setNegativeButton(getActivity().getString(R.string.cancel), null)
                                    .show();
                        } else {
                            try {
                                InputStream in = getActivity().getContentResolver().openInputStream(contentURI);
                                // Under the limit, the original file bytes are stored without
                                // decoding or re-encoding.
                                byte[] imageByte = UtilityClass.getBytes(in);
                                in.close();
                                saveCoverPhoto(activeItemObject.getRowId(), imageByte);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs for every successful PICK_IMAGE result, including when data is null.
                    // The downsize path posts a second refresh of its own.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fillData();
                        }
                    }, 1000);
                    break;

                // The picked image is re-encoded (scaled to fit 768×768, JPEG) into the app photo
                // directory under the time of the pick in milliseconds followed by its display name,
                // so two picks with the same display name write files of their own. The pictures
                // row is inserted one second later, from imageFile as it stands at that moment,
                // unless the copy failed.
                case ADD_PHOTO:
                    if (data != null) {
                        final Uri photoURI = data.getData();
                        getImageDataFromURI(getActivity(), photoURI);
                        // The current time in milliseconds prefixes the display name.
                        // getImageDataFromURI must run first to set photoDisplayName.
                        imageFile = new File(getThisAppPhotoDir(), System.currentTimeMillis() + photoDisplayName);

                        try {
                            if (imageFile.createNewFile() == false) {
                                imageFile.createNewFile();
                            }
                            // Decodes the full image, which saveImage then scales and writes as
                            // JPEG into imageFile.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoURI);
                            if (saveImage(bitmap, imageFile).isEmpty()) {
                                throw new IOException(photoDisplayName);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.pick_image_failed),
                                    Snackbar.LENGTH_LONG).show();
                            // No pictures row for a photo that was not copied.
                            break;
                        }
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads imageFile when the Runnable runs, one second later, so a newer
                            // ADD_PHOTO result arriving within that second would change which file
                            // is recorded.
                            savePicture2DB(activeItemObject, imageFile.getName());
                            fillData();
                        }
                    }, 1000);
                    break;
            }
        }
    }

    /**
     * delete item
     */
    private void deleteItem(long rowId) {
        // Any exception from the delete is only printed. The caller refreshes the list regardless
        // and shows whatever rows remain.
        try {
            itemsDBHelper.deleteItem(rowId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setRecyclerViewLayoutManager by Orientation
     */
    private void setRecyclerViewLayoutManager() {
        // Keeps the first fully visible position across the rebuild. The cast holds because this
        // method is the only place shown that sets the layout manager, and it always sets a
        // GridLayoutManager.
        int scrollPosition = 0;
        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        Configuration mConfiguration = this.getResources().getConfiguration(); //Get configuration object
        int ori = mConfiguration.orientation; //Get orientation value
        // Landscape gives two columns, and portrait or an undefined orientation gives one.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            mLayoutManager = new GridLayoutManager(getActivity(), 1);
        }

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Returns one of the Configuration.ORIENTATION_* constants for the current resources.
     */
    private int getOrientation() {
        // Determine screen orientation
        return getResources().getConfiguration().orientation;
    }


    /**
     * Method for GestureDetectorCompat
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        // Every event reaches the gesture detector. Returning false never claims the stream, so
        // the cards and their icons still receive their own touches.
        this.gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * RecyclerView calls this only for a listener that intercepted, and onInterceptTouchEvent
     * always returns false.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
    }

    /**
     * Use ContextualActionBar
     */
    private void myToggleSelection(int idx) {
        // Toggles the position in the adapter, then sets the title to the selected count followed
        // by the "selected" string, for example "2 " plus that string.
        itemsRecyclerViewAdapter.toggleSelection(idx);
        String title =
                String.valueOf(itemsRecyclerViewAdapter.getSelectedItemCount()) + " " + getActivity().getResources().getString(R.string.selected);
        mActionMode.setTitle(title);
    }

    /**
     * Callbacks for the contextual action bar started by a long press. They edit or delete the
     * selected rows and restore the normal action bar when the mode ends.
     */
    private ActionMode.Callback mCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long press start a new mode, since onLongPress
            // returns early while one exists.
            mActionMode = null;
            itemsRecyclerViewAdapter.clearSelections();
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actions_menu, menu);
            // The delete-cover-photo action is hidden, so its branch in onActionItemClicked runs
            // only if the menu item is made visible.
            menu.findItem(R.id.action_delete_cover_photo).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_edit: {
                    List<Integer> selectedItemPositions =
                            itemsRecyclerViewAdapter.getSelectedItems();
                    Intent intent = new Intent(getContext(), ItemEditorActivity.class);
                    // Edits only the first entry of getSelectedItems, even when several cards are
                    // selected.
                    final long rowId = itemsRecyclerViewAdapter.getItem(selectedItemPositions.get(0)).getRowId();
                    intent.putExtra("_id", rowId);
                    getActivity().startActivity(intent);
                    mActionMode.finish();
                    return true;
                }
                case R.id.action_delete: {
                    //Ask confirmation before proceeding the operation
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.ic_warning_red_24dp)
                            .setTitle(getActivity().getString(R.string.deleteConfirmation))
                            .setMessage(getActivity().getString(R.string.delete_selected_items))
                            .setPositiveButton(getActivity().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Positions index the adapter's current list. All
                                            // deletions finish before fillData below rebuilds the
                                            // list and adapter.
                                            List<Integer> selectedItems = itemsRecyclerViewAdapter.getSelectedItems();
                                            for (int i = 0; i < selectedItems.size(); i++) {
                                                long rowId = itemsRecyclerViewAdapter.getItem(selectedItems.get(i)).getRowId();
                                                // The item's image file is removed from the photo
                                                // directory before its database row.
                                                deleteItemPhoto(itemsRecyclerViewAdapter.getItem(selectedItems.get(i)));
                                                deleteItem(rowId);
                                            }
                                            // fillData installs a new adapter, so the
                                            // clearSelections in onDestroyActionMode, triggered by
                                            // finish, acts on that new adapter.
                                            fillData();
                                            mActionMode.finish();
                                            itemsRecyclerViewAdapter.notifyDataSetChanged();
                                            fabFavorite.show();
                                            fabPager.show();
                                            ((MainActivity) getActivity()).getSupportActionBar().show();
                                        }
                                    })
                            .setNegativeButton(getActivity().getString(R.string.cancel), null)
                            .show();
                    return true;
                }
                case R.id.action_delete_cover_photo: {
                    //Ask confirmation before proceeding the operation

                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.ic_warning_red_24dp)
                            .setTitle(getActivity().getString(R.string.deleteConfirmation))
                            .setMessage(getActivity().getString(R.string.delete_cover_photo))
                            .setPositiveButton(getActivity().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            List<Integer> selectedItems = itemsRecyclerViewAdapter.getSelectedItems();
                                            for (int i = 0; i < selectedItems.size(); i++) {
                                                long rowId = itemsRecyclerViewAdapter.getItem(selectedItems.get(i)).getRowId();
                                                deleteCoverPhoto(rowId);
                                                updateHasCoverPhoto(rowId, 0);
                                            }
                                            fillData();
                                            mActionMode.finish();
                                            itemsRecyclerViewAdapter.notifyDataSetChanged();
                                            fabFavorite.show();
                                            fabPager.show();
                                            ((MainActivity) getActivity()).getSupportActionBar().show();
                                        }

                                    })
                            .setNegativeButton(getActivity().getString(R.string.cancel), null)
                            .show();

                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Inner Class for gesture.
     */
    private class ItemsRecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed only after the double-tap timeout, so a quick second tap is not delivered
            // as two single taps. A tap between cards finds no view and is ignored.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                onClick(view);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // Contextual selection is offered only for SelectionId 0; long presses in other views
            // do nothing.
            if (mPrefs.getInt("SelectionId", 1) == 0) {
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (mActionMode != null) {
                    return;
                }

                // Start the CAB using the ActionMode.Callback defined above
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mCallback);
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // Position of the pressed card, which becomes the first selected item.
                int idx = recyclerView.getChildLayoutPosition(view);
                myToggleSelection(idx);
                super.onLongPress(e);
            }
        }
    }

    @Override
    public void onDateTimePicked(String date, String time) {
        // Joined with one space. The stored text follows whatever formats the picker delivers.
        String dateTime = date + " " + time;

        try {
            // A date-only log has coordinates and elevation of 0 and null for the last two fields,
            // so no image file is tied to it.
            catchSightDBHelper.insertCatchSight(targetItemObject.getRowId(), dateTime, 0.0, 0.0, 0.0, null, null);
            setCaughtSight(targetItemObject, 1);
            fillData();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //****** Delete photo *************************************************************************//
    private void deleteItemPhoto(ItemObject item) {
        try {
            // A null image name makes the File constructor throw NullPointerException, which the
            // catch absorbs. The boolean from delete is ignored, so a missing file passes
            // silently.
            File file = new File(getThisAppPhotoDir(), item.getImage());
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every column of the item's row from the in-memory object, with photoFileName as the
     * image column.
     */
    private void setPhoto(ItemObject item, String photoFileName) {
        try {
            itemsDBHelper.updateItem(item.getRowId(), item.getName(), item.getAlias(), (item.isCaughtSight() ? 1 : 0),
                    (item.isWaterBirds() ? 1 : 0), (item.isLandBirds() ? 1 : 0), (item.isEndemicSubspecies() ? 1 : 0),
                    (item.isCommon() ? 1 : 0), (item.isShrub() ? 1 : 0), (item.isVine() ? 1 : 0),
                    (item.isHerb() ? 1 : 0), (item.isEndemicSpecies() ? 1 : 0), (item.isEdible() ? 1 : 0),
                    (item.isFavorite() ? 1 : 0), (item.isRecognizable() ? 1 : 0), (item.isHasCoverPhoto() ? 1 : 0),
                    item.getDescription(), photoFileName);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * On Android Q and later the directory is under the app's external files directory. Earlier
     * versions use shared external storage and return null when it is not mounted. The result of
     * mkdirs is not checked.
     */
    private File getThisAppPhotoDir() {
        File dir = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            dir = new File(getActivity().
                    getExternalFilesDir(null) + "/com.minotor.birdsillustration/photo");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = new File(Environment.getExternalStorageDirectory() +
                        "/com.minotor.birdsillustration/photo");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
        return dir;
    }

    /**
     * Update Items table caughtSight field (0/1)
     */
    private void setCaughtSight(ItemObject item, Integer caughtSight) {
        // Writes 0 or 1 for the row; callers pass 1 when a log is saved and flip the value on icon
        // taps.
        try {
            itemsDBHelper.updateCaughtSight(item.getRowId(), caughtSight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update Items table favorite field (0/1)
     */
    private void setFavorite(ItemObject item, Integer isFavorite) {
        // The whole row is rewritten from the item's in-memory fields with only the favorite value
        // replaced. Changes stored since the item was read are overwritten by the values it holds.
        try {
            itemsDBHelper.updateItem(item.getRowId(), item.getName(), item.getAlias(), (item.isCaughtSight() ? 1 : 0),
                    (item.isWaterBirds() ? 1 : 0), (item.isLandBirds() ? 1 : 0), (item.isEndemicSubspecies() ? 1 : 0),
                    (item.isCommon() ? 1 : 0), (item.isShrub() ? 1 : 0), (item.isVine() ? 1 : 0),
                    (item.isHerb() ? 1 : 0), (item.isEndemicSpecies() ? 1 : 0), (item.isEdible() ? 1 : 0),
                    (isFavorite), (item.isRecognizable() ? 1 : 0), (item.isHasCoverPhoto() ? 1 : 0), item.getDescription(), item.getImage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales with bounds 768 by 768, writes JPEG at quality 90 and asks the media scanner to index
     * the file. Returns the absolute path, or an empty string after an IOException; every caller
     * shown tests isEmpty.
     */
    private String saveImage(Bitmap myBitmap, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            Bitmap scaledBmp = ImageActivity.scaleBitmapAndKeepAspectRatio(myBitmap, 768, 768);
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            String[] FILES_TO_SCAN = {file.getPath()};
            String[] MIME_TYPES = {"image/jpeg"};

            // The null callback means the scan runs without notifying this fragment when it
            // finishes.
            MediaScannerConnection.scanFile(getActivity(), FILES_TO_SCAN, MIME_TYPES, null);
            Log.d(TAG, "File Saved::--->" + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * Fills the photo fields from the image's MediaStore row. On failure, fields set before the
     * exception keep their new values and the rest keep earlier ones.
     */
    private void getImageDataFromURI(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE,
                    MediaStore.Images.ImageColumns.DATE_TAKEN};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            double[] latLong;

            if ((cursor != null) && (cursor.moveToFirst())) {
                int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                photoDisplayName = cursor.getString(displayNameIndex);
                int latIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE);
                cursor.moveToFirst();
                int lngIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE);
                cursor.moveToFirst();
                int dateTakenIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
                cursor.moveToFirst();
                datePhotoTakenMilliSeconds = cursor.getLong(dateTakenIndex);

                // From Android Q the location is read from the image's EXIF data instead of the
                // cursor columns. No EXIF location gives {0, 0}.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                    if (inputStream == null) {
                        Log.w(TAG, "Got a null input stream for " + uri);
                    }
                    try {
                        ExifInterface imageExifInterface = new ExifInterface(inputStream);
                        latLong = imageExifInterface.getLatLong();
                        // Two zeros, which the gallery log path treats as no location and answers
                        // by offering the map.
                        if (latLong == null) {latLong = new double[2];}
                    } finally {
                        inputStream.close();
                    }
                } else {
                    // Before Android Q the coordinates come from the MediaStore LATITUDE and
                    // LONGITUDE columns as floats.
                    float lat = cursor.getFloat(latIndex);
                    float lng = cursor.getFloat(lngIndex);
                    latLong = new double[]{lat, lng};
                }

                photoLat = latLong[0];
                photoLng = latLong[1];
                Log.i(TAG, photoDisplayName + " | lat: " + latLong[0] + " | lng: " + latLong[1]);
            }

        } catch (NullPointerException|IOException ex) {
            Log.e(TAG, "Caught exception", ex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns a file in the CatchSight directory, or null when that directory is unavailable or
     * could not be created. The directory lookup runs up to three times per call.
     */
    private File getCatchSightImageFile(String fileName) {
        File f = getCatchSightPhotoDir();
        if (getCatchSightPhotoDir() != null) {
            if (f.exists()) {
                return new File(getCatchSightPhotoDir(), fileName);
            }
        }
        return null;
    }

    /**
     * Same storage rules as getThisAppPhotoDir but with a CatchSight subdirectory, which also
     * receives the media scanner indexing done by saveImage.
     */
    private File getCatchSightPhotoDir() {
        File dir = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            dir = new File(getActivity().
                    getExternalFilesDir(null) + "/com.minotor.birdsillustration/CatchSight");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = new File(Environment.getExternalStorageDirectory() +
                        "/com.minotor.birdsillustration/CatchSight");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
        return dir;
    }

    /**
     * Pattern yyyy-MM-dd HH:mm:ss in the device time zone, with the locale taken from the
     * resources configuration. getCurrentDateTimeString uses the same pattern with
     * Locale.getDefault.
     */
    private String getDateTimeStringFromMilliSeconds(long millisecond) {
        /*
         * Format the given milliseconds as date-time
         */
        Locale defaultLocale = getResources().getConfiguration().locale;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", defaultLocale);
        return formatter.format(new Date(millisecond));
    }

    /**
     * The coordinate and elevation parameters shadow the fields of the same names, so this method
     * uses only the passed values.
     */
    private void saveCatchSight2DB(ItemObject item, String fileName, double photoLat, double photoLng,
                                   double photoEle, String dateTime) {
        try {
            catchSightDBHelper.insertCatchSight(item.getRowId(), dateTime, photoLat, photoLng,
                    photoEle, null, fileName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the pictures row with an empty string in the middle field and the bare file name,
     * not the full path.
     */
    private void savePicture2DB(ItemObject item, String fileName) {

        try {
            picturesDBHelper.insertPicture(item.getRowId(), "", fileName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Request location permission
     */
    private void startLocationPermissionRequest() {
        // Asks for fine and coarse location together. The dialog is shown by the system and the
        // result is delivered to the activity.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_CODE_ASK_PERMISSIONS);
    }

    private String getCurrentDateTimeString() {
        /*
         * Get current date-time
         */
        Locale defaultLocale = Locale.getDefault();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", defaultLocale);
        return formatter.format(new Date());
    }

    /**
     * Check image file size. take as not exist if file size less than 1KB
     */
    private boolean isImageExisted(String imageFile) {
        // A file of exactly 1024 bytes counts as missing, and 1025 bytes counts as present.
        File file = new File(getThisAppPhotoDir(), imageFile);
        if (file.exists() && file.length() > 1024) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * saveCoverPhoto to ImagesDBAdapter
     */
    private void saveCoverPhoto(long rowId, byte[] imageByte) {
        // Opens its own ImagesDBAdapter for each call and closes it in finally. hasCoverPhoto is
        // set to 1 only after insertImage returns, so an SQLException leaves the flag as it was.
        ImagesDBAdapter aImagesDBAdapter = new ImagesDBAdapter(getActivity());
        aImagesDBAdapter.open();
        try {
            aImagesDBAdapter.insertImage(rowId, imageByte);
            //*update hasCoverPhoto field in ItemsDB
            updateHasCoverPhoto(rowId, 1);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            aImagesDBAdapter.close();
        }
    }

    /**
     * deleteCoverPhoto from ImagesDBAdapter
     */
    private void deleteCoverPhoto(long rowId) {
        // Opens its own ImagesDBAdapter for each call, separate from the fragment's adapters, and
        // closes it in finally even when deleteItemImage throws.
        ImagesDBAdapter aImagesDBAdapter = new ImagesDBAdapter(getActivity());
        aImagesDBAdapter.open();
        try {
            aImagesDBAdapter.deleteItemImage(rowId);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            aImagesDBAdapter.close();
            updateHasCoverPhoto(rowId, 1);
        }
    }

    /**
     * updateHasCoverPhoto field in ItemsDB
     */
    private void updateHasCoverPhoto(long rowId, Integer isHasCoverPhoto) {
        // Uses a fresh ItemsDBAdapter instead of itemsDBHelper and closes it in finally, so it
        // also works from handlers that run after delays.
        ItemsDBAdapter aItemsDBAdapter = new ItemsDBAdapter(getActivity());
        aItemsDBAdapter.open();
        try {
            aItemsDBAdapter.updateHasCoverPhoto(rowId, isHasCoverPhoto);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            aItemsDBAdapter.close();
        }
    }

    /**
     * Get file size
     */
    private boolean fileSizeBiggerThanOneMegaByte(Uri uri) {
        // Treats the URI path as a file path. File.length returns 0 for a path that does not
        // exist, such as most content URI paths, which then count as not bigger. The limit is
        // strict, so 1024000 bytes returns false.
        File file = new File(uri.getPath());//create path from uri
        long size = file.length();
        int limit = 1024000;
        if (size > limit) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when the size cannot be read or the scheme is neither content nor file, and
     * callers then treat the image as under the limit. For content URIs the value is the number
     * of bytes read from the stream to its end. A null scheme throws NullPointerException at
     * equals.
     */
    private long imageFileSize(Uri uri) {
        long size = 0;
        String scheme = uri.getScheme();
        System.out.println("Scheme type " + scheme);
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            try {
                InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                size = UtilityClass.getBytes(inputStream).length;
                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            String path = uri.getPath();
            try {
                File file = new File(path);
                if (file.exists()) {
                    size = file.length();

                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Convert Uri to Bitmap
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream in = null;
            in = getActivity().getContentResolver().openInputStream(uri);
            // decodeStream returns null when the data cannot be decoded, and that null is what the
            // method returns. An IOException is printed and also yields null.
            bitmap = BitmapFactory.decodeStream(in);
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            System.out.println(e);
        }
        return bitmap;
    }

    /**
     * Request photo location from map activity
     */
    private void requestPhotoLocation() {
        // The map starts at the current photoLat and photoLng, which are 0,0 on the gallery path
        // that calls it. Its result is handled as LOCATION_REQUEST.
        try {
            Intent intent = new Intent(getActivity(), MapOreoActivity.class);
            intent.putExtra("LatitudeValue", photoLat);
            intent.putExtra("LongitudeValue", photoLng);
            startActivityForResult(intent, LOCATION_REQUEST);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scans one file and opens it in a viewer. The constructor connects, the connection callback
     * starts the scan, and the completion callback launches ACTION_VIEW with the scanned URI
     * before disconnecting.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(File f) {
            mFile = f;
            mMs = new MediaScannerConnection(getActivity(), this);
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
            // Runs from the scanner's callback, so the fragment must still be attached when the
            // scan finishes.
            startActivity(intent);
            mMs.disconnect();
        }

    }

    /**
     * Inner class AsyncTask for batch set favorite
     */
    @SuppressLint("StaticFieldLeak")
    private class BatchSetFavoriteAsyncTask extends AsyncTask <Void, Void, Boolean> {

        /**
         * Marks every item of itemObjectList, as it was when the task was made, as favorite off
         * the main thread. isReady lets the loop run at most once per task instance, and an
         * AsyncTask instance can only be executed once anyway.
         */
        boolean isReady = false;

        // The rows shown when the user confirmed, copied on the main thread, since fillData there
        // clears and replaces itemObjectList while the loop runs.
        private final List<ItemObject> items = new ArrayList<>(itemObjectList);

        /**
         * Runs on the main thread before the background work, showing an indeterminate progress
         * bar and the set-as-favorite message.
         */
        @Override
        protected void onPreExecute () {
            // Do something pre execute here
            pb.setVisibility(View.VISIBLE);
            progressBarMsg.setVisibility(View.VISIBLE);
            progressBarMsg.setText(getString(R.string.set_as_favorite));
            pb.setIndeterminate(true);
        }

        @Override
        protected Boolean doInBackground (Void...voids) {
            // Do the work here
            // Check for status
            if(!isReady){
                // Each setFavorite call rewrites the item's whole row through itemsDBHelper from
                // this background thread, using the values the copied ItemObject held when the
                // task was made.
                for(ItemObject item : items){
                    setFavorite(item, 1);
                }
                isReady = true;
            }
            return isReady;
        }

        @Override
        protected void onPostExecute (Boolean success) {
            // The list refresh is posted 100 ms later, while the progress views are hidden and the
            // confirmation is shown right away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fillData();
                }
            }, 100);

            pb.setVisibility(View.GONE);
            progressBarMsg.setVisibility(View.GONE);
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    getString(R.string.favorite_set),
                    Snackbar.LENGTH_LONG).show();
        }
    }

}
