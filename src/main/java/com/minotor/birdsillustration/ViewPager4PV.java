/*
 * Adds no behaviour of its own to ViewPager: each constructor passes its arguments straight to the
 * matching ViewPager constructor.
 */
package com.minotor.birdsillustration;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager for pages that hold PhotoViews.
 */
public class ViewPager4PV extends ViewPager {

    public ViewPager4PV(Context context) {
        super(context);
    }

    public ViewPager4PV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
