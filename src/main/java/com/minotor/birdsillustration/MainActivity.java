/*
 * Hosts the app's navigation drawer and swaps list fragments into one container, remembering the
 * chosen list under the preference "SelectionId" so the same list comes back on the next launch.
 * Each fragment swap also sets tagString, which refreshCurrentFragment uses to find the visible
 * fragment and rebuild it after data changes. The two database adapters opened in onCreate are
 * shared by the menu actions. Those actions back up and restore the database file, save and load
 * favorite id lists, import and export catch sights as JSON, and download a default database.
 * Restoring the default database runs as a chain: LoadDefaultDBComboAsyncTask snapshots the
 * current catch sights, LoadDefaultDBAsyncTask copies the file over the live database and records
 * DBVERSION, and InsertCatchSight2DBAsyncTask reinserts the snapshot.
 */
package com.minotor.birdsillustration;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.classifier.ImageActivity;
import com.minotor.birdsillustration.cloud.LoginActivity;
import com.minotor.birdsillustration.database.AbstractDbAdapter;
import com.minotor.birdsillustration.database.CatchSightDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;
import com.minotor.birdsillustration.help.HelpsViewPagerFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener interfaces are the callbacks of the four file-picker dialog fragments, which report
 * a chosen file name, and of the two catch-sight list fragments, which ask the activity to rebuild
 * whichever fragment is on screen.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        DBFilesRecyclerViewDialogFragment.DBFileSelectedListener,
        FavoriteFilesRecyclerViewDialogFragment.FavoriteFileSelectedListener,
        PdfFilesRecyclerViewDialogFragment.PdfFileSelectedListener,
        JSonFilesRecyclerViewDialogFragment.JSonFileSelectedListener,
        CatchSightTimingRecyclerViewFragment.RefreshFragmentRequestedListener,
        CatchSightClassificationRecyclerViewFragment.RefreshFragmentRequestedListener {
    /**
     * Bundle key under which search text is handed to the list and pager fragments as an argument.
     */
    private static final String QUERYSTRING = "QueryString";
    private DrawerLayout drawer;
    private SharedPreferences mPrefs;

    /**
     * edtSearch exists only after handleMenuSearch has opened the search bar. fileNameEditText is
     * shared by the save-database, save-favorite and export-JSON dialogs; each dialog reassigns it
     * before showing and reads it again in its OK handler, so only the most recently opened
     * dialog's field is read.
     */
    private EditText edtSearch, fileNameEditText;

    /**
     * These menu items are captured in onPrepareOptionsMenu and stay null until the options menu
     * has been prepared at least once; onOptionsItemSelected and handleMenuSearch rely on them
     * being set by then.
     */
    private MenuItem mSearchAction, lockFavoriteMenuItem, showItemsWithPhotoMenuItem;
    /**
     * newVersionDB is the bundled default_db_version resource and oldVersionDB is the stored
     * DBVERSION; onPrepareOptionsMenu compares them to decide which default-database menu entries
     * to show.
     */
    private int newVersionDB, oldVersionDB;
    private TextView progressBarMsg;

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private final String TAG = "BirdsIllustration";
    /**
     * This single manager is used for every replace, detach and attach transaction on
     * R.id.container in this activity.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Tag of the fragment currently in the container. Every path that replaces the container sets
     * it, because refreshCurrentFragment looks the fragment up by this tag; a stale tag means a
     * refresh finds nothing and does nothing. The default matches selection id 1.
     */
    private String tagString = "WATERBIRDSGRIDVIEW";
    /**
     * Each picker dialog fragment is created once with the activity and shown again with show()
     * whenever its menu entry is confirmed.
     */
    private DBFilesRecyclerViewDialogFragment dbFilesRecyclerViewDialogFragment = new DBFilesRecyclerViewDialogFragment();
    private FavoriteFilesRecyclerViewDialogFragment favoriteFilesRecyclerViewDialogFragment = new FavoriteFilesRecyclerViewDialogFragment();
    private PdfFilesRecyclerViewDialogFragment pdfFilesRecyclerViewDialogFragment = new PdfFilesRecyclerViewDialogFragment();
    private JSonFilesRecyclerViewDialogFragment jSonFilesRecyclerViewDialogFragment = new JSonFilesRecyclerViewDialogFragment();
    /**
     * isSearchOpened is flipped only by handleMenuSearch. isFavoriteLocked is re-read from
     * "FavoriteLockStatus" before each use. doubleBackToExitPressedOnce is cleared by a 2000 ms
     * timer posted in onBackPressed.
     */
    private boolean isSearchOpened = false;
    private boolean isFavoriteLocked = false;
    private boolean doubleBackToExitPressedOnce = false;


    private ProgressBar pb;
    private ItemsDBAdapter itemDBHelper;
    private NavigationView navigationView;
    private CatchSightDBAdapter catchSightDBHelper;
    /**
     * Mirrors the "NewlyInstalled" preference, which defaults to true; it is set to false only
     * after LoadDefaultDBAsyncTask has copied the default database in successfully.
     */
    private boolean isNewlyInstalled = true;
    /**
     * Snapshot of every catch sight, taken by LoadDefaultDBComboAsyncTask before the database file
     * is replaced and reinserted afterwards by InsertCatchSight2DBAsyncTask.
     */
    private List<CatchSightObject> mCatchSightObjectList = new ArrayList<>();
    /**
     * Mirrors the "ShowItemsWithPhotoOnly" preference; onPrepareOptionsMenu reloads it and the
     * showItemsWithPhoto menu action toggles it.
     */
    private boolean showItemsWithPhotoOnly = false;


    public MainActivity() {
    }

    /**
     * Sets up views, preferences and both database adapters before choosing the first fragment,
     * then sets the title and tag to match the stored selection id. Both adapters stay open until
     * onDestroy, except while a database file is being swapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        Toolbar toolbar = findViewById(R.id.toolbar);
        pb = findViewById(R.id.progressBar);
        progressBarMsg = findViewById(R.id.progress_msg);
        // The progress bar and its message start hidden; each AsyncTask shows them in onPreExecute
        // and hides them when it finishes.
        progressBarMsg.setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        // set display home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle(getString(R.string.app_name));

        // Get preferences file
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Both adapters are opened here so the menu actions and helper methods below can query at
        // once; loaddbFromAppDbDir and loadDefaultDatabase close and reopen them around a file
        // copy.
        itemDBHelper = new ItemsDBAdapter(this);
        // OPEN/READ database itemDBHelper
        itemDBHelper.open();

        catchSightDBHelper = new CatchSightDBAdapter(this);
        catchSightDBHelper.open();

        // Get previous state of NewlyInstalled
        isNewlyInstalled = mPrefs.getBoolean("NewlyInstalled", true);

        drawer = findViewById(R.id.drawer_layout);

        // The toggle ties the hamburger icon to the drawer; syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // These three drawer entries are hidden from the start. The all-items list is then
        // reachable only through the header icon, once that icon has been enabled.
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.cloudCaughtSight).setVisible(false);
        menu.findItem(R.id.allitems).setVisible(false);
        menu.findItem(R.id.birdsRecognizable).setVisible(false);

        String appName = getString(R.string.app_name);
        String appVersion = "1.2.4";
        // The header line is built from the app name and the version string through the
        // two_string1 format resource.
        final TextView appNameView = navigationView.getHeaderView(0).findViewById(R.id.nav_header_appname);
        appNameView.setText(getString(R.string.two_string1, appName, appVersion));
        final ImageView navHeaderIcon = navigationView.getHeaderView(0).findViewById(R.id.nav_header_icon);

        /*
        * Header Click ==================================================================
         */

        navHeaderIcon.setOnClickListener(new View.OnClickListener() {
            // Shows the all-items list (mode 0) and stores selection id 0, which is the same
            // result as the allitems drawer entry.
            @Override
            public void onClick(View v) {
                ItemsRecyclerViewFragment rvf = ItemsRecyclerViewFragment.newInstance(0);
                fragmentManager.beginTransaction().replace(R.id.container, rvf, "ITEMSGRIDVIEW").commit();
                tagString = "ITEMSGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.all_item));
                drawer.closeDrawer(GravityCompat.START, false);
                //store navigation menu id to preferences
                mPrefs.edit().putInt("SelectionId", 0).apply();
            }
        });
        // The header icon starts disabled. Each tap on the app name flips its enabled state, so
        // one tap on the name makes the icon respond and a second tap turns it off again.
        navHeaderIcon.setEnabled(false);
        appNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navHeaderIcon.isEnabled()) {
                    navHeaderIcon.setEnabled(false);
                } else {
                    navHeaderIcon.setEnabled(true);
                }
            }
        });


        // Get previous state of NavViewSelectionId
        int mNavViewSelectionId = mPrefs.getInt("SelectionId", 1);
        // On a first install the splash fragment is shown instead of a list, and the selection is
        // preset to 1 so the waterbirds list appears on a later launch.
        if (isNewlyInstalled) {
            // Insert SplashFragment
            SplashFragment spf = new SplashFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, spf, "APP")
                    .commit();
            // Preset NavViewSelectionId as 1
            mPrefs.edit().putInt("SelectionId", 1).apply();
        } else if (mNavViewSelectionId == 7) {
            CatchSightTimingRecyclerViewPagerFragment catchByTime = new CatchSightTimingRecyclerViewPagerFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, catchByTime, "CATCHSIGHTPAGERTIME")
                    .commit();
            tagString = "CATCHSIGHTPAGERTIME";
        } else if (mNavViewSelectionId == 8) {
            CatchSightClassificationRecyclerViewPagerFragment catchByClassification = new CatchSightClassificationRecyclerViewPagerFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, catchByClassification, "CATCHSIGHTPAGERCLASS")
                    .commit();
            tagString = "CATCHSIGHTPAGERCLASS";
        } else {
            // Insert ItemsRecyclerViewFragment
            loadItemsRecyclerViewFragment(null, mNavViewSelectionId);
        }

        // Also sets tagString for the restored id. An id with no case, such as one never written
        // by this code, leaves both the title and the tag unchanged.
        setActionbarTitle(mNavViewSelectionId);

        // Set DBVERSION to 0 so that when reinstalled it will ready for download default database
        if (isNewlyInstalled) {
            // With DBVERSION at 0, any positive bundled version compares as newer in
            // onPrepareOptionsMenu, so the download and restore entries are offered. The title is
            // then replaced with the app name while the splash is shown.
            mPrefs.edit().putInt("DBVERSION", 0).apply();
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }

    }

    /**
     * Maps a selection id to an action bar title and to the fragment tag used for that id when the
     * container is replaced. Ids 0 to 9 are covered; 7 and 8 share one title but keep separate
     * tags because they are different pagers.
     */
    private void setActionbarTitle(int mNavViewSelectionId) {
        switch (mNavViewSelectionId) {
            case 0:
                getSupportActionBar().setTitle(getString(R.string.all_item));
                tagString = "ITEMSGRIDVIEW";
                break;
            case 1:
                getSupportActionBar().setTitle(getString(R.string.waterbirds));
                tagString = "WATERBIRDSGRIDVIEW";
                break;
            case 2:
                getSupportActionBar().setTitle(getString(R.string.landbirds));
                tagString = "LANDBIRDSGRIDVIEW";
                break;
            case 3:
                getSupportActionBar().setTitle(getString(R.string.common));
                tagString = "COMMONGRIDVIEW";
                break;
            case 4:
                getSupportActionBar().setTitle(getString(R.string.endemicspecies));
                tagString = "ENDEMICGRIDVIEW";
                break;
            case 5:
                getSupportActionBar().setTitle(getString(R.string.endemicsubspecies));
                tagString = "ENDEMICSUBGRIDVIEW";
                break;
            case 6:
                getSupportActionBar().setTitle(getString(R.string.favorite));
                tagString = "FAVORITEGRIDVIEW";
                break;
            case 7:
                getSupportActionBar().setTitle(getString(R.string.catch_sight));
                tagString = "CATCHSIGHTPAGERTIME";
                break;
            case 8:
                getSupportActionBar().setTitle(getString(R.string.catch_sight));
                tagString = "CATCHSIGHTPAGERCLASS";
                break;
            case 9:
                getSupportActionBar().setTitle(getString(R.string.birds_recognizable));
                tagString = "RECOGNIZABLEGRIDVIEW";
                break;
        }
    }


    /**
     * Asks for confirmation before overwriting the live database with defaultDB.db; only OK starts
     * the three-task restore chain.
     */
    private void loadDefaultDBDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_update_black_24dp)
                .setTitle(getString(R.string.load_default_db))
                .setMessage(getString(R.string.reset_db_alert))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // LoadDefaultDBAsyncTask stores DBVERSION once the load has succeeded.
                        new LoadDefaultDBComboAsyncTask().execute();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.show();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Closes both adapters when the activity is destroyed; the null checks cover a destroy that
     * happens before onCreate has assigned them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (itemDBHelper != null) {
            itemDBHelper.close();
        }
        if (catchSightDBHelper != null) {
            catchSightDBHelper.close();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A request is made only when both permissions are missing. For example, if READ is
        // granted but WRITE is not, the condition is false and nothing is asked.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {

            startRWStoragePermissionRequest();
        }

    }

    private void startRWStoragePermissionRequest() {
        // Both permissions are asked for in one system dialog; the answer comes back to
        // onRequestPermissionsResult under REQUEST_CODE_ASK_PERMISSIONS.
        ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_CODE_ASK_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Results are read only when at least two entries came back; a shorter array, such
                // as the empty one an interrupted request returns, matches nothing here.
                if (grantResults.length >= 2
                        &&
                        ((grantResults[0] != PackageManager.PERMISSION_GRANTED)
                                ||
                                (grantResults[1] != PackageManager.PERMISSION_GRANTED)
                        )
                        ) {
                    // Permission Denied: not asked again here, since a denial that comes back at once (as on
                    // newer systems) would ask again without end; onStart asks on the next start.
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in a fixed order: close the drawer, then close the search bar, then pop
        // the fragment back stack, and only then apply the double-press rule for leaving the
        // activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Close the search bar first if it is open
            if (isSearchOpened) {
                // Closing the search bar consumes this press, so leaving takes further presses.
                handleMenuSearch();
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Exit only when back is pressed twice within 2 seconds
                if (doubleBackToExitPressedOnce) {
                    // On the first press the flag is false, so only the snackbar shows and the
                    // flag is set. A second press within 2000 ms finds the flag true and reaches
                    // super.onBackPressed, which leaves the activity. After 2000 ms the posted
                    // runnable clears the flag and the count starts again.
                    super.onBackPressed();
                }
                doubleBackToExitPressedOnce = true;
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.confirm_exit), Snackbar.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Each handled entry returns true, so the event is consumed; an id with no case falls through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch (item.getItemId()) {

            case R.id.action_search:
                handleMenuSearch();
                return true;
            // The saveDB and loadDB entries are hidden in onPrepareOptionsMenu but are still
            // handled here if they are ever shown.
            case R.id.saveDB:
                savedb2SDDialog();
                return true;
            case R.id.loadDB:
                // Loading a database replaces all current data, so a confirmation comes first. The
                // picker then reports the chosen file to onDBFileSelected.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_file_download_black_24dp)
                        .setTitle(getString(R.string.load_db))
                        .setMessage(getString(R.string.reset_db_alert))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dbFilesRecyclerViewDialogFragment.show(getSupportFragmentManager(), "DBFILEPICKER");
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.show();
                return true;
            case R.id.downloadDefaultDB:
                // Uses the same both-missing permission test as onStart. The download runs only
                // when a network is active or connecting, and its result is written to
                // defaultDB.db in the app's db folder.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        ) {

                    startRWStoragePermissionRequest();
                } else {
                    // Check for internet connection
                    if (this.isOnline()) {
                        new DownloadDefaultDBFromURL().execute(getString(R.string.default_db_link));

                    } else {
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.no_internet_connection), Snackbar.LENGTH_SHORT).show();
                    }

                }
                return true;
            case R.id.restoreDefaultDB:
                // Restoring needs an earlier download; with no defaultDB.db present the user only
                // gets a snackbar.
                if ((new File(getThisAppDbDir(), "defaultDB.db")).exists()) {
                    loadDefaultDBDialog();
                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.no_default_db), Snackbar.LENGTH_SHORT).show();
                }
                return true;
            case R.id.saveFavorite:
                SaveFavorite2SDDialog();
                return true;
            case R.id.loadFavorite:
                AlertDialog.Builder loadFavoriteDialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_file_download_black_24dp)
                        .setTitle(getString(R.string.load_favorite))
                        .setMessage(getString(R.string.load_favorite_msg))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                favoriteFilesRecyclerViewDialogFragment.show(getSupportFragmentManager(),
                                        "FAVORITEFILEPICKER");
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                loadFavoriteDialog.show();
                return true;

            case R.id.lockFavorite:
                // The preference is re-read before being flipped, so the toggle starts from the
                // stored state rather than from the field. The menu title then names the opposite
                // action: a locked state shows unlock_favorite.
                isFavoriteLocked = mPrefs.getBoolean("FavoriteLockStatus", false);
                if (isFavoriteLocked) {
                    isFavoriteLocked = false;
                    mPrefs.edit().putBoolean("FavoriteLockStatus", isFavoriteLocked).apply();
                    lockFavoriteMenuItem.setTitle(getString(R.string.lock_favorite));
                    lockFavoriteMenuItem.setIcon(this.getDrawable(R.drawable.ic_lock_open_black_24dp));
                } else {
                    isFavoriteLocked = true;
                    mPrefs.edit().putBoolean("FavoriteLockStatus", isFavoriteLocked).apply();
                    lockFavoriteMenuItem.setTitle(getString(R.string.unlock_favorite));
                    lockFavoriteMenuItem.setIcon(this.getDrawable(R.drawable.ic_lock_outline_black_24dp));
                }
                return true;

            case R.id.resetFavorite:
                // After confirmation, RefreshFavoriteAsyncTask clears the favorite flag on every
                // item, then the favorite list is shown.
                AlertDialog.Builder alertDialogResetFavorite = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_autorenew_black_24dp)
                        .setTitle(getString(R.string.reset_favorite))
                        .setMessage(getString(R.string.reset_favorite_msg))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new RefreshFavoriteAsyncTask().execute();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialogResetFavorite.show();
                return true;
            case R.id.resetCatchSight:
                AlertDialog.Builder alertDialogResetCatchSight = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_autorenew_black_24dp)
                        .setTitle(getString(R.string.reset_catch_sight))
                        .setMessage(getString(R.string.reset_catch_sight_alert))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Deletes every catch-sight row. A SQLException is only
                                    // printed, and the visible fragment is refreshed either way.
                                    catchSightDBHelper.deleteAllCatchSight();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                refreshCurrentFragment();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialogResetCatchSight.show();
                return true;
            case R.id.resetCatchSightStatus:
                // Sets the caught flag back to 0 on every item in the background, without a
                // confirmation dialog.
                new ResetCatchSightStatusAsyncTask().execute();

                return true;
            case R.id.loadCatchSightsJson:
                // The chosen JSON file arrives in onJSonFileSelected. Cancel has an empty handler
                // because an AlertDialog button closes the dialog on its own.
                AlertDialog.Builder alertDialogLoadCatchSightsJson = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_save_black_24dp)
                        .setTitle(getString(R.string.load_json))
                        .setMessage(getString(R.string.load_json_msg))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                jSonFilesRecyclerViewDialogFragment.show(getSupportFragmentManager(), "JSONFILEPICKER");
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialogLoadCatchSightsJson.show();

                return true;
            case R.id.exportCatchSightsJson:
                // The catch sights are read once to decide whether to offer the dialog at all.
                // They are read again in the OK handler, so the exported file holds the rows
                // present at that moment.
                if (getCatchSightObjectList().size() > 0) {
                    View exportJsonDialogView = View.inflate(this, R.layout.input_text_dialog, null);
                    fileNameEditText = exportJsonDialogView.findViewById(R.id.file_name);
                    AlertDialog.Builder alertDialogExportJson = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_save_black_24dp)
                            .setView(exportJsonDialogView)
                            .setTitle(getString(R.string.export_json))
                            .setMessage(getString(R.string.input_file_name))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Any non-empty name is accepted here; ".json" is appended, so
                                    // typing "trip" writes trip.json in the json folder, replacing
                                    // a file of the same name.
                                    if (fileNameEditText.getText().length() >= 1) {
                                        if (getCatchSightObjectList().size() > 0) {
                                            JsonUtil jsonUtil = new JsonUtil(MainActivity.this);
                                            jsonUtil.toFile(JsonUtil.toJSon(getCatchSightObjectList()),
                                                    new File(getThisAppJSonDir(),
                                                            fileNameEditText.getText().toString() + ".json"));
                                        }
                                        showDelayedMessage(getString(R.string.json_file_created));
                                    }

                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialogExportJson.show();
                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.no_catch_sight), Snackbar.LENGTH_SHORT).show();
                }

                return true;


            case R.id.openPdf:
                AlertDialog.Builder alertDialogOpenPdf = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_picture_as_pdf_black_24dp)
                        .setTitle(getString(R.string.open_pdf))
                        .setMessage(getString(R.string.open_pdf_msg))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pdfFilesRecyclerViewDialogFragment.show(getSupportFragmentManager(), "PDFFILEPICKER");
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialogOpenPdf.show();


                return true;
            case R.id.showItemsWithPhoto:
                // Flips the preference and the menu entry, then refreshes the visible fragment so
                // its view is rebuilt while the new value is stored.
                if (showItemsWithPhotoOnly) {
                    showItemsWithPhotoOnly = false;
                    mPrefs.edit().putBoolean("ShowItemsWithPhotoOnly", showItemsWithPhotoOnly).apply();
                    showItemsWithPhotoMenuItem.setTitle(getString(R.string.showItemsWithPhotoOnly));
                    showItemsWithPhotoMenuItem.setIcon(getDrawable(R.drawable.ic_image_gray_24dp));
                    refreshCurrentFragment();
                } else {
                    showItemsWithPhotoOnly = true;
                    mPrefs.edit().putBoolean("ShowItemsWithPhotoOnly", showItemsWithPhotoOnly).apply();
                    showItemsWithPhotoMenuItem.setTitle(getString(R.string.showAllItems));
                    showItemsWithPhotoMenuItem.setIcon(getDrawable(R.drawable.ic_image_black_24dp));
                    refreshCurrentFragment();
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Runs each time the menu is about to show. It captures the items that other handlers change,
     * hides three entries, and syncs the lock and photo entries with their preferences. It also
     * picks which default-database entries to show from the stored and bundled versions.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        mSearchAction = menu.findItem(R.id.action_search);
        MenuItem saveDB = menu.findItem(R.id.saveDB);
        MenuItem loadDB = menu.findItem(R.id.loadDB);
        MenuItem saveFavorite = menu.findItem(R.id.saveFavorite);
        MenuItem loadFavorite = menu.findItem(R.id.loadFavorite);
        MenuItem downloadDefaultDB = menu.findItem(R.id.downloadDefaultDB);
        MenuItem restoreDefaultDB = menu.findItem(R.id.restoreDefaultDB);
        showItemsWithPhotoMenuItem = menu.findItem(R.id.showItemsWithPhoto);
        MenuItem resetCatchSightStatus = menu.findItem(R.id.resetCatchSightStatus);
        MenuItem resetCatchSight = menu.findItem(R.id.resetCatchSight);
        lockFavoriteMenuItem = menu.findItem(R.id.lockFavorite);

        // These three entries stay hidden; their handlers in onOptionsItemSelected remain
        // reachable only if they are made visible.
        saveDB.setVisible(false);
        loadDB.setVisible(false);
        resetCatchSightStatus.setVisible(false);


        isFavoriteLocked = mPrefs.getBoolean("FavoriteLockStatus", false);
        if (isFavoriteLocked) {
            lockFavoriteMenuItem.setTitle(getString(R.string.unlock_favorite));
            lockFavoriteMenuItem.setIcon(this.getDrawable(R.drawable.ic_lock_outline_black_24dp));
        } else {
            lockFavoriteMenuItem.setTitle(getString(R.string.lock_favorite));
            lockFavoriteMenuItem.setIcon(this.getDrawable(R.drawable.ic_lock_open_black_24dp));

        }

        showItemsWithPhotoOnly = mPrefs.getBoolean("ShowItemsWithPhotoOnly", false);
        if (showItemsWithPhotoOnly) {
            showItemsWithPhotoMenuItem.setTitle(getString(R.string.showAllItems));
            showItemsWithPhotoMenuItem.setIcon(getDrawable(R.drawable.ic_image_black_24dp));
        } else {
            showItemsWithPhotoMenuItem.setTitle(getString(R.string.showItemsWithPhotoOnly));
            showItemsWithPhotoMenuItem.setIcon(getDrawable(R.drawable.ic_image_gray_24dp));
        }

        // Version of the bundled default database
        newVersionDB = Integer.parseInt(getString(R.string.default_db_version).trim());
        // Get the version of the installed DB
        oldVersionDB = mPrefs.getInt("DBVERSION", 0);
        // For example, with a bundled version of 3 and a stored DBVERSION of 0, both download and
        // restore show. Once DBVERSION is 3, download hides, and restore shows only if
        // defaultDB.db is still on disk. A resource string that is not an integer after trimming
        // makes parseInt throw here.
        if (newVersionDB > oldVersionDB) {
            downloadDefaultDB.setVisible(true);
            restoreDefaultDB.setVisible(true);
        } else {
            downloadDefaultDB.setVisible(false);
            if ((new File(getThisAppDbDir(), "defaultDB.db")).exists()) {
                restoreDefaultDB.setVisible(true);
            } else {
                restoreDefaultDB.setVisible(false);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every list case replaces the container, sets tagString and the title, and stores the
     * selection id for the next launch. Help changes the view but stores no id, so a restart
     * returns to the last list. The cloud and classifier entries start other activities and leave
     * the container alone.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();
        switch (id) {
            // ItemsRecyclerViewFragment
            case R.id.allitems:
                ItemsRecyclerViewFragment allitems = ItemsRecyclerViewFragment.newInstance(0);
                fragmentManager.beginTransaction().replace(R.id.container, allitems, "ITEMSGRIDVIEW").commit();
                tagString = "ITEMSGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.all_item));
                // Only this case closes the drawer without animation before the shared closeDrawer
                // call at the end, which then has nothing left to animate.
                drawer.closeDrawer(GravityCompat.START, false);
                //store navigation menu id to preferences
                mPrefs.edit().putInt("SelectionId", 0).apply();
                break;
            case R.id.waterbirds:
                ItemsRecyclerViewFragment waterbirds = ItemsRecyclerViewFragment.newInstance(1);
                fragmentManager.beginTransaction().replace(R.id.container, waterbirds, "WATERBIRDSGRIDVIEW").commit();
                tagString = "WATERBIRDSGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.waterbirds));
                mPrefs.edit().putInt("SelectionId", 1).apply();
                break;
            case R.id.landbirds:
                ItemsRecyclerViewFragment landBirds = ItemsRecyclerViewFragment.newInstance(2);
                fragmentManager.beginTransaction().replace(R.id.container, landBirds, "LANDBIRDSGRIDVIEW").commit();
                tagString = "LANDBIRDSGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.landbirds));
                mPrefs.edit().putInt("SelectionId", 2).apply();
                break;
            case R.id.common:
                ItemsRecyclerViewFragment common = ItemsRecyclerViewFragment.newInstance(3);
                fragmentManager.beginTransaction().replace(R.id.container, common, "COMMONGRIDVIEW").commit();
                tagString = "COMMONGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.common));
                mPrefs.edit().putInt("SelectionId", 3).apply();
                break;
            case R.id.endemicspecies:
                ItemsRecyclerViewFragment endemicspecies = ItemsRecyclerViewFragment.newInstance(4);
                fragmentManager.beginTransaction().replace(R.id.container, endemicspecies, "ENDEMICGRIDVIEW").commit();
                tagString = "ENDEMICGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.endemicspecies));
                mPrefs.edit().putInt("SelectionId", 4).apply();
                break;
            case R.id.endemicsubspecies:
                ItemsRecyclerViewFragment endemicsubspecies = ItemsRecyclerViewFragment.newInstance(5);
                fragmentManager.beginTransaction().replace(R.id.container, endemicsubspecies, "ENDEMICSUBGRIDVIEW").commit();
                tagString = "ENDEMICSUBGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.endemicsubspecies));
                mPrefs.edit().putInt("SelectionId", 5).apply();
                break;
            case R.id.favorite:
                ItemsRecyclerViewFragment favorite = ItemsRecyclerViewFragment.newInstance(6);
                fragmentManager.beginTransaction().replace(R.id.container, favorite, "FAVORITEGRIDVIEW").commit();
                tagString = "FAVORITEGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.favorite));
                mPrefs.edit().putInt("SelectionId", 6).apply();
                break;
            case R.id.birdsRecognizable:
                ItemsRecyclerViewFragment birdsRecognizable = ItemsRecyclerViewFragment.newInstance(9);
                fragmentManager.beginTransaction().replace(R.id.container, birdsRecognizable, "RECOGNIZABLEGRIDVIEW").commit();
                tagString = "RECOGNIZABLEGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.birds_recognizable));
                mPrefs.edit().putInt("SelectionId", 9).apply();
                break;

            // CatchSightTimingRecyclerViewFragment

            case R.id.caughtSight_Timming:
                CatchSightTimingRecyclerViewPagerFragment catchByTime = new CatchSightTimingRecyclerViewPagerFragment();
                fragmentManager.beginTransaction().replace(R.id.container, catchByTime, "CATCHSIGHTPAGERTIME").commit();
                tagString = "CATCHSIGHTPAGERTIME";
                // Both catch-sight pagers use the caughtSight title here, while setActionbarTitle
                // uses catch_sight for the same ids on the next launch.
                getSupportActionBar().setTitle(getString(R.string.caughtSight));
                mPrefs.edit().putInt("SelectionId", 7).apply();
                break;

            // CatchSightClassificationRecyclerViewFragment

            case R.id.caughtSight_Classification:
                CatchSightClassificationRecyclerViewPagerFragment catchByClassification = new CatchSightClassificationRecyclerViewPagerFragment();
                fragmentManager.beginTransaction().replace(R.id.container, catchByClassification, "CATCHSIGHTPAGERCLASS").commit();
                tagString = "CATCHSIGHTPAGERCLASS";
                getSupportActionBar().setTitle(getString(R.string.caughtSight));
                mPrefs.edit().putInt("SelectionId", 8).apply();
                break;

            // HelpsViewPagerFragment
            case R.id.help:
                HelpsViewPagerFragment helpsViewPagerFragment = new HelpsViewPagerFragment();
                fragmentManager.beginTransaction().replace(R.id.container, helpsViewPagerFragment, "HELP").commit();
                tagString = "HELP";
                getSupportActionBar().setTitle(getString(R.string.help));
                break;

            // CloudFunctions

            case R.id.cloudCaughtSight:
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                break;

            // ImageActivity
            case R.id.birdsClassifier:
                Intent i = new Intent(MainActivity.this, ImageActivity.class);
                startActivity(i);
                break;

        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Runs for every id, including ids with no case, so the drawer is always closed after a
        // selection.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * From Android Q on, the folder lives under the app-specific external files directory. Before
     * Q it is under the root of shared external storage, which is why the storage permissions are
     * requested. The folder is created if missing. Before Q with no mounted storage, the method
     * returns null after showing a snackbar.
     */
    private File getThisAppDbDir() {
        File f = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            f = new File(getExternalFilesDir(null) + "/com.minotor.birdsillustration/db");
            if (!f.exists()) {
                f.mkdirs();
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                f = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/db");
                if (!f.exists()) {
                    f.mkdirs();
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.no_sdcard_mounted), Snackbar.LENGTH_SHORT).show();
            }
        }
        return f;
    }

    /**
     * Same layout and fallback as getThisAppDbDir, for the Favorite folder where serialized
     * favorite lists are kept.
     */
    private File getThisAppFavoriteDir() {
        File f = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            f = new File(getExternalFilesDir(null) + "/com.minotor.birdsillustration/Favorite");
            if (!f.exists()) {
                f.mkdirs();
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                f = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/Favorite");
                if (!f.exists()) {
                    f.mkdirs();
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.no_sdcard_mounted), Snackbar.LENGTH_SHORT).show();
            }
        }
        return f;
    }


    /**
     * Same layout and fallback as getThisAppDbDir, for the pdf folder that the PDF picker lists.
     */
    private File getThisAppPdfDir() {
        File f = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            f = new File(getExternalFilesDir(null) + "/com.minotor.birdsillustration/pdf");
            if (!f.exists()) {
                f.mkdirs();
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                f = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/pdf");
                if (!f.exists()) {
                    f.mkdirs();
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.no_sdcard_mounted), Snackbar.LENGTH_SHORT).show();
            }
        }
        return f;
    }


    @Override
    public void onDBFileSelected(String dbFileName) {
        File file = new File(getThisAppDbDir(), dbFileName);
        if (dbFileName != null) {
            // Copies the chosen file over the live database, then points the user at the
            // waterbirds list. If that list is already the selection, the current fragment is
            // rebuilt instead of replaced.
            loaddbFromAppDbDir(dbFileName);
            int mNavViewSelectionId = mPrefs.getInt("SelectionId", 1);
            ItemsRecyclerViewFragment waterbirds = ItemsRecyclerViewFragment.newInstance(1);
            if (mNavViewSelectionId != 1) {
                // The tag BIRDGRIDVIEW is what tagString then holds, so later refreshes look up a
                // fragment by that tag rather than by WATERBIRDSGRIDVIEW.
                fragmentManager.beginTransaction().replace(R.id.container, waterbirds, "BIRDGRIDVIEW").commit();
                tagString = "BIRDGRIDVIEW";
                getSupportActionBar().setTitle(getString(R.string.waterbirds));
                mPrefs.edit().putInt("SelectionId", 1).apply();
            } else {

                refreshCurrentFragment();
            }
        }
    }


    private void loaddbFromAppDbDir(String dbFileName) {
        // The kept connections are closed before their files are deleted and overwritten, and
        // reopened at the end, since they would go on reading the replaced file's old schema.
        itemDBHelper.close();
        // The finally block reopens both adapters even when the copy fails, so the rest of the
        // activity keeps working connections.
        catchSightDBHelper.close();
        try {
            File sd = getThisAppDbDir();

            if (sd.exists()) {
                File dbfile = getDatabasePath(AbstractDbAdapter.DATABASE_NAME);
                File dbFolder = new File(dbfile.getParent());
                // The -wal and -shm companions belong to the database being replaced. SQLite would
                // otherwise apply the old write-ahead log to the newly copied file when it
                // reopens, mixing the two databases.
                File wal = new File(dbFolder.getPath() + File.separator + dbfile.getName() + "-wal");
                if (wal.exists()) {
                    wal.delete();
                }
                File shm = new File(dbFolder.getPath() + File.separator + dbfile.getName() + "-shm");
                if (shm.exists()) {
                    shm.delete();
                }
                File backupDB = new File(sd, dbFileName);

                if (backupDB.exists()) {
                    // Both channels are closed also when the transfer throws.
                    try (FileChannel src = new FileInputStream(backupDB).getChannel();
                         FileChannel dst = new FileOutputStream(dbfile).getChannel()) {
                        // FileOutputStream truncates the target on open, and transferFrom copies
                        // src.size() bytes from position 0, so the live database becomes a
                        // byte-for-byte copy of the chosen file.
                        dst.transferFrom(src, 0, src.size());
                    }

                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.db_loading_success), Snackbar.LENGTH_SHORT).show();

                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.no_backup_db), Snackbar.LENGTH_SHORT).show();
                }

            }


        } catch (Exception e) {

            // Any failure is only logged; the user sees no success snackbar in that case.
            Log.e("RestoreDB", e.toString());
        } finally {
            itemDBHelper.open();
            catchSightDBHelper.open();
        }


    }

    /**
     * Prompts for a backup name. The length test counts the untrimmed text, so "  ab" (4
     * characters) passes and is then saved as ab.db, while "ab" alone is silently ignored.
     */
    private void savedb2SDDialog() {
        View saveDBView = View.inflate(this, R.layout.input_text_dialog, null);
        fileNameEditText = saveDBView.findViewById(R.id.file_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_save_black_24dp)
                .setView(saveDBView)
                .setTitle(getString(R.string.save_db))
                .setMessage(getString(R.string.input_file_name))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (fileNameEditText.getText().length() >= 3) {
                            String fileName = fileNameEditText.getText().toString().trim();
                            saveDB2SD(fileName);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();

    }


    @Override
    public void onFavoriteFileSelected(String fileName) {
        // The favorite list is read on the main thread. Only the database updates run in
        // loadFavoriteAsyncTask, and the title shows the file name that was loaded.
        List<Long> list = readFavoriteList(fileName);
        new loadFavoriteAsyncTask().execute(list);
        getSupportActionBar().setTitle(fileName);
    }

    @Override
    public void onPdfFileSelected(String fileName) {
        // A missing file does nothing. The content URI comes from FileProvider, whose authority
        // string must match the provider declared for the app, and the flags let the viewer app
        // open that URI.
        File file = new File(getThisAppPdfDir(), fileName);
        if (file.exists()) {
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            Uri pdfURI = FileProvider.getUriForFile(this,
                    "com.minotor.birdsillustration.provider", file);
            pdfIntent.setDataAndType(pdfURI, "application/pdf");
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // resolveActivity returns null when no installed app handles application/pdf; checking
            // first avoids the ActivityNotFoundException that startActivity would throw.
            if (pdfIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(pdfIntent);
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.no_pdf_reader), Snackbar.LENGTH_SHORT).show();
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.no_pdf_reader), Snackbar.LENGTH_SHORT).show();
            }


        }

    }

    @Override
    public void onJSonFileSelected(String fileName) {
        // The file name is shown at once. The loaded message is shown after a delay whether or not
        // the file existed or parsed, since it is outside both checks.
        Snackbar.make(findViewById(android.R.id.content),
                fileName, Snackbar.LENGTH_SHORT).show();

        File jf = new File(getThisAppJSonDir(), fileName);
        if (jf.exists()) {
            JSONObject json = JsonUtil.getJSonFromFile(jf);
            if (json != null) {
                JSon2DB(json);
            }
        }
        showDelayedMessage(getString(R.string.json_file_loaded));
    }


    @Override
    public void onRefreshFragmentRequested() {
        // Lets the catch-sight fragments trigger the same delayed detach and attach that
        // data-changing menu actions use.
        refreshCurrentFragment();
    }

    // For favorite loading
    private void loadFavorite(List<Long> list) {
        // Only sets isFavorite to 1 for the listed ids and never clears others, so loading a list
        // adds to the current favorites. The first SQLException stops the remaining updates.
        try {
            for (long item : list) {
                itemDBHelper.updateFavorite(item, 1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    // For favorite saving
    private List<Long> getFavoriteIdList() {
        // Collects the _id of every favorite row. The loop runs getCount times and moves the
        // cursor except on the last row, so each row is read once; an empty or null cursor yields
        // an empty list.
        List<Long> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = itemDBHelper.getItemsIsFavorite();
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    list.add(rowId);
                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }


                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * Prompts for a name with the same three-character minimum, counted before trimming. The
     * trimmed name is used as the file name as typed, without an extension.
     */
    private void SaveFavorite2SDDialog() {
        View saveFavoriteDialogView = View.inflate(this, R.layout.save_favorite_dialog, null);
        fileNameEditText = saveFavoriteDialogView.findViewById(R.id.file_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_save_black_24dp)
                .setView(saveFavoriteDialogView)
                .setTitle(getString(R.string.save_favorite))
                .setMessage(getString(R.string.input_favorite_file_name))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fileNameEditText.getText().length() >= 3) {
                            String fileName = fileNameEditText.getText().toString().trim();
                            saveFavoriteList(getFavoriteIdList(), fileName);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Writes the list with Java serialization, which readFavoriteList expects. A file of the same
     * name is overwritten, and the success snackbar appears only when the write completes without
     * an IOException.
     */
    private void saveFavoriteList(List<Long> list, String fileName) {

        try {
            File file = new File(getThisAppFavoriteDir(), fileName);
            try (FileOutputStream fileOut = new FileOutputStream(file);
                 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                out.writeObject(list);
            }
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.favorite_saved), Snackbar.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Serializing an ArrayList of Long also writes the descriptor of Number, the superclass of
     * Long, so all three names must be allowed for a list written by saveFavoriteList to read
     * back.
     */
    private static final List<String> FAVORITE_LIST_CLASSES =
            Arrays.asList(ArrayList.class.getName(), Long.class.getName(), Number.class.getName());

    private List<Long> readFavoriteList(String fileName) {
        // Returns the ids read from the file, or an empty list when the file cannot be opened,
        // holds a class outside the allowed set, or holds a non-Long element.
        List<Long> list = new ArrayList<>();
        list.clear();
        try {
            File file = new File(getThisAppFavoriteDir(), fileName);
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis) {
                // The folder is shared, so only the classes of the List<Long> that saveFavoriteList
                // writes are read; any other class ends the read before it is made.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!FAVORITE_LIST_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not in a favorite list");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Each element is cast, so a list of another type loads nothing.
            for (Object id : (List<?>) ois.readObject()) {
                // A non-Long element throws ClassCastException, and the catch below clears
                // whatever was added, so no partial set is applied.
                list.add((Long) id);
            }
            ois.close();
        } catch (IOException e) {
            // On an IOException the list is returned as filled so far, which is empty unless the
            // failure comes after the elements were read.
            e.printStackTrace();

        } catch (ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            list.clear();
        }
        return list;
    }

    /**
     * Called from LoadDefaultDBAsyncTask's background thread. Returns true only after the whole
     * file has been copied over the live database, and false when the source is missing or an
     * IOException occurs.
     */
    private boolean loadDefaultDatabase(final String fileName) {
        File defaultDBFile;
        defaultDBFile = new File(getThisAppDbDir(), fileName);

        if (defaultDBFile.exists()) {
            // The kept connections are closed before their files are deleted and overwritten, and
            // reopened at the end, since they would go on reading the replaced file's old schema.
            itemDBHelper.close();
            // The adapters are reopened in finally on every outcome, including the early return
            // true after the copy.
            catchSightDBHelper.close();
            try {
                File dbFile = getDatabasePath(AbstractDbAdapter.DATABASE_NAME);
                File dbFolder = new File(dbFile.getParent());
                File wal = new File(dbFolder.getPath() + File.separator + dbFile.getName() + "-wal");
                if (wal.exists()) {
                    wal.delete();
                }
                File shm = new File(dbFolder.getPath() + File.separator + dbFile.getName() + "-shm");
                if (shm.exists()) {
                    shm.delete();
                }
                if (!dbFile.exists()) {
                    // The target is created first when absent, so a fresh install with no database
                    // file yet can still receive the copy.
                    dbFile.createNewFile();
                }
                FileInputStream fi = new FileInputStream(defaultDBFile);
                FileOutputStream fo = new FileOutputStream(dbFile);
                if (dbFile.exists()) {
                    // CopyStream closes both streams after a full copy, and a failed copy throws
                    // into the IOException handler, so true is returned only for a complete copy.
                    CopyStream(fi, fo);
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                Log.e("LoadDefaultDB", e.toString());
                final String msg = e.toString();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(android.R.id.content),
                                msg, Snackbar.LENGTH_SHORT).show();
                    }
                }, 1000);
                return false;
            } finally {
                itemDBHelper.open();
                catchSightDBHelper.open();
            }

        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.no_default_db), Snackbar.LENGTH_SHORT).show();
                }
            }, 1000);
            return false;
        }


    }

    /**
     * Copies in 4096-byte chunks until read returns -1, for example reads of 4096, 4096 and 1808
     * bytes for a 10000-byte file. Both streams are flushed and closed on success, so callers must
     * not reuse them afterwards.
     */
    public void CopyStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int n = 0;
            while (n != -1) {
                n = is.read(buffer);
                if (n != -1) {
                    os.write(buffer, 0, n);
                }

            }
            os.flush();
            is.close();
            os.close();
        } catch (IOException e) {
            Log.e(TAG, "CS " + e);
            // A copy cut short leaves a broken database, so the caller must not report success.
            throw e;
        }
    }

    private void saveDB2SD(String dbFileName) {

        // The caller passes the trimmed name from the dialog; ".db" is appended, so "spring"
        // becomes spring.db in the db folder, overwriting a file of that name.
        try {
            File sd = getThisAppDbDir();
            if (!sd.exists()) {
                sd.mkdirs();
            }

            String backupDBFile = dbFileName + ".db";

            File dbfile = getDatabasePath(AbstractDbAdapter.DATABASE_NAME);

            File savedDB = new File(sd, backupDBFile);

            // Nothing is written when the app has no database file yet. Any exception is only
            // logged, so the user sees no message on failure.
            if (dbfile.exists()) {
                FileChannel src = new FileInputStream(dbfile).getChannel();
                FileChannel dst = new FileOutputStream(savedDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.save_db_success), Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

            Log.e("BackupDB", e.toString());
        }
    }

    /**
     * Toggles the action bar between its title and a search field. Closing hides the keyboard and
     * restores the title and search icon. Opening inflates search_bar as the custom view, wires
     * its listeners and shows the keyboard.
     */
    protected void handleMenuSearch() {
        ActionBar actionBar = getSupportActionBar();

        if (isSearchOpened) { // test if the search is open
            // hides the keyboard if it's visible
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the field's window token, so edtSearch must exist; it
            // does whenever isSearchOpened is true.
            imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);

            actionBar.setDisplayShowCustomEnabled(false); // disable a custom view inside the actionbar
            actionBar.setDisplayShowTitleEnabled(true); // show the title in the action bar

            // add the search icon in the action bar
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_search_white_24dp));

            isSearchOpened = false;
        } else { // open the search entry

            actionBar.setDisplayShowCustomEnabled(true); // enable it to display a
            // setCustomView with a layout id inflates a fresh view each time, so the listeners
            // below are attached to a new field on every opening rather than piling up on one.
            actionBar.setCustomView(R.layout.search_bar);// custom view in the action bar.

            View searchBar = actionBar.getCustomView();
            actionBar.setDisplayShowTitleEnabled(false);
            edtSearch = searchBar.findViewById(R.id.edtSearch); // the text editor

            // search when the user clicks on the search button of the keyboard
            edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the keyboard's search action is consumed; returning false for other
                    // actions lets the field handle them normally.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        doSearch();
                        return true;
                    } else {
                        return false;
                    }
                }
            });


            // search as the text changes
            edtSearch.addTextChangedListener(new TextWatcher() {
                // Every edit, including deleting the last character, runs doSearch, which replaces
                // the container fragment on each keystroke.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    doSearch();
                }
            });

            // The field takes focus before showSoftInput, which needs a focused view to show the
            // keyboard.
            edtSearch.requestFocus();

            // open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);


            // add the close icon
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_close_white_24dp));

            isSearchOpened = true;
        }


    }

    private void doSearch() {
        // Reads the stored selection id rather than tagString to decide which fragment to rebuild
        // with the query. The text is trimmed, so input of only spaces counts as empty and reloads
        // the list without a filter.
        String searchString = edtSearch.getText().toString().trim();
        int mNavViewSelectionId = mPrefs.getInt("SelectionId", 1);

        if (searchString != null && searchString.length() > 0) {
            // The pagers get the query through their argument Bundle under QUERYSTRING and are
            // re-added under their usual tags; tagString is not changed here.
            if (mNavViewSelectionId == 7) {
                CatchSightTimingRecyclerViewPagerFragment catchByTime = new CatchSightTimingRecyclerViewPagerFragment();
                Bundle args = new Bundle();
                args.putString(QUERYSTRING, searchString);
                catchByTime.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.container, catchByTime, "CATCHSIGHTPAGERTIME").commit();

            } else if (mNavViewSelectionId == 8) {
                CatchSightClassificationRecyclerViewPagerFragment catchByClassification = new CatchSightClassificationRecyclerViewPagerFragment();
                Bundle args = new Bundle();
                args.putString(QUERYSTRING, searchString);
                catchByClassification.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.container, catchByClassification, "CATCHSIGHTPAGERCLASS").commit();
            } else {
                loadItemsRecyclerViewFragment(searchString, mNavViewSelectionId);
            }
        } else {
            // Empty search string: reload without a query
            if (mNavViewSelectionId == 7) {
                CatchSightTimingRecyclerViewPagerFragment catchByTime = new CatchSightTimingRecyclerViewPagerFragment();
                fragmentManager.beginTransaction().replace(R.id.container, catchByTime, "CATCHSIGHTPAGERTIME").commit();
            } else if (mNavViewSelectionId == 8) {
                CatchSightClassificationRecyclerViewPagerFragment catchByClassification = new CatchSightClassificationRecyclerViewPagerFragment();
                fragmentManager.beginTransaction().replace(R.id.container, catchByClassification, "CATCHSIGHTPAGERCLASS").commit();
            } else {
                loadItemsRecyclerViewFragment(null, mNavViewSelectionId);
            }
        }
    }


    // For favorite reset
    private void refreshFavorite() {
        // Clears isFavorite on every favorite row, walking the cursor as getFavoriteIdList does. A
        // SQLException stops the remaining updates, and the cursor is closed either way.
        Cursor cursor = null;
        try {
            cursor = itemDBHelper.getItemsIsFavorite();
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    itemDBHelper.updateFavorite(rowId, 0);
                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }


                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Shows the favorites after they change. If that fragment is visible, it is rebuilt in place.
     * Otherwise the container switches to it, and the drawer check, title, tag and stored
     * selection id all change to favorites.
     */
    private void reloadFavorite() {

        // Get the instance of favorite recycler fragment if its currently added
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FAVORITEGRIDVIEW");
        // If currently added then do a refresh or else if it is not added just replace it
        if (fragment != null && fragment.isVisible()) {
            // Detaching and then attaching in two commits destroys and recreates the fragment's
            // view, so its list is queried again.
            fragmentManager.beginTransaction().detach(fragment).commit();
            fragmentManager.beginTransaction().attach(fragment).commit();
        } else {
            ItemsRecyclerViewFragment favorite = ItemsRecyclerViewFragment.newInstance(6);
            fragmentManager.beginTransaction().replace(R.id.container, favorite, "FAVORITEGRIDVIEW").commit();
            tagString = "FAVORITEGRIDVIEW";
            getSupportActionBar().setTitle(getString(R.string.favorite));
            navigationView.getMenu().findItem(R.id.favorite).setChecked(true);
            mPrefs.edit().putInt("SelectionId", 6).apply();

        }
    }

    /**
     * Uses a separate adapter instance, opened and closed here, for the inserts. Only each
     * object's item row id, time, position, description and image are passed. The first
     * SQLException stops the remaining inserts. An object whose item is null throws past this
     * catch to the calling task.
     */
    private void insertCatchSight2DB(List<CatchSightObject> list) {
        CatchSightDBAdapter catchSightDBAdapter = new CatchSightDBAdapter(this);
        catchSightDBAdapter.open();

        try {
            for (CatchSightObject object : list) {
                catchSightDBAdapter.insertCatchSight(object.getItemObject().getRowId(),
                        object.getDateTime(), object.getLat(),
                        object.getLng(), object.getEle(),
                        object.getDescription(), object.getImage());


            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            catchSightDBAdapter.close();
        }
    }

    /**
     * Builds one CatchSightObject per catch-sight row on a separate adapter. The linked item is
     * loaded through itemDBHelper, so that adapter must be open. No rows or a SQLException give an
     * empty or partly filled list.
     */
    private List<CatchSightObject> getCatchSightObjectList() {
        List<CatchSightObject> list = new ArrayList<>();
        list.clear();
        CatchSightDBAdapter catchSightDBAdapter = new CatchSightDBAdapter(this);
        catchSightDBAdapter.open();
        Cursor cursor = null;
        try {
            cursor = catchSightDBAdapter.getAllCatchSight();
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("itemId"));
                    String dateTime = cursor.getString(cursor.getColumnIndexOrThrow("dateTime"));
                    double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                    double ele = cursor.getDouble(cursor.getColumnIndexOrThrow("altitude"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));

                    // getItemObject returns null when the itemId has no item row, so such a catch
                    // sight carries a null item.
                    CatchSightObject catchSightObject = new CatchSightObject(
                            rowId,
                            getItemObject(itemId),
                            dateTime, lat, lng, ele, description, image);
                    list.add(catchSightObject);
                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            catchSightDBAdapter.close();
        }

        return list;
    }

    /**
     * Returns null when no row matches id. Each integer flag becomes true only when it equals 1,
     * so 0, 2 or any other value reads as false.
     */
    private ItemObject getItemObject(long id) {
        ItemObject itemObject = null;
        Cursor cursor = null;
        try {
            cursor = itemDBHelper.getItem(id);
            if (cursor != null && cursor.moveToFirst()) {
                long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String alias = cursor.getString(cursor.getColumnIndexOrThrow("alias"));
                Integer isCatch = cursor.getInt(cursor.getColumnIndexOrThrow("caughtSight"));
                Integer isBird = cursor.getInt(cursor.getColumnIndexOrThrow("isBird"));
                Integer isButterfly = cursor.getInt(cursor.getColumnIndexOrThrow("isButterfly"));
                Integer isInsect = cursor.getInt(cursor.getColumnIndexOrThrow("isInsect"));
                Integer isWoody = cursor.getInt(cursor.getColumnIndexOrThrow("isWoody"));
                Integer isShrub = cursor.getInt(cursor.getColumnIndexOrThrow("isShrub"));
                Integer isVine = cursor.getInt(cursor.getColumnIndexOrThrow("isVine"));
                Integer isHerb = cursor.getInt(cursor.getColumnIndexOrThrow("isHerb"));
                Integer isNative = cursor.getInt(cursor.getColumnIndexOrThrow("isNative"));
                Integer isEdible = cursor.getInt(cursor.getColumnIndexOrThrow("isEdible"));
                Integer isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("isFavorite"));
                Integer isRecognizable = cursor.getInt(cursor.getColumnIndexOrThrow("isRecognizable"));
                Integer hasCoverPhoto = cursor.getInt(cursor.getColumnIndexOrThrow("hasCoverPhoto"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));


                itemObject = new ItemObject(rowId, name, alias, isCatch == 1,
                        isBird == 1, isButterfly == 1, isInsect == 1,
                        isWoody == 1, isShrub == 1, isVine == 1, isHerb == 1, isNative == 1,
                        isEdible == 1, isFavorite == 1, isRecognizable == 1, hasCoverPhoto == 1,
                        description, image);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemObject;

    }

    /**
     * Rewrites the item's whole row with only the caught flag set from iscatchSight. The other
     * flags are read back from the ItemObject getters in the parameter order of updateItem. Any
     * exception, including one from a null itemObject, is caught and printed.
     */
    private void setCatchSight(ItemObject itemObject, Integer iscatchSight) {
        try {
            itemDBHelper.updateItem(itemObject.getRowId(),
                    itemObject.getName(),
                    itemObject.getAlias(),
                    iscatchSight,
                    itemObject.isWaterBirds() ? 1 : 0,
                    itemObject.isLandBirds() ? 1 : 0,
                    itemObject.isEndemicSubspecies() ? 1 : 0,
                    itemObject.isCommon() ? 1 : 0,
                    itemObject.isShrub() ? 1 : 0,
                    itemObject.isVine() ? 1 : 0,
                    itemObject.isHerb() ? 1 : 0,
                    itemObject.isEndemicSpecies() ? 1 : 0,
                    itemObject.isEdible() ? 1 : 0,
                    itemObject.isFavorite() ? 1 : 0,
                    itemObject.isRecognizable() ? 1 : 0,
                    itemObject.isHasCoverPhoto() ? 1 : 0,
                    itemObject.getDescription(),
                    itemObject.getImage());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Retrieves all item IDs, used for resetting the catch sight status
    private List<Long> getItemIdList() {
        // Collects the _id of every item row in cursor order, for ResetCatchSightStatusAsyncTask;
        // a null or empty cursor gives an empty list.
        List<Long> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = itemDBHelper.getAllItems();
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    list.add(rowId);
                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }


                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Same layout as getThisAppDbDir, for the json folder; before Q with no mounted storage it
     * returns null without showing a snackbar.
     */
    private File getThisAppJSonDir() {
        File f = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            f = new File(getExternalFilesDir(null) + "/com.minotor.birdsillustration/json");
            if (!f.exists()) {
                f.mkdirs();
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                f = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/json");
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        }
        return f;
    }

    /**
     * Reads the "CatchSight" array and inserts one row per element through the shared adapter.
     * lat, lng and ele are stored as strings, so "22.5" parses to 22.5. Elements with itemId 0 are
     * skipped. A JSONException on one element stops the loop, leaving earlier elements inserted,
     * and the refresh runs in every case.
     */
    private void JSon2DB(JSONObject json) {
        try {
            JSONArray array = json.getJSONArray("CatchSight");
            for (int j = 0; j < array.length(); j++) {
                JSONObject catchSight = array.getJSONObject(j);
                long itemId = catchSight.getLong("itemId");
                String datetime = catchSight.getString("datetime");
                double lat = Double.parseDouble(catchSight.getString("lat"));
                double lng = Double.parseDouble(catchSight.getString("lng"));
                double ele = Double.parseDouble(catchSight.getString("ele"));
                String description = catchSight.getString("description");
                String image = catchSight.getString("image");
                if (itemId != 0) {
                    catchSightDBHelper.insertCatchSight(itemId, datetime, lat, lng, ele, description, image);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        refreshCurrentFragment();
    }

    /**
     * Formats a millisecond timestamp with the pattern above, using the current configuration's
     * locale and the default time zone.
     */
    private String getDateTimeStringFromMilliSeconds(long milliSeconds) {
        Locale locale = getResources().getConfiguration().locale;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        return format.format(new Date(milliSeconds));
    }

    /**
     * Rebuilds the fragment named by tagString by detaching and re-attaching it, which recreates
     * its view. The 500 ms delay lets pending transactions, such as a replace just committed,
     * settle first. A fragment that is missing or not visible is left alone.
     */
    private void refreshCurrentFragment() {
        // Refresh the currently added fragment ( if paused )
        // Post with delay so that it will wait until the transactions between fragments is performed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tagString != null) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagString);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Nougat and above
                        if (fragment != null && fragment.isVisible()) {
                            // From Nougat the detach and attach run as two commitNow calls, so
                            // each step completes in order before the next begins; older versions
                            // put both steps in one asynchronous commit.
                            getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
                            getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
                        }
                    } else {
                        // before Nougat
                        if (fragment != null && fragment.isVisible()) {
                            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
                        }
                    }

                }
            }
        }, 500);
    }


    /**
     * Downloads the default database into defaultDB.db in the db folder, showing an indeterminate
     * progress bar. The result is the URL on a complete download and null otherwise. The file is
     * not loaded here; the restore menu entry does that.
     */
    private class DownloadDefaultDBFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            progressBarMsg.setVisibility(View.VISIBLE);
            progressBarMsg.setText(getString(R.string.default_db_download_status_msg));
            pb.setIndeterminate(true);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Opening the FileOutputStream replaces any earlier defaultDB.db, so a failed
                // download leaves no previous copy behind.
                output = new FileOutputStream(getThisAppDbDir() + "/defaultDB.db");

                byte data[] = new byte[1024];

                // Copies in 1024-byte reads from an 8192-byte buffered stream until read returns
                // -1 at the end of the response body.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();

                // closing streams
                output.close();
                input.close();
                // The link is returned only for a download read to its end.
                return f_url[0];
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                if (output != null) {
                    // A download cut short leaves a partial file that would be loaded as the default database.
                    new File(getThisAppDbDir(), "defaultDB.db").delete();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String downloaded) {
            pb.setVisibility(View.GONE);
            progressBarMsg.setVisibility(View.GONE);
            File f = new File(getThisAppDbDir(), "defaultDB.db");
            // Success needs both a non-null result and the file on disk; either missing shows
            // failed_to_load_db.
            if (downloaded != null && f.exists()) {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.db_download_success), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.failed_to_load_db), Snackbar.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * The last step of the restore chain. It reinserts the snapshot taken before the database was
     * replaced, then on the main thread sets the caught flag to 1 on each snapshot item, since the
     * copied database starts with its own flags.
     */
    private class InsertCatchSight2DBAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            progressBarMsg.setVisibility(View.VISIBLE);
            progressBarMsg.setText(getString(R.string.load_db_msg));
            pb.setIndeterminate(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean readyAll = false;
            try {
                // Any exception, including one from a snapshot entry with a null item, makes the
                // task return false; the progress UI is then hidden and no flags are set.
                insertCatchSight2DB(mCatchSightObjectList);
                readyAll = true;
            } catch (Exception e) {
                readyAll = false;
                e.printStackTrace();
            }

            return readyAll;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (aBoolean) {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                progressBarMsg.setVisibility(View.GONE);
                for(CatchSightObject co: mCatchSightObjectList){
                    setCatchSight(co.getItemObject(), 1);
                }

            } else {
                pb.setVisibility(View.GONE);
                progressBarMsg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Second step of the restore chain: copies the named file over the live database in the
     * background. On success it records that the app is installed and stores DBVERSION, refreshes
     * the view, then starts the reinsert step when there is a snapshot to restore.
     */
    private class LoadDefaultDBAsyncTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Written on the background thread and returned as the task result; onPostExecute reads
         * the result parameter, not this field.
         */
        boolean isDBLoadedSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            progressBarMsg.setVisibility(View.VISIBLE);
            progressBarMsg.setText(getString(R.string.load_db_msg));
            pb.setIndeterminate(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                isDBLoadedSuccess = loadDefaultDatabase(params[0]);
            } catch (Exception e) {
                isDBLoadedSuccess = false;
                e.printStackTrace();
            }

            return isDBLoadedSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (aBoolean) {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                progressBarMsg.setVisibility(View.GONE);
                isNewlyInstalled = false;
                mPrefs.edit().putBoolean("NewlyInstalled", isNewlyInstalled).apply();
                // Recording the bundled version makes onPrepareOptionsMenu hide the download entry
                // until a newer version is bundled.
                mPrefs.edit().putInt("DBVERSION", Integer.parseInt(getString(R.string.default_db_version).trim())).apply();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.default_db_loaded), Snackbar.LENGTH_SHORT).show();
                        refreshCurrentFragment();
                    }
                }, 500);


                // Posting defers the reinsert to after this callback returns. An empty snapshot
                // starts no task, so a database with no catch sights is left as copied.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCatchSightObjectList != null && mCatchSightObjectList.size() > 0) {
                            new InsertCatchSight2DBAsyncTask().execute();
                        }
                    }
                });
            } else {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                progressBarMsg.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A failure uses LENGTH_INDEFINITE, so the message stays until the user
                        // dismisses it or another snackbar replaces it.
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.failed_to_load_db), Snackbar.LENGTH_INDEFINITE).show();
                    }
                }, 500);

            }
        }
    }

    /**
     * First step of the restore chain. It clears the previous snapshot on the main thread, then
     * reads every catch sight from the current database in the background before the file is
     * overwritten, and on success posts LoadDefaultDBAsyncTask for defaultDB.db.
     */
    private class LoadDefaultDBComboAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            progressBarMsg.setVisibility(View.VISIBLE);
            progressBarMsg.setText(getString(R.string.load_db_msg));
            pb.setIndeterminate(true);
            mCatchSightObjectList.clear();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean readyAll = false;
            try {
                // The field is replaced with a new list rather than filled in place;
                // getCatchSightObjectList catches its own SQLException, so this normally returns
                // true even when the read was cut short.
                mCatchSightObjectList = getCatchSightObjectList();
                readyAll = true;
            } catch (Exception e) {
                readyAll = false;
                e.printStackTrace();
            }

            return readyAll;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (aBoolean) {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                progressBarMsg.setVisibility(View.GONE);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        new LoadDefaultDBAsyncTask().execute("defaultDB.db");
                    }
                });

            }
        }
    }


    /**
     * Marks the ids of a loaded favorite list as favorites in the background, then shows the
     * favorites list and, after 1000 ms, a confirmation.
     */
    private class loadFavoriteAsyncTask extends AsyncTask<List<Long>, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            progressBarMsg.setVisibility(View.VISIBLE);
            progressBarMsg.setText(getString(R.string.load_favorite_msg));
            pb.setIndeterminate(true);
        }

        @SafeVarargs
        @Override
        final protected Boolean doInBackground(List<Long>... params) {

            boolean readyAll = false;
            try {
                loadFavorite(params[0]);
                readyAll = true;
            } catch (Exception e) {
                readyAll = false;
                e.printStackTrace();
            }

            return readyAll;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (aBoolean) {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                progressBarMsg.setVisibility(View.GONE);
                reloadFavorite();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.favorite_loaded), Snackbar.LENGTH_SHORT).show();
                    }
                }, 1000);

            }
        }
    }


    /**
     * Clears every favorite flag in the background, then shows the favorites list, now empty, with
     * a confirmation; the result is always true.
     */
    private class RefreshFavoriteAsyncTask extends AsyncTask<Void, Void, Boolean> {
        boolean isReady = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            progressBarMsg.setVisibility(View.VISIBLE);
            progressBarMsg.setText(getString(R.string.reset_favorite));
            pb.setIndeterminate(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            refreshFavorite();
            isReady = true;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            reloadFavorite();
            pb.setVisibility(View.GONE);

            progressBarMsg.setVisibility(View.GONE);
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.favorite_reset), Snackbar.LENGTH_SHORT).show();

        }
    }


    /**
     * Sets the caught flag to 0 on every item. Each id costs one item query and one full-row
     * update, so the time grows with the number of items.
     */
    private class ResetCatchSightStatusAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            progressBarMsg.setVisibility(View.VISIBLE);
            progressBarMsg.setText(getString(R.string.reset_catchSight_status_msg));
            pb.setIndeterminate(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Create items ID list
            List<Long> itemIdList = getItemIdList();
            if (itemIdList.size() > 0) {
                for (long id : itemIdList) {
                    setCatchSight(getItemObject(id), 0);
                }

            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            pb.setVisibility(View.GONE);
            progressBarMsg.setVisibility(View.GONE);

            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.catchSight_status_reset), Snackbar.LENGTH_SHORT).show();

        }
    }


    /**
     * Treats a network that is still connecting as online; with no active network,
     * getActiveNetworkInfo gives null and the result is false.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no active network
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Shows the message after 1000 ms through a Handler bound to the calling thread's looper, so
     * it is meant to be called from the main thread, as the dialog and selection callbacks here
     * do.
     */
    private void showDelayedMessage(final String msg) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(android.R.id.content),
                        msg, Snackbar.LENGTH_SHORT).show();
            }
        }, 1000);
    }


    /**
     * Creates the list fragment for displayMode, adds the search text under QUERYSTRING when one
     * is given, and replaces the container under the tag used for that mode. Modes 7, 8 and any
     * unlisted value commit nothing, and a null displayMode throws when the switch unboxes it.
     * tagString is not changed here.
     */
    private void loadItemsRecyclerViewFragment(String searchString, Integer displayMode) {
        ItemsRecyclerViewFragment itemsRecyclerViewFragment = ItemsRecyclerViewFragment.newInstance(displayMode);
        if (searchString != null) {
            Bundle args = new Bundle();
            args.putString(QUERYSTRING, searchString);
            itemsRecyclerViewFragment.setArguments(args);
        }
        switch (displayMode) {
            case 0:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, itemsRecyclerViewFragment, "ITEMSGRIDVIEW")
                        .commit();
                break;
            case 1:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, itemsRecyclerViewFragment, "WATERBIRDSGRIDVIEW")
                        .commit();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, itemsRecyclerViewFragment, "LANDBIRDSGRIDVIEW")
                        .commit();
                break;
            case 3:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, itemsRecyclerViewFragment, "COMMONGRIDVIEW")
                        .commit();
                break;
            case 4:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, itemsRecyclerViewFragment, "ENDEMICGRIDVIEW")
                        .commit();
                break;
            case 5:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, itemsRecyclerViewFragment, "ENDEMICSUBGRIDVIEW")
                        .commit();
                break;
            case 6:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, itemsRecyclerViewFragment, "FAVORITEGRIDVIEW")
                        .commit();
                break;
            case 9:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, itemsRecyclerViewFragment, "RECOGNIZABLEGRIDVIEW")
                        .commit();
                break;
        }
    }
}
