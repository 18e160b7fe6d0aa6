/*
 * Hosts a ViewPager of nine pages, one per time range from earlier years through this month plus
 * an all-items page. Each page is a CatchSightTimingRecyclerViewFragment given its page index and
 * the query string from this fragment's arguments. The titles are built in onCreate and their
 * count sets the page count, so title order is page order. The selected page index is saved to
 * shared preferences on each page change and read back when the view is created, with the
 * all-items page, index 8, as the default.
 */
package com.minotor.birdsillustration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minotor.birdsillustration.database.CatchSightDBAdapter;

import java.util.ArrayList;
import java.util.List;

public class CatchSightTimingRecyclerViewPagerFragment extends Fragment {

    private static final String FRAGPOSITION = "FragmentPosition";
    private static final String QUERYSTRING = "QueryString";
    private String queryString;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager4PV mViewPager;
    protected final List<String> fragmentTitleList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        CatchSightDBAdapter databaseAdapter =  new CatchSightDBAdapter(getActivity());
        databaseAdapter.open();
        databaseAdapter.close();

        // Cleared first so that a repeated onCreate on this instance does not append a second set
        // of titles.
        fragmentTitleList.clear();
        // Index i here is the page position i that getItem and getPageTitle receive.
        fragmentTitleList.add(0, getResources().getString(R.string.earlier));
        fragmentTitleList.add(1, getResources().getString(R.string.year_before_last_year));
        fragmentTitleList.add(2, getResources().getString(R.string.last_year));
        fragmentTitleList.add(3, getResources().getString(R.string.this_year));
        fragmentTitleList.add(4, getResources().getString(R.string.last_6month));
        fragmentTitleList.add(5, getResources().getString(R.string.last_3month));
        fragmentTitleList.add(6, getResources().getString(R.string.last_month));
        fragmentTitleList.add(7, getResources().getString(R.string.this_month));
        fragmentTitleList.add(8, getResources().getString(R.string.all_items));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.viewpager_main, container,false);

        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Without arguments queryString stays null, and each page then receives null.
        if(getArguments() != null){
            queryString = getArguments().getString(QUERYSTRING, "");
        }

        mViewPager = root.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.getAdapter().notifyDataSetChanged();
        // Restores the page that was last viewed, scrolling to it smoothly.
        mViewPager.setCurrentItem(getCurrentPosition(), true);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Saved on every selection, so the next onCreateView opens on this page.
                setCurrentPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        return root;
    }

    protected void setCurrentPosition(int currentPosition){
        // The same preferences file and key are used by getCurrentPosition, so the two must change
        // together.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("BIRDSILLUSTRATION", Context.MODE_PRIVATE);
        sharedPrefs.edit().putInt("CURRENTPOSITIONTIME", currentPosition).apply();
    }

    protected int getCurrentPosition(){
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("BIRDSILLUSTRATION", Context.MODE_PRIVATE);
        // The default 8 is the all-items page, used until a page has been selected once.
        return sharedPrefs.getInt("CURRENTPOSITIONTIME", 8);
    }

    /**
     * Page factory used by getItem. A subclass can override it to supply another page of this
     * type.
     */
    protected CatchSightTimingRecyclerViewFragment newPage(){
        return new CatchSightTimingRecyclerViewFragment();
    }

    /**
     * The state adapter destroys pages that go off screen, keeping only their saved state, which
     * suits nine list pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position){
            // Builds a new page on each call, carrying its position and the current query string
            // in its arguments.
            CatchSightTimingRecyclerViewFragment fragment = newPage();
            Bundle args = new Bundle();
            args.putInt(FRAGPOSITION, position);
            args.putString(QUERYSTRING, queryString);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the title list, nine after onCreate.
            if (fragmentTitleList != null){
                return fragmentTitleList.size();
            } else {
                return 0;
            }
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as stale, so notifyDataSetChanged rebuilds all pages through
            // getItem instead of reusing existing ones.
            return POSITION_NONE;
        }
    }
}
