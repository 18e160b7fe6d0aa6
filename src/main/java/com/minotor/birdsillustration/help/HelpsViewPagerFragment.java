/*
 * Hosts the help pages in a swipeable pager and remembers which page was last viewed. onCreate
 * fills two parallel lists, one of page fragments and one of their titles. The inner adapter reads
 * both lists by the same index, so entry n of one must match entry n of the other. onCreateView
 * attaches the adapter to the pager through the child fragment manager. It then jumps to the page
 * index kept in default shared preferences and writes each newly selected index back there.
 */
package com.minotor.birdsillustration.help;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minotor.birdsillustration.R;
import com.minotor.birdsillustration.ViewPager4PV;

import java.util.ArrayList;
import java.util.List;

public class HelpsViewPagerFragment extends Fragment {
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager4PV mViewPager;
	private SharedPreferences pf;
	private int currentPage;
	/**
	 * Pages in display order; getItem hands out these same instances, so each help fragment object
	 * is created once per host fragment.
	 */
	private List<Fragment> helpDocFragmentList = new ArrayList<Fragment>();
	private Doc_About docAbout = new Doc_About();
	private Doc_CatchSight docCatchSight = new Doc_CatchSight();
	private Doc_ImageButton docImageButton = new Doc_ImageButton();
	private Doc_Actionbar docActionbar = new Doc_Actionbar();
	private Doc_SearchMode docSearchMode = new Doc_SearchMode();
	private Doc_Mapview docMapview = new Doc_Mapview();
	private Doc_Favorite docFavorite = new Doc_Favorite();
	private List<String> docSubjectList = new ArrayList<String>();
	private Doc_Classifier docClassifier = new Doc_Classifier();
	private Doc_DefaultDB doc_defaultDB = new Doc_DefaultDB();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Here we setup the ViewPagers content. Pay attention to order!
		helpDocFragmentList.clear();
		helpDocFragmentList.add(docAbout);
		helpDocFragmentList.add(docImageButton);
		helpDocFragmentList.add(docActionbar);
		helpDocFragmentList.add(docSearchMode);
		helpDocFragmentList.add(docMapview);
		helpDocFragmentList.add(docCatchSight);
		helpDocFragmentList.add(docFavorite);
		helpDocFragmentList.add(docClassifier);
		helpDocFragmentList.add(doc_defaultDB);
		
		docSubjectList.clear();
		docSubjectList.add(getActivity().getResources().getString (R.string.aboutTitle));
		docSubjectList.add(getActivity().getResources().getString (R.string.image_button));
		docSubjectList.add(getActivity().getResources().getString (R.string.actionbarTitle));
		docSubjectList.add(getActivity().getResources().getString (R.string.searchModeTitle));
		docSubjectList.add(getActivity().getResources().getString (R.string.title_osm));
		docSubjectList.add(getActivity().getResources().getString (R.string.caughtSight) );
		docSubjectList.add(getActivity().getResources().getString (R.string.favorite));
		docSubjectList.add(getActivity().getResources().getString (R.string.birds_classifier));
		docSubjectList.add(getString(R.string.defaultDB));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.viewpager_main, container, false);

		// The child fragment manager ties the page fragments to this fragment rather than to the
		// activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		mViewPager = rootView.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.getAdapter().notifyDataSetChanged();
		
		// Restore the last viewed help page
		pf=PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The saved index defaults to 0, the about page; a stored 4, for example, opens the map
		// view page titled by title_osm.
		currentPage=pf.getInt("CURRENTPAGE", 0);
		mViewPager.setCurrentItem(currentPage);

	    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
         // apply() writes in the background, so the UI thread is not held up on each swipe.
         pf.edit().putInt("CURRENTPAGE",position).apply();
      }
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
      @Override
      public void onPageScrollStateChanged(int state) {
      }
	    });
		
		return rootView;
	}
	
	public  class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

        @Override
		public void restoreState(Parcelable state, ClassLoader loader){
			// No call for super(): saved pager state is ignored.
		}
		
		@Override
		public Fragment getItem(int position) {
				return helpDocFragmentList.get(position);
		}

		@Override
		public int getCount() {
		
			if (helpDocFragmentList != null)
				return helpDocFragmentList.size();
			else
				return 0;
		}

		@Override
		public int getItemPosition(Object obj){
			// POSITION_NONE tells the pager that every page has moved, so each
			// notifyDataSetChanged removes and re-adds all current pages.
			return POSITION_NONE;
		
		}
		
		@Override
		public CharSequence getPageTitle(int position) 
			{
			return docSubjectList.get(position);
		}
	}

	
	/**
	 * The lifecycle overrides below only pass through to the superclass.
	 */
	@Override
	public void onResume() {
		
	    super.onResume();
	}

	@Override
	public void onPause() {
		
	    super.onPause();
	}

	@Override
	public void onDestroy() {		
			
	    super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	
		// Both notify calls reach the same adapter, and because getItemPosition returns
		// POSITION_NONE, each call makes the pager rebuild its pages.
		super.onActivityResult(requestCode, resultCode, data);
		mViewPager.getAdapter().notifyDataSetChanged();
		mSectionsPagerAdapter.notifyDataSetChanged();
	}

}
