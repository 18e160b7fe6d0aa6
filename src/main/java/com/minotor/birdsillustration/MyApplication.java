package com.minotor.birdsillustration;

import android.app.Activity;
import android.app.Application;

/**
 * The Application that the manifest names. The ad service behind showAdIfAvailable() is not
 * rebuilt here: this is a plain stand-in with no ad ever available, so the listener is called
 * once, at once.
 */
public class MyApplication extends Application {

    /** Told when the ad step is over, whether or not an ad was shown. */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
        // No ad is ever available.
        onShowAdCompleteListener.onShowAdComplete();
    }
}
