/*
 * Shows the user's recorded sightings as swipeable pages, chosen by a time bucket or a bird class
 * from the arguments and narrowed by an optional text query. onCreateView opens the sightings
 * database adapter, reads the arguments and calls initialisePaging. initialisePaging reads every
 * matching sighting row, joins each row to its item through a separate items lookup, filters the
 * result into child pages and installs them in a new adapter on the ViewPager. onResume runs
 * initialisePaging again, so the pager is rebuilt from the database each time the fragment
 * resumes. PageListener then keeps the "n/total" indicator and the static selected file name and
 * description in step with the shown page.
 */
package com.minotor.birdsillustration;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.minotor.birdsillustration.database.CatchSightDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CatchSightViewPagerFragment extends Fragment {
	private static final String TAG = "GoalTop100";
	private final static String FRAGPOSITION = "FragmentPosition";
	private final static String QUERYSTRING = "QueryString";
	/**
	 * Starts as the cursor row count, then becomes the number of pages left after filtering; both
	 * the indicator and PageListener divide by this final value.
	 */
	private int catchSightSize;
	/**
	 * callFrom keeps "" when no arguments are given, so neither the "timing" nor the
	 * "classification" branch matches and every sighting is paged unfiltered.
	 */
	private String queryString, fragSubject, callFrom="";
	/**
	 * Each instance keeps its own list, page count and views; its own PageListener reads them.
	 */
	private ArrayList<CatchSightObject> catchSightObjectList = new ArrayList<>();
	private TextView pageIndicator, fragSubjectTV;
	private ImageView deleteButton;
	private ViewPager pager;
	private int mFragmentPosition;
	private Cursor catchSightCursor;
	private CommonPagerAdapter mPagerAdapter;
	private CatchSightDBAdapter catchSightDBHelper;
	private View rootView;
	/**
	 * Static, so every instance of this fragment shares one value; whichever instance last set it
	 * wins.
	 */
	private static String mediaFileName, thisDescription;
	private static final String IMAGEFILENAME = "ImageFileName";
	private static final String DESCRIPTION = "Description";
	/**
	 * Static, and resolved again on each onCreateView.
	 */
	private static File catchSightPhotoDir;
 
 	public CatchSightViewPagerFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.common_viewpager, container, false);

		pageIndicator = rootView.findViewById(R.id.pageindicator);
		fragSubjectTV = rootView.findViewById(R.id.fragSubject);
		
		deleteButton = rootView.findViewById(R.id.deleteIcon);
		deleteButton.setVisibility(View.GONE);
		
		// One adapter per view; getItemObject opens its own separate items adapter for each
		// lookup.
		catchSightDBHelper = new CatchSightDBAdapter(getActivity());
		// Opened here and closed in onDestroyView, so it stays open across every onResume rebuild.
		catchSightDBHelper.open();
		
		if(getArguments() != null) {
			callFrom = getArguments().getString("FROM");
			mFragmentPosition = getArguments().getInt(FRAGPOSITION);
			queryString = getArguments().getString(QUERYSTRING);
		} else {
			mFragmentPosition = 0;
			queryString = "";
		}

		// Resolving the directory also creates it when it is missing.
		catchSightPhotoDir = getCatchSightPhotoDir();
	
		try {
			// pager is first assigned inside initialisePaging, so the listener can only be
			// attached after this call.
			initialisePaging();
			PageListener pageListener = new PageListener();
			pager.addOnPageChangeListener(pageListener);
		} catch(OutOfMemoryError e) {
			Log.e(TAG, e.toString());
		}
		
		// Any other caller leaves the subject text as the layout supplied it.
		if(callFrom.equalsIgnoreCase("timing")) {
			fragSubjectTV.setText(getFragSubjectTiming(mFragmentPosition));
		} else if(callFrom.equalsIgnoreCase("classification")) {
			fragSubjectTV.setText(getFragSubjectClassification(mFragmentPosition));
		}
		
		return rootView;
	}
	
	public void onCreate(Bundle savedInstanceState) {	    	
    	super.onCreate(savedInstanceState);
	}
	
	/**
	 * Maps positions 0 to 8 onto time-bucket labels; any other position gets the all-items label,
	 * the same as 8. A non-empty query is appended after a dash, e.g. position 2 with query
	 * "heron" gives the last-year label followed by "-heron".
	 */
	private String getFragSubjectTiming(int position) {
		switch(position) {
		case 0:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.earlier) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.earlier);
			}
			break;
		case 1:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.year_before_last_year) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.year_before_last_year);
			}
			break;
		case 2:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.last_year) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.last_year);
			}
			break;
		case 3:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.this_year) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.this_year);
			}
			break;
		case 4:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.last_6month) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.last_6month);
			}
			break;
		case 5:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.last_3month) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.last_3month);
			}
			break;
		case 6:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.last_month) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.last_month);
			}
			break;
		case 7:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.this_month) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.this_month);
			}
			break;
		case 8:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.all_items) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.all_items);
			}
			break;
		default:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.all_items) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.all_items);
			}
			break;
		}
		
		return fragSubject;
	}

	/**
	 * Same labelling for classification pages: 0 to 4 are bird groups, 5 and any other position
	 * give the all-items label, with the same "-query" suffix rule.
	 */
	private String getFragSubjectClassification(int position) {
		switch(position) {
		case 0:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.waterbirds) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.waterbirds);
			}
			break;
		case 1:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.landbirds) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.landbirds);
			}
			break;
		case 2:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.common) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.common);
			}
			break;
		case 3:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.endemicspecies) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.endemicspecies);
			}
			break;
		case 4:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.endemicsubspecies) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.endemicsubspecies);
			}
			break;
		case 5:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.all_items) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.all_items);
			}
			break;
		default:
			if(queryString != null && queryString.length()>0) {
				fragSubject = getString(R.string.all_items) + "-" + queryString;
			} else {
				fragSubject = getString(R.string.all_items);
			}
			break;
		}
		
		return fragSubject;
	}

	private void initialisePaging() {
		// The timing position picks the cursor query; classification and any other caller start
		// from all sightings and filter later in memory.
		catchSightCursor = null;
        
		try {
			if(callFrom.equalsIgnoreCase("timing")) {
				switch(mFragmentPosition) {
				case 0:
					catchSightCursor = catchSightDBHelper.getCatchSightEarlier();
					break;
				case 1:
					catchSightCursor = catchSightDBHelper.getCatchSightYearBeforeLastYear();
					break;
				case 2:
					catchSightCursor = catchSightDBHelper.getCatchSightLastYear();
					break;
				case 3:
					catchSightCursor = catchSightDBHelper.getCatchSightThisYear();
					break;
				case 4:
					catchSightCursor = catchSightDBHelper.getCatchSightLast6Month();
					break;
				case 5:
					catchSightCursor = catchSightDBHelper.getCatchSightLast3Month();
					break;
				case 6:
					catchSightCursor = catchSightDBHelper.getCatchSightLastMonth();
					break;
				case 7:
					catchSightCursor = catchSightDBHelper.getCatchSightThisMonth();
					break;
				case 8:
					catchSightCursor = catchSightDBHelper.getAllCatchSight();
					break;
				default:
					catchSightCursor = catchSightDBHelper.getAllCatchSight();
					break;
				}
			} else {
				catchSightCursor = catchSightDBHelper.getAllCatchSight();
			}
			
			// Count taken before iteration; the loop runs exactly this many times, one sighting
			// per row.
			catchSightSize = catchSightCursor.getCount();
			
			catchSightObjectList.clear();
			
			// Skips the loop for an empty result, leaving the list cleared and later giving zero
			// pages.
			if(catchSightSize > 0 && catchSightCursor.moveToFirst()) {
				for(int i = 0; i < catchSightSize; i++) {
					long catchSightId = catchSightCursor.getLong(catchSightCursor.getColumnIndexOrThrow("_id"));
					long itemId = catchSightCursor.getLong(catchSightCursor.getColumnIndexOrThrow("itemId"));
					String description = catchSightCursor.getString(catchSightCursor.getColumnIndexOrThrow("description"));
					double latitude = catchSightCursor.getDouble(catchSightCursor.getColumnIndexOrThrow("latitude"));
					double longitude = catchSightCursor.getDouble(catchSightCursor.getColumnIndexOrThrow("longitude"));
					double altitude = catchSightCursor.getDouble(catchSightCursor.getColumnIndexOrThrow("altitude"));
					String image = catchSightCursor.getString(catchSightCursor.getColumnIndexOrThrow("image"));
					String dateTime = catchSightCursor.getString(catchSightCursor.getColumnIndexOrThrow("dateTime"));
		
					// Each row triggers its own items query through getItemObject; this is a null
					// item when the item id has no row.
					CatchSightObject object = new CatchSightObject(catchSightId, getItemObject(itemId), dateTime, latitude, longitude, altitude, description, image);
					catchSightObjectList.add(object);
					 
					// Advances only while rows remain, so the cursor never moves past the last row
					// during the counted loop.
					if(!catchSightCursor.isLast())	catchSightCursor.moveToNext();
				}
			}
		} catch(Exception e) {
			// Any failure while reading stops the loop and keeps the rows read so far; the cursor
			// is still closed below.
			e.printStackTrace();
		} finally {
			if(catchSightCursor != null) catchSightCursor.close();
		}

		List<Fragment> fragments = new ArrayList<>();
		fragments.clear();
		
		// Timing cursors are already limited by date, so only the text query filters here.
		if(callFrom.equalsIgnoreCase("timing")) {
			if(queryString != null && queryString.length()>0) {
				for(int i = 0; i < catchSightSize; i++) {
					if(isQueryCatchSight(catchSightObjectList.get(i)))
						fragments.add(CatchSightFragment.newInstance(catchSightObjectList.get(i)));
				}
				
				catchSightSize = fragments.size(); 
			} else {
				for(int i = 0; i < catchSightSize; i++) {
					fragments.add(CatchSightFragment.newInstance(catchSightObjectList.get(i)));
				}
			}
		} else if(callFrom.equalsIgnoreCase("classification")) {
	    		// Classification cursors hold all sightings, so the position selects the item flag
	    		// to test here, with the query as an extra condition when present.
	    		switch(mFragmentPosition) {
	    		case 0:
	    			for(CatchSightObject object : catchSightObjectList) {
	    				if(queryString != null && queryString.length()>0) {
	    					if(object.getItemObject().isWaterBirds() && isQueryCatchSight(object)) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				} else {
	    					if(object.getItemObject().isWaterBirds()) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				}
	    			}
	
	    			break;
	    		case 1:
	    			for(CatchSightObject object : catchSightObjectList) {
	    				if(queryString != null && queryString.length()>0) {
	    					if(object.getItemObject().isLandBirds() && isQueryCatchSight(object)) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				} else {
	    					if(object.getItemObject().isLandBirds()) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				}
	    			}
	
	    			break;
	    		case 2:
	    			for(CatchSightObject object : catchSightObjectList) {
	    				if(queryString != null && queryString.length()>0) {
	    					if(object.getItemObject().isCommon() && isQueryCatchSight(object)) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				} else {
	    					if(object.getItemObject().isCommon()) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				}
	    			}
	
	    			break;
	    		case 3:
	    			for(CatchSightObject object : catchSightObjectList) {
	    				if(queryString != null && queryString.length()>0) {
	    					if(object.getItemObject().isEndemicSpecies() && isQueryCatchSight(object)) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				} else {
	    					if(object.getItemObject().isEndemicSpecies()) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				}
	    			}
	
	    			break;
	    		case 4:
	    			for(CatchSightObject object : catchSightObjectList) {
	    				if(queryString != null && queryString.length()>0) {
	    					if(object.getItemObject().isEndemicSubspecies() && isQueryCatchSight(object)) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				} else {
	    					if(object.getItemObject().isEndemicSubspecies()) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				}
	    			}
	
	    			break;
	    		// Position 5 and any other position apply no class test, only the optional query.
	    		case 5:
	    			for(CatchSightObject object : catchSightObjectList) {
	    				if(queryString != null && queryString.length()>0) {
	    					if(isQueryCatchSight(object)) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				} else {
	    					fragments.add(CatchSightFragment.newInstance(object));
	    				}
	    			}
	    			
	    			break;
	    		default:
	    			for(CatchSightObject object : catchSightObjectList) {
	    				if(queryString != null && queryString.length()>0) {
	    					if(isQueryCatchSight(object)) {
	    						fragments.add(CatchSightFragment.newInstance(object));
	    					}
	    				} else {
	    					fragments.add(CatchSightFragment.newInstance(object));
	    				}
	    			}	
	
	    			break;
	    		}
	    }
		
		// A new adapter over a new fragment list on every call, including each onResume.
		mPagerAdapter = new CommonPagerAdapter(getChildFragmentManager(), fragments);
		pager = rootView.findViewById(R.id.commonViewPager);
		// Saving the pager state before replacing the adapter and restoring it after keeps the
		// user on the same page instead of returning to the first one on each rebuild.
		Parcelable state = pager.onSaveInstanceState();
		pager.setAdapter(mPagerAdapter);
		pager.onRestoreInstanceState(state);
	  
		// Final page count after filtering, e.g. 12 sightings of which 3 are water birds gives 3.
		catchSightSize = fragments.size();

		// An empty pager shows "0/0"; otherwise the current index is one-based, e.g. index 2 of 5
		// shows "3/5".
		if(catchSightSize == 0) {
			pageIndicator.setText("0" + "/" + String.valueOf(catchSightSize));
		} else {
			pageIndicator.setText(String.valueOf(pager.getCurrentItem() + 1) + "/" + String.valueOf(catchSightSize));
		}
		
		// Only the first page sets the file name here, because onPageSelected fires only when the
		// page changes.
		if(catchSightSize > 0) {
			if(pager.getCurrentItem() == 0) {
				// Read from the image file name that the page fragment stores in its arguments
				// under IMAGEFILENAME.
				mediaFileName = fragments.get(0).getArguments().getString(IMAGEFILENAME);
			}
		}
	 }

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the pages from the database each time the fragment resumes, including straight
		// after onCreateView.
		initialisePaging();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onDestroyView() {
		super.onDestroyView();
		
		// Closes the adapter opened in onCreateView, pairing one open with one close per view.
		if(catchSightDBHelper != null)
			catchSightDBHelper.close();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Non-static inner class, because it starts the viewer through the enclosing fragment's
	 * startActivity. Calls arrive in order: the constructor connects, the connected callback
	 * starts the scan of the file, and the completion callback opens the result and disconnects.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			// Scanning cannot start until onMediaScannerConnected is called back.
			mMs.connect();
		}

		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		public void onScanCompleted(String path, Uri uri) {
			// The scan gives no uri for a file it cannot index, e.g. in app-private storage.
			if(uri != null) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}
			// Disconnects whether or not a viewer was opened, ending the connection after its
			// single scan.
			mMs.disconnect();
		}

	}

	 /**
	  * Reads this fragment's own fields; the position it gets is a pager position, so the page's
	  * own arguments give its sighting, which a filter may have moved.
	  */
	 private class PageListener extends ViewPager.SimpleOnPageChangeListener {

	        public void onPageSelected(int position) {
	            // Position is zero-based, e.g. position 0 of 4 pages shows "1/4".
	            pageIndicator.setText(String.valueOf(position + 1) + "/" + String.valueOf(catchSightSize));
	            // Reads from the page's own arguments, since the pager position does not match an
	            // index in catchSightObjectList once filtering has dropped entries.
	            mediaFileName = mPagerAdapter.getItem(position).getArguments().getString(IMAGEFILENAME);
	            thisDescription = mPagerAdapter.getItem(position).getArguments().getString(DESCRIPTION);
	        }
	    }

	/**
	 * Case-insensitive substring match against the item name, the alias, the item description or
	 * the sighting description; a null field is skipped, and any one match is enough. For example,
	 * query "EGR" matches name "Little Egret". Callers invoke it only with a non-empty query.
	 */
	private boolean isQueryCatchSight(CatchSightObject object) {
		return (object.getItemObject().getName() != null && (object.getItemObject().getName().toLowerCase().contains(queryString.toLowerCase()))
				|| (object.getItemObject().getAlias() != null && (object.getItemObject().getAlias().toLowerCase().contains(queryString.toLowerCase())))
				|| (object.getItemObject().getDescription() != null && object.getItemObject().getDescription().toLowerCase().contains(queryString.toLowerCase()))
				|| (object.getDescription() != null && object.getDescription().toLowerCase().contains(queryString.toLowerCase())));
	}

	private File getCatchSightPhotoDir() {
		/*
		 * Getting the user's sdcard Photo home
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File filesDir = getActivity().getExternalFilesDir(null);
			File folder = new File(filesDir + "/com.minotor.birdsillustration/CatchSight");

			if (!folder.exists()) {
				folder.mkdirs();

			}
			return folder;
		}
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File folder = new File(Environment.getExternalStorageDirectory()
					+ "/com.minotor.birdsillustration/CatchSight");

			if (!folder.exists()) {
				folder.mkdirs();
			}

			return folder;
		} else {
			return null;
		}
	}

	/**
	 * Opens and closes its own items adapter on every call, so a list of N sightings makes N
	 * separate item queries.
	 */
	private ItemObject getItemObject(long itemId)  {		
		ItemObject object = null;
		
		ItemsDBAdapter itemsDBHelper = new ItemsDBAdapter(getActivity());
		itemsDBHelper.open();
		
		Cursor c = null;
		
		try {
			c = itemsDBHelper.getItem(itemId);
			
			// Only the first row is used; no row or a SQLException leaves the result null.
			if(c != null && c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndexOrThrow("_id"));
				String name = c.getString(c.getColumnIndexOrThrow("name"));
				String alias = c.getString(c.getColumnIndexOrThrow("alias"));
				Integer caughtSight = c.getInt(c.getColumnIndexOrThrow("caughtSight"));
				String description = c.getString(c.getColumnIndexOrThrow("description"));
				String image = c.getString(c.getColumnIndexOrThrow("image"));
				Integer isBird = c.getInt(c.getColumnIndexOrThrow("isBird"));
				Integer isButterfly = c.getInt(c.getColumnIndexOrThrow("isButterfly"));
				Integer isInsect = c.getInt(c.getColumnIndexOrThrow("isInsect"));
				Integer isWoody = c.getInt(c.getColumnIndexOrThrow("isWoody"));
				Integer isShrub = c.getInt(c.getColumnIndexOrThrow("isShrub"));
				Integer isVine = c.getInt(c.getColumnIndexOrThrow("isVine"));
				Integer isHerb = c.getInt(c.getColumnIndexOrThrow("isHerb"));
				Integer isNative = c.getInt(c.getColumnIndexOrThrow("isNative"));
				Integer isEdible = c.getInt(c.getColumnIndexOrThrow("isEdible"));
				Integer isFavorite = c.getInt(c.getColumnIndexOrThrow("isFavorite"));
				Integer isRecognizable = c.getInt(c.getColumnIndexOrThrow("isRecognizable"));
				Integer hasCoverPhoto = c.getInt(c.getColumnIndexOrThrow("hasCoverPhoto"));
				
				// Flags are stored as integers and only the value 1 becomes true, e.g. 0 or 2 both
				// give false.
				object = new ItemObject(id, name, alias, caughtSight==1, isBird==1, isButterfly==1, isInsect==1, isWoody==1, isShrub==1, isVine==1, isHerb==1, isNative==1, isEdible==1, isFavorite==1, isRecognizable==1, hasCoverPhoto==1, description, image);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if(c != null) c.close();
			// Closed in finally, so the adapter is released even when the query fails.
			itemsDBHelper.close();
		}
		
		return object;
	}
}
