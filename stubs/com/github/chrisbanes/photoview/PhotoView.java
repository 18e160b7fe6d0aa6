/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView (the PhotoView library), which no
 * registry here serves. It is a plain ImageView with the layout constructors: it shows a bitmap
 * and takes clicks, without the library's pinch zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
}
