/*
 * Looks up the item row whose name arrives in the FILENAME extra, then the image rows stored under
 * that row's _id, and sets the first image row's bitmap on the PhotoView. Both database adapters
 * are opened before the lookups and closed in the finally block, so they are released on every
 * path.
 */
package com.minotor.birdsillustration.classifier;

import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.minotor.birdsillustration.R;
import com.minotor.birdsillustration.UtilityClass;
import com.minotor.birdsillustration.database.ImagesDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

/**
 * Shows the cover photo of the item whose name comes in the extra FILENAME. The newest stored
 * image of that item is the one shown.
 */
public class ImageDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_dialog);

        PhotoView image = findViewById(R.id.image);
        String itemName = getIntent().getStringExtra("FILENAME");

        ItemsDBAdapter itemsDBAdapter = new ItemsDBAdapter(this);
        itemsDBAdapter.open();
        ImagesDBAdapter imagesDBAdapter = new ImagesDBAdapter(this);
        imagesDBAdapter.open();
        // Both cursors start as null before the try, so the finally block closes only the ones
        // that were actually opened.
        Cursor itemCursor = null;
        Cursor imageCursor = null;
        try {
            itemCursor = itemsDBAdapter.getItemFromName(itemName);
            // When no item has this name, the PhotoView is left without an image and the screen
            // still opens.
            if (itemCursor != null && itemCursor.moveToFirst()) {
                // The item's _id is the key its image rows are stored under.
                imageCursor = imagesDBAdapter.getImageByItemId(itemCursor.getLong(itemCursor.getColumnIndexOrThrow("_id")));
                if (imageCursor != null && imageCursor.moveToFirst()) {
                    // The first image row goes through UtilityClass.retrieveImageFromCursor and
                    // then UtilityClass.getImage to become the bitmap shown.
                    image.setImageBitmap(UtilityClass.getImage(UtilityClass.retrieveImageFromCursor(imageCursor)));
                }
            }
        } catch (Exception e) {
            // A failed lookup is only printed, and the activity stays open with no image.
            e.printStackTrace();
        } finally {
            // The cursors are closed before their adapters, in the reverse order of opening.
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (itemCursor != null) {
                itemCursor.close();
            }
            imagesDBAdapter.close();
            itemsDBAdapter.close();
        }
    }
}
