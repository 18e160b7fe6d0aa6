package com.minotor.birdsillustration.classifier;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.annotation.Nullable;

import com.minotor.birdsillustration.R;

/**
 * ImageActivity's screen for a photo taken with the camera app. No EXTRA_OUTPUT is given, so the
 * camera app returns only a small bitmap in the "data" extra. A camera photo has no place: saved
 * as a sighting, it is stored at 0, 0 with the time of capture.
 */
public class CameraActivity extends ImageActivity {

    private static final int CAMERA_REQUEST = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the camera's photo is classified here.
        findViewById(R.id.fab_camera).setVisibility(View.GONE);
        findViewById(R.id.fab_pick_image).setVisibility(View.GONE);

        // The camera is started once; a recreated screen keeps its state.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST && data != null) {
            originalBitmap = (Bitmap) data.getExtras().get("data");
            datePhotoTakenMilliSeconds = System.currentTimeMillis();
            photoDisplayName = datePhotoTakenMilliSeconds + ".jpg";
            showRecognitions();
        }
    }
}
