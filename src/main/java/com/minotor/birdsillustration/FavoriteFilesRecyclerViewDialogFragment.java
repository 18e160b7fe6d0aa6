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
 * The same picker as the db one, but for the Favorite folder. It reuses the db adapter for its
 * rows.
 */
public class FavoriteFilesRecyclerViewDialogFragment extends DialogFragment {

	/*
	* This is the DialogFragment which asks the user to pick a favorite to view.
	* */
	
	//This is the interface whereby user selection is returned.
	public interface FavoriteFileSelectedListener {
		void onFavoriteFileSelected(String fileName);
	}
	
	//These will be added to the list.
	private final List<String> fileNameList = new ArrayList<>();
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager mLayoutManager;

	public FavoriteFilesRecyclerViewDialogFragment() {
		//Empty constructor is required
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.favorite_file_rv_dialog_frag, container, false);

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
		// This also runs after onCreateView on first show. The list is cleared first, so names are
		// never duplicated.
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
	//application's Favorite folder.
	private void fillData() {
		//Clear list of file names before loading.
		fileNameList.clear();

		//Pick up the file name of all files in the Favorite folder.
		File favoriteFiles[];
		// No exists check is needed because getThisAppFavoriteDir creates the folder. A null
		// directory or listing throws, is caught, and leaves the list empty.
		try {
			favoriteFiles = getThisAppFavoriteDir().listFiles();

			//Pull out the file names only, without the directory.
			for (File file: favoriteFiles) {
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
				((FavoriteFileSelectedListener)getActivity()).onFavoriteFileSelected(fileName);
				FavoriteFilesRecyclerViewDialogFragment.this.dismiss();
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
			// The cast holds because only a GridLayoutManager is ever installed here.
			scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		}

		// Portrait gives one column. Any other orientation gives two.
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
	
	private File getThisAppFavoriteDir() {
		File dir;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Q and later use app-specific external storage. Earlier versions write under the
			// shared external root, which must be mounted.
			dir = new File(getActivity().getExternalFilesDir(null) + "/com.minotor.birdsillustration/Favorite");
			//Ensure that those directories exist
			if (!dir.exists()) {
				//mkdirs will create all the missing parent directories as well.
				dir.mkdirs();
			}
		} else {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				dir = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/Favorite");
				//Ensure that those directories exist
				if (!dir.exists()) {
					//mkdirs will create all the missing parent directories as well.
					dir.mkdirs();
				}
			} else {
				//Let the user know that there's no sdcard mounted.
				Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_sdcard_mounted),
						Snackbar.LENGTH_LONG).show();
				// Returning null makes the listing call in fillData throw, and its catch logs it.
				return null;
			}
		}
		return dir;
	}
}
