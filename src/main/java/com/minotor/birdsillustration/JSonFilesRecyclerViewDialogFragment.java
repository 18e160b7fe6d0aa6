/*
 * Shows a dialog that lists the names of the files in the app's JSON folder. When a name is
 * tapped, it passes that name to the host activity and closes. The list is rebuilt by fillData
 * when the view is created, on each resume and on a configuration change, each time with a new
 * layout manager and adapter over the same name list. The tap handler casts the host activity to
 * JSonFileSelectedListener, so the host must implement it.
 */
package com.minotor.birdsillustration;

import android.content.res.Configuration;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JSonFilesRecyclerViewDialogFragment extends DialogFragment {

    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Reused across refills. fillData clears it first, so names are not repeated from one call to
     * the next.
     */
    private final List<String> fileNameList = new ArrayList<>();

    public interface JSonFileSelectedListener {
        void onJSonFileSelected(String jsonFileName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.json_file_rv_dialog_frag,
                container, false);

        // Asks the dialog window for no title bar, so the inflated layout fills it.
        getDialog().getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);

        recyclerView = rootView.findViewById(
                R.id.jsonfile_recycler_view);

        fillData();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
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

    /**
     * Any failure while listing is logged, such as a null folder when storage is unavailable or a
     * null listing. The list then keeps whatever names were added, possibly none, and the adapter
     * is still set.
     */
    private void fillData() {

        fileNameList.clear();

        File[] files = null;
        try {
            File thisAppJSonDir = getThisAppJSonDir();
            if (!thisAppJSonDir.exists()) {
                thisAppJSonDir.mkdirs();
            }
            files = thisAppJSonDir.listFiles();
            for (File f : files) {
                String jsonFileName = f.getName();
                fileNameList.add(jsonFileName);
            }
        } catch (Exception e) {
            Log.e("FilePicker", e.toString());
        }

        setRecyclerViewLayoutManager();

        JSonFilesRecyclerViewDialogAdapter adapter
            = new JSonFilesRecyclerViewDialogAdapter(fileNameList,
                new JSonFilesRecyclerViewDialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String item) {
                ((JSonFileSelectedListener) getActivity())
                    .onJSonFileSelected(item);
                JSonFilesRecyclerViewDialogFragment.this.dismiss();
            }
        });

        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fillData();
    }

    /**
     * Keeps the first fully visible position across a rebuild. The cast holds because this method
     * is the only place that sets a layout manager. Portrait gives one column and landscape gives
     * two.
     */
    private void setRecyclerViewLayoutManager() {

        int scrollPosition = 0;

        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = 
                ((GridLayoutManager) recyclerView.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
        }
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            mLayoutManager = new GridLayoutManager(getActivity(), 1);
        }
        else {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    private int getOrientation() {
        return getActivity().getResources()
            .getConfiguration().orientation;
    }

    /**
     * On Android 10 and up, the folder is under the app's external files directory. Below that, it
     * is under the shared storage root and is used only while that storage is mounted; otherwise
     * null is returned. A missing folder is created.
     */
    private File getThisAppJSonDir() {

        File jsonDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            jsonDir = new File(
                    getActivity().getExternalFilesDir(null)
                    + "/com.minotor.birdsillustration/json");
            if (!jsonDir.exists()) {
                jsonDir.mkdirs();
            }
        }
        else if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {

            jsonDir = new File(
                    Environment.getExternalStorageDirectory()
                    + "/com.minotor.birdsillustration/json");
            if (!jsonDir.exists()) {
                jsonDir.mkdirs();
            }
        }
        return jsonDir;
    }
}
