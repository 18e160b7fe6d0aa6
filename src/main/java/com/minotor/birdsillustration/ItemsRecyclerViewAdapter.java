/*
 * Binds a list of bird items to rows that show a thumbnail, a name, an alias, a shortened
 * description and a set of icon buttons. On each bind, the image table is queried by the item's
 * row id. A stored image is decoded on a background task and set only if the row still shows that
 * item; otherwise a category icon is shown with a gray tint. Every icon tap goes to the listener
 * given at construction, together with the bound item, so the host screen does the work. Selected
 * rows are tracked by position in a sparse map and shown through the row's activated state.
 */
package com.minotor.birdsillustration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minotor.birdsillustration.database.ImagesDBAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ItemsRecyclerViewAdapter extends RecyclerView.Adapter<ItemsRecyclerViewAdapter.ItemListRowHolder>{

    private static final String TAG = "ItemsRecyclerView";
    
    /**
     * Per adapter, so an adapter keeps no screen alive after its own is gone.
     */
    private Context mContext;
    
    private MyAdapterListener mListener;

    File[] imageFileArray;

    File thisAppPhotoDir;

    int imageReso = 240;

    /**
     * Held by reference, not copied, so changes the caller makes to the list show up after a
     * notify call; getItemCount and binding read it directly.
     */
    private List<ItemObject> itemObjectList;

    /**
     * Keys are adapter positions. A key is present only while its row is selected, so the map's
     * size is the selection count.
     */
    private SparseBooleanArray selectedItems;

    private Integer selectionIndex;

    private static final int AD_TYPE = 123;

    private static final int CONTENT_TYPE = 456;
    
    private SharedPreferences mPrefs;
    
    /**
     * Implemented by the host. Each method receives the item that was captured for the tapped row
     * at its last bind.
     */
    public interface MyAdapterListener {
    	void onFavoriteIconClick(ItemObject item);

    	void onWikiIconClick(ItemObject item);

    	void onLogCaughtSightIconClick(ItemObject item);
    	
    	void onThumbnailClick(ItemObject item);

    	void onImageIconClick(ItemObject item);

    	void onGoogleIconClick(ItemObject item);

    	void onCaughtSightIconClick(ItemObject item);
        
    	void onAddPhotoIconClick(ItemObject item);
        
    }

    /**
     * A null list is rejected at once because getItemCount and binding read it with no check. The
     * context is used later to open the image database and to load placeholder bitmaps.
     */
    public ItemsRecyclerViewAdapter(Context context, List<ItemObject> itemObjectList, MyAdapterListener listener) {

        if (itemObjectList == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.itemObjectList = itemObjectList;
        mContext = context;
        selectedItems = new SparseBooleanArray();
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return itemObjectList.size();
    }

    public ItemObject getItem(int position) {
        return itemObjectList.get(position);
    }

    public void addItem(ItemObject item, int position) {
        itemObjectList.add(item);
        notifyItemInserted(position);
    }

    /**
     * Flips one position. A selected position is deleted rather than stored as false, which keeps
     * the map size equal to the selection count; toggling 3 twice leaves the map empty. Only that
     * row is rebound, which redraws its activated state.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        }
        else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Any row may have been activated, so the whole list is rebound.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Copies the selected positions out in ascending order, since SparseBooleanArray keeps its
     * keys sorted. For example, toggling 7 and then 2 gives [2, 7].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
            new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    @Override
    public void onBindViewHolder(final ItemListRowHolder holder, int position) {

        final ItemObject itemObject;
        itemObject = itemObjectList.get(position);

        // A database helper is opened for each bind. It is closed in the finally block together
        // with the cursor, even when the lookup throws.
        ImagesDBAdapter imagesDBAdapter = new ImagesDBAdapter(mContext);
        imagesDBAdapter.open();
        Cursor cursor = null;
        // The thumbnail is tagged with the item now bound, so a decode still running for the
        // item a recycled holder showed before sets no image.
        holder.thumbnail.setTag(itemObject);
        try {
            cursor = imagesDBAdapter.getImageByItemId(itemObject.getRowId());
            // A row for this item means a stored image exists. The gray tint a recycled holder may
            // still carry from a placeholder is cleared first, then the bytes read from the cursor
            // are decoded off the main thread.
            if (cursor != null && cursor.moveToFirst()) {
                holder.thumbnail.clearColorFilter();
                new BitmapLoaderAsyncTask(holder.thumbnail, itemObject)
                .execute(UtilityClass.retrieveImageFromCursor(cursor));
            }
            else {
                // With no stored image, the category icon from getIconResourceId is drawn at once
                // under a gray color filter.
                holder.thumbnail.setImageBitmap(
                        UtilityClass.getBitmap(mContext,
                                getIconResourceId(itemObject)));
                holder.thumbnail.setColorFilter(
                        Color.rgb(188, 188, 188));
            }
        } catch (Exception e) {
            // A failure in the lookup or the load is only printed, and the rest of the row is
            // still bound.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            imagesDBAdapter.close();
        }

        // Clips the thumbnail to the view's outline, so the picture takes the shape of its
        // background.
        holder.thumbnail.setClipToOutline(true);
        
        holder.name.setText(itemObject.getName());

        holder.alias.setText(itemObject.getAlias());

        // A description of 100 or more characters shows only its first 99; for example, 150
        // characters give 99, and exactly 100 also give 99. Shorter text is shown whole. A null
        // description clears the text, so a recycled row shows nothing left over from its previous
        // item.
        if (itemObject.getDescription() != null) {
            if (itemObject.getDescription().length() >= 100) {
                holder.description.setText(
                        itemObject.getDescription().substring(0, 99));
            }
            else {
                holder.description.setText(itemObject.getDescription());
            }
        }
        else {
            holder.description.setText(null);
        }

        // The activated state is read from the selection map on every bind; otherwise a recycled
        // holder would keep the state of the position it showed before.
        holder.itemView.setActivated(selectedItems.get(position, false));

        // The flag and heart icons follow the item's current flags. After the host changes a flag,
        // the row shows the change once it is rebound.
        if (itemObject.isCaughtSight()) {
        	holder.caughtSightIcon.setImageResource(
                    R.drawable.ic_flag_dark_green_24dp);
            }
        else {
        	holder.caughtSightIcon.setImageResource(
                    R.drawable.ic_flag_primary_bk_24dp);
            }

        if (itemObject.isFavorite()) {
        	holder.favoriteIcon.setImageResource(
                    R.drawable.ic_favorite_orange_24dp);
        }
        else {
        	holder.favoriteIcon.setImageResource(
                    R.drawable.ic_favorite_primary_bk_24dp);
        }

        // Listeners are set again on every bind so that each one closes over this bind's item.
        // This replaces a recycled holder's old listeners, so a tap reports the item now shown.
        holder.wikiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onWikiIconClick(itemObject);
            }
        });

        holder.googleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onGoogleIconClick(itemObject);
            }
        });

        holder.browseImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onImageIconClick(itemObject);
            }
        });

        holder.caughtSightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCaughtSightIconClick(itemObject);
            }
        });

        holder.logCaughtSightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLogCaughtSightIconClick(itemObject);
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onThumbnailClick(itemObject);
            }
        });

        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFavoriteIconClick(itemObject);
            }
        });

        holder.addPhotoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddPhotoIconClick(itemObject);
            }
        });

    }

    /**
     * One row layout is inflated whatever the viewType.
     */
    @Override
    public ItemListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_recyclerview_row, parent, false);

        ItemListRowHolder vh = new ItemListRowHolder(mView);
        return vh;
    }

    /**
     * Decodes image bytes off the main thread. The weak reference keeps the task from holding a
     * scrolled-away view alive. The image is set only while the view still shows the item the
     * task was started for.
     */
    private class BitmapLoaderAsyncTask
    extends AsyncTask<byte[], Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;

        private final ItemObject item;
        
        public BitmapLoaderAsyncTask(ImageView imageView, ItemObject item) {
            imageViewReference = new WeakReference<>(imageView);
            this.item = item;
        }
        
        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on a worker thread. An OutOfMemoryError during decoding is logged, and null is
         * returned.
         */
        @Override
        protected Bitmap doInBackground(byte[]... params) {
            Bitmap bmp = null;
            try {
                bmp = UtilityClass.getImage(params[0]);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            return bmp;
        }

        /**
         * Runs on the main thread. A null bitmap or a cleared reference leaves the view as it is.
         * The tag is compared by identity: if the holder has since been bound to another item, its
         * tag is that other object and the result is dropped.
         */
        @Override
        protected void onPostExecute(Bitmap bm) {
            if (imageViewReference != null && bm != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null && imageView.getTag() == item) {
                    imageView.setImageBitmap(bm);
                }
            }
        }
    }

    /**
     * Decodes only the image bounds, not its pixels, and returns the smaller of the two integer
     * ratios to the requested size. For example, a 1000 x 800 image with 240 x 240 requested gives
     * min(1000/240, 800/240) = min(4, 3) = 3. The result is 0 when the image is smaller than
     * requested on either side.
     */
    public static int calculateInSampleSize(int reqWidth,
            int reqHeight, String imagePath) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        final int width = options.outWidth;
        final int height = options.outHeight;

        int inSampleSize = Math.min(width / reqWidth, height / reqHeight);

        return inSampleSize;
    }

    /**
     * On Android 10 and up, the folder lies under the app's own external files directory. Below
     * that, it lies under the shared external storage root and is used only while that storage is
     * mounted; otherwise null is returned. A missing folder is created.
     */
    private File getThisAppPhotoDir() {

        File photoDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photoDir = new File(
                    mContext.getExternalFilesDir(null)
                    + "/com.minotor.birdsillustration/photo");
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
        }
        else if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {

            photoDir = new File(
                    Environment.getExternalStorageDirectory()
                    + "/com.minotor.birdsillustration/photo");
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
        }
        return photoDir;
    }

    /**
     * The checks run in a fixed order and the first true flag wins, so an item marked both water
     * bird and endemic gets the egret icon. Both endemic flags share one icon. Common items and
     * items with no flag set fall through to the plain outline.
     */
    private int getIconResourceId(ItemObject item) {
        if (item.isWaterBirds()) {
            return R.drawable.ic_egret;
        }
        else if (item.isLandBirds()) {
            return R.drawable.ic_landbird;
        }
        else if (item.isEndemicSubspecies()) {
            return R.drawable.ic_taiwan_outline;
        }
        else if (item.isEndemicSpecies()) {
            return R.drawable.ic_taiwan_outline;
        }
        else if (item.isCommon()) { }

        return R.drawable.ic_bird_outline;
    }

    /**
     * Looks up each child view once per inflated row so that binds reuse the references. An id
     * missing from the row layout leaves its field null.
     */
    public static class ItemListRowHolder
    extends RecyclerView.ViewHolder
    implements View.OnClickListener {

        protected LinearLayout container;
        protected ImageView thumbnail;
        protected TextView name;
        protected TextView alias;
        protected TextView description;
        protected ImageButton googleIcon;
        protected ImageButton wikiIcon;
        protected ImageButton caughtSightIcon;
        protected ImageButton logCaughtSightIcon;
        protected ImageButton browseImageIcon;
        protected ImageButton favoriteIcon;
        protected ImageButton addPhotoIcon;

        ItemListRowHolder(View view) {
            super(view);

            container = view.findViewById(R.id.cv_container);

            thumbnail = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            alias = view.findViewById(R.id.alias);
            description = view.findViewById(R.id.description);

            googleIcon = view.findViewById(R.id.google);
            wikiIcon = view.findViewById(R.id.wiki);
            caughtSightIcon = view.findViewById(R.id.caughtSight);
            logCaughtSightIcon = view.findViewById(R.id.log_caughtSight);
            browseImageIcon = view.findViewById(R.id.browseImage);
            favoriteIcon = view.findViewById(R.id.favorite);
            addPhotoIcon = view.findViewById(R.id.addPhoto);

            // Only the container gets this holder as its click listener; the icons get theirs in
            // onBindViewHolder.
            container.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cv_container:
                    break;
                default:
                    break;
            }
        }

    }

}
