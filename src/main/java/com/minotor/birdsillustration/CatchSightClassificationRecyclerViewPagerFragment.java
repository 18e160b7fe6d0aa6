package com.minotor.birdsillustration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Hosts a pager of class pages, the twin of CatchSightTimingRecyclerViewPagerFragment. Each page
 * gets its index and the query string.
 */
public class CatchSightClassificationRecyclerViewPagerFragment extends CatchSightTimingRecyclerViewPagerFragment {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The index of each title is the FRAGPOSITION its page receives, so the order must match
        // how pages read it. Index 5 is all items.
        fragmentTitleList.clear();
        fragmentTitleList.add(0, getResources().getString(R.string.waterbirds));
        fragmentTitleList.add(1, getResources().getString(R.string.landbirds));
        fragmentTitleList.add(2, getResources().getString(R.string.common));
        fragmentTitleList.add(3, getResources().getString(R.string.endemicspecies));
        fragmentTitleList.add(4, getResources().getString(R.string.endemicsubspecies));
        fragmentTitleList.add(5, getResources().getString(R.string.all_items));
    }

    @Override
    protected CatchSightTimingRecyclerViewFragment newPage(){
        return new CatchSightClassificationRecyclerViewFragment();
    }

    @Override
    protected void setCurrentPosition(int currentPosition){
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("BIRDSILLUSTRATION", Context.MODE_PRIVATE);
        sharedPrefs.edit().putInt("CURRENTPOSITIONCLASS", currentPosition).apply();
    }

    @Override
    protected int getCurrentPosition(){
        // Page 5 (all items) on first use.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("BIRDSILLUSTRATION", Context.MODE_PRIVATE);
        return sharedPrefs.getInt("CURRENTPOSITIONCLASS", 5);
    }
}
