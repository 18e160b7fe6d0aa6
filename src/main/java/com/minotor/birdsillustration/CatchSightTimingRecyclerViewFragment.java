/*
 * Loads one pager page of sightings and shows them in a grid. fillData reads rows from the
 * sightings database, builds a CatchSightObject for each row with its item looked up in the items
 * database, keeps those that pass isOnThisPage and the query, and installs a new adapter over
 * them. Subclasses choose the rows by overriding getCatchSightCursor, isOnThisPage, getFrom and
 * requestRefresh. Both database adapters are opened in onCreateView and closed in onDestroy, and
 * fillData runs only after the view exists, on each resume or when the page becomes current. In
 * the long-press mode, taps toggle rows, and a confirmed delete removes the selected rows, reloads
 * the list and calls requestRefresh.
 */
package com.minotor.birdsillustration;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.database.CatchSightDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of CatchSightTimingRecyclerViewPagerFragment: the sightings of the period given as
 * FragmentPosition, narrowed by QueryString. A long press starts the delete mode. The host
 * activity must implement RefreshFragmentRequestedListener.
 */
public class CatchSightTimingRecyclerViewFragment extends Fragment implements RecyclerView.OnItemTouchListener {

    /**
     * Bundle keys for the page index and the search text. The same keys pass both values on to
     * CatchSightViewPagerFragment, and the query also goes to the map intent.
     */
    private static final String FRAGPOSITION = "FragmentPosition";
    private static final String QUERYSTRING = "QueryString";

    /**
     * Defaults to 0 when the fragment has no arguments, so getCatchSightCursor then takes its case
     * 0.
     */
    protected int mFragmentPosition;
    /**
     * Protected so subclasses can run their own queries on it. It is only usable between
     * onCreateView, which opens it, and onDestroy, which closes it.
     */
    protected CatchSightDBAdapter catchSightDBHelper;
    /**
     * Used only by getItemObject to look up the item of each sighting row.
     */
    private ItemsDBAdapter itemsDBHelper;
    /**
     * Null or empty means every row returned by isOnThisPage is kept.
     */
    private String queryString;
    private RecyclerView recyclerView;
    private CatchSightRecyclerViewAdapter catchSightRecyclerViewAdapter;
    /**
     * fillData clears and refills this same list before it builds each new adapter.
     */
    private List<CatchSightObject> catchSightObjectList = new ArrayList<>();
    /**
     * Fed every touch on the list by onInterceptTouchEvent and reports taps and long presses to
     * CatchSightGestureListener.
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * Non-null only while the selection mode is open. onLongPress sets it and onDestroyActionMode
     * resets it to null.
     */
    private ActionMode mActionMode;

    /**
     * Called after this fragment changes sightings, so the host can rebuild the pager.
     */
    public interface RefreshFragmentRequestedListener {
        void onRefreshFragmentRequested();
    }

    /**
     * The framework re-creates fragments through this constructor, so the page index and query
     * must arrive as arguments, not as constructor parameters.
     */
    public CatchSightTimingRecyclerViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_recyclerview_frag, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        FloatingActionButton fabMap = view.findViewById(R.id.fab_map);
        FloatingActionButton fabPager = view.findViewById(R.id.fab_pager);
        // Only the map and the pager apply to sightings.
        ((FloatingActionButton) view.findViewById(R.id.fab_new)).hide();
        ((FloatingActionButton) view.findViewById(R.id.fab_favorite)).hide();
        ((FloatingActionButton) view.findViewById(R.id.fab_pdf)).hide();
        // Hidden because this page loads its rows directly in fillData and shows no progress.
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        view.findViewById(R.id.progress_msg).setVisibility(View.GONE);

        if (getArguments() != null) {
            // getInt gives 0 when the key is missing.
            mFragmentPosition = getArguments().getInt(FRAGPOSITION);
            queryString = getArguments().getString(QUERYSTRING);
        }

        // Both helpers are opened before the first fillData. That call comes from onResume, which
        // runs after this method.
        catchSightDBHelper = new CatchSightDBAdapter(getActivity());
        catchSightDBHelper.open();
        itemsDBHelper = new ItemsDBAdapter(getActivity());
        itemsDBHelper.open();

