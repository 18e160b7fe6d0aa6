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

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files in the app's db folder and returns the picked name to the host activity, which
 * must implement DBFileSelectedListener.
 */
public class DBFilesRecyclerViewDialogFragment extends DialogFragment {

	/*
	* This is the DialogFragment which asks the user to pick a database file
	* to load.
	* */
	
	//This is the interface whereby user selection is returned.
	public interface DBFileSelectedListener {
		void onDBFileSelected(String fileName);
	}
	
	//These will be added to the list.
	private final List<String> fileNameList = new ArrayList<>();
	
	private RecyclerView recyclerView;

	private RecyclerView.LayoutManager mLayoutManager;
	
	public DBFilesRecyclerViewDialogFragment() {
		//Empty constructor is required
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.db_file_rv_dialog_frag, container, false);

		// Must run before the dialog gets its content, which happens after onCreateView returns.
		// Requesting a window feature later throws.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		recyclerView = v.findViewById(R.id.file_recycler_view);

		//Load file names for display.
		fillData();

		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first show this runs again after onCreateView, so the list is re-read from disk each
		// time the dialog resumes.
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

	//Let the user pick one from the names of all files in this
	//application's db folder.
	private void fillData() {
		//Clear list of file names before loading.
		fileNameList.clear();

		//Pick up the file name of all files in the db folder.
		File thisAppDbDir;
		// Any failure here is logged and leaves the list empty. That includes a null directory
		// when no storage is mounted and a null listing.
		try {
			thisAppDbDir = getThisAppDbDir();
			if (!thisAppDbDir.exists()) {
				//This must always exist, although it might not have any files.
				thisAppDbDir.mkdirs();
			}

			//List all files.
			File filelist[] = thisAppDbDir.listFiles();

			//Pull out the names only, without the directory.
			for (File file : filelist) {
				String fName = file.getName();
				fileNameList.add(fName);
			}
		} catch (Exception e) {
			Log.e("FilePicker", e.toString());
		}

		setRecyclerViewLayoutManager();
		DBFilesRecyclerViewDialogAdapter rv_adapter = new DBFilesRecyclerViewDialogAdapter(fileNameList, new DBFilesRecyclerViewDialogAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(String fileName) {
				((DBFileSelectedListener)getActivity()).onDBFileSelected(fileName);
				DBFilesRecyclerViewDialogFragment.this.dismiss();
			}
		});

		recyclerView.setAdapter(rv_adapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/*
		* Adjust the number of grid columns.
		* This event is fired when screen orientation change.
		 */

		//Set Layout Manager depending on Orientation
		fillData();
	}

	private void setRecyclerViewLayoutManager() {
		int scrollPosition = 0;

		// If a layout manager has already been set, get current scroll position.
		if (recyclerView.getLayoutManager() != null) {
			// The cast holds because this method only ever installs a GridLayoutManager. The old
			// position carries over to the new one.
			scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		}

		// Portrait gives one column. Landscape or an undefined orientation gives two.
		if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			mLayoutManager = new GridLayoutManager(getActivity(), 1);
		} else {
			mLayoutManager = new GridLayoutManager(getActivity(), 2);
		}
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.scrollToPosition(scrollPosition);
	}

	private int getOrientation() {
		return getActivity().getResources().getConfiguration().orientation;
	}

	private File getThisAppDbDir() {
		File dir;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android Q on, the folder sits under the app-specific external directory. Older
			// versions use the shared external storage root.
			dir = new File(getActivity().getExternalFilesDir(null) + "/com.minotor.birdsillustration/db");
			//Ensure that those directories exist
			if (!dir.exists()) {
				//mkdirs will create all the missing parent directories as well.
				dir.mkdirs();
			}
		} else {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				dir = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/db");

				//Ensure that those directories exist
				if (!dir.exists()) {
					//mkdirs will create all the missing parent directories as well.
					dir.mkdirs();
				}
			} else {
				//Let the user know that there's no sdcard mounted.
				Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_sdcard_mounted),
						Snackbar.LENGTH_LONG).show();
				// The caller gets null after the message is shown.
				return null;
			}
		}
		return dir;
	}
}
