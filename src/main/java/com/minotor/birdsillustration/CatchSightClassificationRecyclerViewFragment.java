package com.minotor.birdsillustration;

import android.database.Cursor;

/**
 * One page of CatchSightClassificationRecyclerViewPagerFragment: every sighting is loaded and the
 * page keeps those whose item is in its class, by FragmentPosition: 0 water birds, 1 land birds,
 * 2 common, 3 endemic species, 4 endemic subspecies, 5 and any other value all. The rest is the
 * timing page's.
 */
public class CatchSightClassificationRecyclerViewFragment extends CatchSightTimingRecyclerViewFragment {

    /**
     * Called after this fragment changes sightings, so the host can rebuild the pager.
     */
    public interface RefreshFragmentRequestedListener {
        void onRefreshFragmentRequested();
    }

    @Override
    protected Cursor getCatchSightCursor() {
        return catchSightDBHelper.getAllCatchSight();
    }

    @Override
    protected boolean isOnThisPage(CatchSightObject catchSightObject) {
        switch (mFragmentPosition) {
            case 0:
                return catchSightObject.getItemObject().isWaterBirds();
            case 1:
                return catchSightObject.getItemObject().isLandBirds();
            case 2:
                return catchSightObject.getItemObject().isCommon();
            case 3:
                return catchSightObject.getItemObject().isEndemicSpecies();
            case 4:
                return catchSightObject.getItemObject().isEndemicSubspecies();
            default:
                return true;
        }
    }

    @Override
    protected String getFrom() {
        return "classification";
    }

    @Override
    protected void requestRefresh() {
        ((RefreshFragmentRequestedListener) getActivity()).onRefreshFragmentRequested();
    }
}