        // Two columns in landscape, one otherwise, as the item list.
        int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        // The fragment is its own touch listener. It only passes events to the gesture detector
        // and never takes them over.
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new CatchSightGestureListener());

        fabPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sighting pages receive the same page and query, so they page through this list.
                CatchSightViewPagerFragment catchSightViewPagerFragment = new CatchSightViewPagerFragment();
                Bundle bundle = new Bundle();
                // FROM and FragmentPosition together tell the sighting pager which list this page
                // came from. The subclass sends "classification" in place of "timing".
                bundle.putString("FROM", getFrom());
                bundle.putInt(FRAGPOSITION, mFragmentPosition);
                bundle.putString(QUERYSTRING, queryString);
                catchSightViewPagerFragment.setArguments(bundle);
                // Replaces this list and puts it on the back stack. Back returns here, and
                // onResume then reloads the list.
                getActivity().getSupportFragmentManager().
                        beginTransaction().replace(R.id.container, catchSightViewPagerFragment, "CATCHSIGHTVIEWPAGER")
                        .addToBackStack("CATCHSIGHTVIEWPAGER")
                        .commit();
            }
        });

        fabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map reads the drawer's SelectionId (7 or 8) and takes the page from FragPosition.
                Intent intent = new Intent(getActivity(), OSMMapViewer.class);
                intent.putExtra("FragPosition", mFragmentPosition);
                // The map gets the same query under the QueryString key, so it can narrow its
                // points the way this list is narrowed.
                intent.putExtra(QUERYSTRING, queryString);
                getActivity().startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so edits made on a sighting page show up.
        fillData();
    }

    /**
     * The pager calls this when it makes the page current. The row listener is shared by all
     * adapters, so the page shown installs its adapter again and takes the taps.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The pager can call this before onCreateView, when there is no list to fill. In that case
        // onResume does the first load.
        if (menuVisible && recyclerView != null) {
            fillData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the mode here runs onDestroyActionMode, which clears the selection and shows the
        // action bar again before the user leaves.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null checks cover a fragment that is destroyed without onCreateView having run, since
        // the helpers are only created there.
        if (catchSightDBHelper != null) {
            catchSightDBHelper.close();
        }
        if (itemsDBHelper != null) {
            itemsDBHelper.close();
        }
    }

    /**
     * The sightings of this page: the period by position, in the order of the pager's titles; 8
     * and any other value give all.
     */
    protected Cursor getCatchSightCursor() {
        // Example: position 3 lists this year's sightings and 5 the last three months, while 8
        // falls through to every sighting.
        switch (mFragmentPosition) {
            case 0:
                return catchSightDBHelper.getCatchSightEarlier();
            case 1:
                return catchSightDBHelper.getCatchSightYearBeforeLastYear();
            case 2:
                return catchSightDBHelper.getCatchSightLastYear();
            case 3:
                return catchSightDBHelper.getCatchSightThisYear();
            case 4:
                return catchSightDBHelper.getCatchSightLast6Month();
            case 5:
                return catchSightDBHelper.getCatchSightLast3Month();
            case 6:
                return catchSightDBHelper.getCatchSightLastMonth();
            case 7:
                return catchSightDBHelper.getCatchSightThisMonth();
            default:
                return catchSightDBHelper.getAllCatchSight();
        }
    }

    /**
     * Every sighting of the period belongs to the page.
     */
    protected boolean isOnThisPage(CatchSightObject catchSightObject) {
        return true;
    }

    /**
     * The "FROM" value CatchSightViewPagerFragment reads.
     */
    protected String getFrom() {
        return "timing";
    }

    /**
     * Called only after a confirmed delete, so that other pages listing the deleted rows are
     * rebuilt by the host.
     */
    protected void requestRefresh() {
        ((RefreshFragmentRequestedListener) getActivity()).onRefreshFragmentRequested();
    }

    /**
     * Rebuilds the list and its adapter from the database.
     */
    private void fillData() {
        // Cleared first, so a reload replaces the rows instead of adding to them.
        catchSightObjectList.clear();
        Cursor c = null;
        try {
            // An SQLException ends the loop and keeps the rows collected so far. The finally block
            // closes the cursor in every case.
            c = getCatchSightCursor();
            while (c != null && c.moveToNext()) {
                // Each row runs one more query, in the items database, through getItemObject.
                CatchSightObject catchSightObject = new CatchSightObject(c.getLong(c.getColumnIndexOrThrow("_id")),
                        getItemObject(c.getLong(c.getColumnIndexOrThrow("itemId"))),
                        c.getString(c.getColumnIndexOrThrow("dateTime")),
                        c.getDouble(c.getColumnIndexOrThrow("latitude")),
                        c.getDouble(c.getColumnIndexOrThrow("longitude")),
                        c.getDouble(c.getColumnIndexOrThrow("altitude")),
                        c.getString(c.getColumnIndexOrThrow("description")),
                        c.getString(c.getColumnIndexOrThrow("image")));
                // An empty query counts as no query.
                if (isOnThisPage(catchSightObject) &&
                        (queryString == null || queryString.length() == 0 || isQueryCatchSight(catchSightObject))) {
                    // Example: with the query "heron", a sighting whose item alias contains "Grey
                    // Heron" is kept, because isQueryCatchSight compares lower-cased text.
                    catchSightObjectList.add(catchSightObject);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // A new adapter is built on each load, so any earlier selection goes with the old one. The
        // thumbnail and the pen icon both open the sighting page.
        catchSightRecyclerViewAdapter = new CatchSightRecyclerViewAdapter(getActivity(), catchSightObjectList,
                new CatchSightRecyclerViewAdapter.MyAdapterListener() {

                    @Override
                    public void onThumbnailClick(CatchSightObject catchSightObject) {
                        showCatchSightPage(catchSightObject);
                    }

                    @Override
                    public void onWikiIconClick(CatchSightObject catchSightObject) {
                        try {
                            // The name is escaped as UTF-8 so spaces and non-ASCII characters fit
                            // in the URL path. Every Java runtime supports UTF-8, so the catch is
                            // not expected to run.
                            String urlWiki = "https://zh.wikipedia.org/wiki/" +
                                    URLEncoder.encode(catchSightObject.getItemObject().getName(), "UTF-8");
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlWiki)));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onGoogleIconClick(CatchSightObject catchSightObject) {
                        try {
                            // Any exception thrown while starting the search, such as when no app
                            // can handle it, is caught and printed.
                            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                            intent.putExtra(SearchManager.QUERY, catchSightObject.getItemObject().getName());
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onToLocationMapIconClick(CatchSightObject catchSightObject) {
                        showLocation(catchSightObject);
                    }

                    @Override
                    public void onFavoriteIconClick(CatchSightObject catchSightObject) {
                        // The row hides its favorite icon.
                    }

                    @Override
                    public void onPenIconClick(CatchSightObject catchSightObject) {
                        showCatchSightPage(catchSightObject);
                    }
                });
        recyclerView.setAdapter(catchSightRecyclerViewAdapter);
    }

    /**
     * Opens the sighting's own page, where it is viewed and its description edited.
     */
    private void showCatchSightPage(CatchSightObject catchSightObject) {
        // The sighting page goes on the back stack, and returning from it resumes this fragment,
        // whose onResume reloads the list.
        getActivity().getSupportFragmentManager().
                beginTransaction().replace(R.id.container, CatchSightFragment.newInstance(catchSightObject), "CATCHSIGHTPAGE")
                .addToBackStack("CATCHSIGHTPAGE")
                .commit();
    }

    /**
     * The same choice as the sighting page's location icon.
     */
    private void showLocation(CatchSightObject catchSightObject) {
        // 0,0 means no place, for which the sighting page hides its location icon.
        if (catchSightObject.getLat() == 0 && catchSightObject.getLng() == 0) {
            // Shown on the activity's root content view, since this method has no row view to
            // attach it to.
            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_fixed_location),
                    Snackbar.LENGTH_LONG).show();
            return;
        }
        CatchSightFragment.showLocation(this, catchSightObject.getLat(), catchSightObject.getLng(),
                catchSightObject.getDescription(), catchSightObject.getItemObject().getName(),
                catchSightObject.getItemObject().getAlias(), catchSightObject.getDateTime());
    }

    /**
     * The same match as CatchSightViewPagerFragment's: the item's name, alias and description and
     * the sighting's own description, case-insensitive.
     */
    private boolean isQueryCatchSight(CatchSightObject object) {
        // Example: the query "Egret" and the item name "Little egret" give "little
        // egret".contains("egret"), so the row matches. A null field is skipped, not compared.
        return (object.getItemObject().getName() != null && (object.getItemObject().getName().toLowerCase().contains(queryString.toLowerCase()))
                || (object.getItemObject().getAlias() != null && (object.getItemObject().getAlias().toLowerCase().contains(queryString.toLowerCase())))
                || (object.getItemObject().getDescription() != null && object.getItemObject().getDescription().toLowerCase().contains(queryString.toLowerCase()))
                || (object.getDescription() != null && object.getDescription().toLowerCase().contains(queryString.toLowerCase())));
    }

    /**
     * Returns null when no item has itemId.
     */
    private ItemObject getItemObject(long itemId) {
        // Stays null when the cursor is null, has no row or throws an SQLException.
        ItemObject object = null;
        Cursor c = null;
        try {
            c = itemsDBHelper.getItem(itemId);
            if (c != null && c.moveToFirst()) {
                // Only a flag column holding exactly 1 reads as true. A 0, or any other value such
                // as 2, reads as false.
                object = new ItemObject(c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("name")),
                        c.getString(c.getColumnIndexOrThrow("alias")),
                        c.getInt(c.getColumnIndexOrThrow("caughtSight")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isBird")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isButterfly")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isInsect")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isWoody")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isShrub")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isVine")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isHerb")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isNative")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isEdible")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isFavorite")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("isRecognizable")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("hasCoverPhoto")) == 1,
                        c.getString(c.getColumnIndexOrThrow("description")),
                        c.getString(c.getColumnIndexOrThrow("image")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return object;
    }

    /**
     * Touches are only observed, for tap and long-press detection.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        // Returning false leaves scrolling and the rows' own click handling to the RecyclerView.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * RecyclerView calls this only after an intercept returns true, which never happens here.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void myToggleSelection(int idx) {
        // idx is the row's layout position. Example: after toggling three different rows the title
        // reads "3 selected".
        catchSightRecyclerViewAdapter.toggleSelection(idx);
        mActionMode.setTitle(catchSightRecyclerViewAdapter.getSelectedItemCount() + " " + getString(R.string.selected));
    }

    /**
     * Runs the selection mode that onLongPress starts. Its menu offers only deletion, and closing
     * it undoes the selection state.
     */
    private ActionMode.Callback mCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actions_menu, menu);
            // Sightings are only deleted here.
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_delete_cover_photo).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False reports that the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The mode stays open while the dialog is up, so Cancel keeps the selection as it was.
            if (item.getItemId() == R.id.action_delete) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_warning_red_24dp)
                        .setTitle(getString(R.string.deleteConfirmation))
                        .setMessage(getString(R.string.delete_selected_items))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the rows go; a photo file may be shared by other sightings.
                                for (int position : catchSightRecyclerViewAdapter.getSelectedItems()) {
                                    // The positions refer to the current adapter. The rows are
                                    // deleted by row id before fillData replaces that adapter, so
                                    // every position still points to its sighting.
                                    catchSightDBHelper.deleteCatchSight(catchSightRecyclerViewAdapter.getCatchSightObject(position).getRowId());
                                }
                                // Finishing the mode first clears the selection on the old adapter
                                // and shows the action bar. fillData then reloads without the
                                // deleted rows, and the host is asked to rebuild the other pages.
                                mActionMode.finish();
                                fillData();
                                requestRefresh();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so the next long press can open a new mode and taps stop toggling rows.
            mActionMode = null;
            catchSightRecyclerViewAdapter.clearSelections();
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    };

    private class CatchSightGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // While the delete mode runs, a tap adds a row to the selection or takes it out.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Outside the selection mode, and over empty space, a tap does nothing in this
            // listener.
            if (view != null && mActionMode != null) {
                myToggleSelection(recyclerView.getChildLayoutPosition(view));
            }
            // onSingleTapConfirmed fires only once a double tap has been ruled out, so toggles
            // come with a short delay.
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // A long press on empty space, or while the mode is already open, is ignored.
            if (view == null || mActionMode != null) {
                return;
            }
            // The action bar is hidden while the mode shows, and onDestroyActionMode shows it
            // again.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mCallback);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            // The pressed row becomes the first selection, so the title starts at "1 selected".
            myToggleSelection(recyclerView.getChildLayoutPosition(view));
        }
    }
}
