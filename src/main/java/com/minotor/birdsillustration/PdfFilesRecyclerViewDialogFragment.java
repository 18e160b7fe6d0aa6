/*
 * Shows a dialog listing the names of the files in the app's pdf folder, and passes the tapped
 * name back to the host activity. fillData empties the shared name list, rereads the folder, sets
 * a fresh layout manager and builds a new adapter. It runs when the view is created, again on
 * every resume and on each configuration change. The host activity must implement
 * PdfFileSelectedListener, because the click handler casts getActivity() to that interface.
 */
package com.minotor.birdsillustration;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfFilesRecyclerViewDialogFragment extends DialogFragment {

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView recyclerView;
    /**
     * Kept for the fragment's lifetime and cleared at the start of each fillData, so repeated
     * refreshes do not pile up duplicate names.
     */
    private final List<String> fileNameList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_file_rv_dialog_frag, container, false);
        // disable the title for the dialog fragment
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // This must be assigned before fillData runs, because fillData sets the layout manager and
        // adapter on it.
        recyclerView = view.findViewById(R.id.file_recycler_view);
        fillData();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display this runs right after onCreateView, so the folder is read twice; the
        // clear in fillData keeps the list correct.
        fillData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void fillData() {
        fileNameList.clear();
        // read the names of the files in this app's pdf dir
        try {
            File dir = getThisAppPdfDir();
            File[] listFiles = dir.listFiles();
            // If the folder is null or cannot be listed, the loop throws and the catch below logs
            // it, leaving the list empty so the dialog still opens.
            for (File file : listFiles) {
                String fileName = file.getName();
                fileNameList.add(fileName);
            }
        } catch (Exception e) {
            Log.e("FilePicker", e.toString());
        }
        setRecyclerViewLayoutManager();
        // A new adapter is built on every refresh rather than updating the old one, so it always
        // reflects the list just read.
        DBFilesRecyclerViewDialogAdapter adapter = new DBFilesRecyclerViewDialogAdapter(fileNameList, new DBFilesRecyclerViewDialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String fileName) {
                ((PdfFileSelectedListener) getActivity()).onPdfFileSelected(fileName);
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebuilding here lets the column count follow the new orientation.
        fillData();
    }

    private void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds because this method only ever installs a GridLayoutManager. The first
            // fully visible row is saved so the new manager can scroll back to it.
            scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        // Portrait shows one column; any other orientation shows two.
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            mLayoutManager = new GridLayoutManager(getActivity(), 1);
        } else {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    private int getOrientation() {
        Resources resources = getActivity().getResources();
        Configuration configuration = resources.getConfiguration();
        return (configuration.orientation);
    }

    @SuppressWarnings("deprecation")
    private File getThisAppPdfDir() {
        File dir;

        // On Android 10 and above the folder sits under the app-specific external files directory.
        // mkdirs creates it on first use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(getActivity().getExternalFilesDir(null) + "/com.minotor.birdsillustration/pdf");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            return dir;
        } else {
            // check if the sdcard mounted
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // Below Android 10 the same subpath is placed under the shared external storage
                // root, but only while that storage is mounted.
                dir = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/pdf");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return dir;
            } else {
                // The user is told there is no mounted storage, and null is returned; fillData's
                // catch then leaves the list empty.
                Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_sdcard_mounted), Snackbar.LENGTH_LONG).show();
                return null;
            }
        }
    }

    /**
     * Callback the host activity implements to receive the chosen file name.
     */
    public interface PdfFileSelectedListener {
        void onPdfFileSelected(String fileNameToOpen);
    }
}
