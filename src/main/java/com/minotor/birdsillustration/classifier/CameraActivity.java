package com.minotor.birdsillustration.classifier;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.ItemContentDialogFragment;
import com.minotor.birdsillustration.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Takes a photo with the camera app and lists what ImageActivity's model sees in it. No
 * EXTRA_OUTPUT is given, so the camera app returns only a small bitmap in the "data" extra.
 */
public class CameraActivity extends AppCompatActivity {

    private static final int CAMERA_REQUEST = 12;

    private Classifier classifier;
    /**
     * One thread, so the close in onDestroy always runs after the load.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private ImageView imageViewResult;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageViewResult = findViewById(R.id.imageViewResult);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    classifier = TensorFlowImageClassifier.create(getAssets(), ImageActivity.MODEL_PATH, ImageActivity.LABEL_PATH, ImageActivity.INPUT_SIZE);
                } catch (IOException e) {
                    throw new RuntimeException("Error initializing TensorFlow!", e);
                }
            }
        });

        // The camera is started once; a recreated screen keeps its state.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                classifier.close();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST && data != null) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            imageViewResult.setImageBitmap(photo);

            List<RecognitionItem> recognitionsList = new ArrayList<>();
            for (Classifier.Recognition rgn : classifier.recognizeImage(Bitmap.createScaledBitmap(photo, ImageActivity.INPUT_SIZE, ImageActivity.INPUT_SIZE, false))) {
                recognitionsList.add(new RecognitionItem(rgn.getTitle(), rgn.getConfidence()));
            }

            recyclerView.setAdapter(new RecognitionRecyclerViewAdapter(this, recognitionsList, new RecognitionRecyclerViewAdapter.MyAdapterListener() {
                @Override
                public void onCatchSightIconClick(RecognitionItem recognitionItem) {
                    // A sighting needs the photo's place and time, which only a gallery photo has.
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.save_from_gallery), Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onInfoIconClick(RecognitionItem recognitionItem) {
                    ItemContentDialogFragment.newInstance(CameraActivity.this, recognitionItem.getItemName()).show(getSupportFragmentManager(), "ITEMCONTENT");
                }

                @Override
                public void onGoogleIconClick(RecognitionItem recognitionItem) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, recognitionItem.getItemName());
                        startActivity(intent);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onWikiIconClick(RecognitionItem recognitionItem) {
                    try {
                        String url = "https://zh.wikipedia.org/wiki/".concat(URLEncoder.encode(recognitionItem.getItemName(), "UTF-8"));
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
    }
}
