package com.minotor.birdsillustration;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.minotor.birdsillustration.database.ItemsDBAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemContentDialogFragment extends DialogFragment {

	/*
	* This is the DialogFragment to pop up when user clicks on an individual
	*  name.
	* */
	
	private final List<String> fileNameList = new ArrayList<>();
	
	private String itemName;
	private String itemAlias;
	private String itemDescription;
	private TextView itemNameTV;
	private TextView itemAliasTV;
	private TextView itemDescriptionTV;
	/**
	 * This is static, so every instance uses the context from the latest newInstance call. fillData
	 * opens the database with the fragment's own activity, since a dialog that the system restores
	 * never went through newInstance.
	 */
	private static Context mContext;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private View rootView;
	
	public static ItemContentDialogFragment newInstance(Context ctx, String name) {
		ItemContentDialogFragment frag = new ItemContentDialogFragment();
		mContext = ctx;
		Bundle args = new Bundle();
		// This key must match the one read back in onCreateView.
		args.putString("ITEMNAME", name);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 rootView = inflater.inflate(R.layout.item_content_dialog_frag, container, false);

		//Retrieve argument
		Bundle mArgs = getArguments();
		//Check the parms
		if (mArgs != null) {
			itemName = mArgs.getString("ITEMNAME", null);
		} else {
			itemName = null;
		}

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		itemNameTV = rootView.findViewById(R.id.name);
		itemAliasTV = rootView.findViewById(R.id.alias);
		itemDescriptionTV = rootView.findViewById(R.id.description);
		
		// Must come after the text views are found, since it writes to them straight away.
		fillData();

		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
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

	private void fillData() {
		//Set item name.
		itemNameTV.setText(itemName);
		
		ItemsDBAdapter db = new ItemsDBAdapter(getActivity());
		db.open();
		Cursor itemCursor = null;
		try {
			//Get corresponding item data from database.
			itemCursor = db.getItemFromName(itemName);
			// Only the first matching row is used. With no match, alias and description keep their
			// earlier values; on first load these are null and show as empty text.
			if ((itemCursor.getCount() > 0) && (itemCursor.moveToFirst())) {
				itemAlias = itemCursor.getString(itemCursor.getColumnIndexOrThrow("alias"));
				itemDescription = itemCursor.getString(itemCursor.getColumnIndexOrThrow("description"));
			} 
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The cursor and database are closed even when the query throws.
			if (itemCursor != null) {
				itemCursor.close();
			}
			db.close();
		}
		//Set item alias and description
		itemAliasTV.setText(itemAlias);
		itemDescriptionTV.setText(itemDescription);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		fillData();
	}
}
