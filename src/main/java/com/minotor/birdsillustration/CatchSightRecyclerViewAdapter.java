/*
 * Binds a list of sighting records to RecyclerView rows, each showing a thumbnail, the item's
 * name, alias, date and time, a shortened description and a set of icon buttons. Thumbnails are
 * chosen at bind time from files on external storage: the sighting's own photo, else an app photo
 * named after the item, else a placeholder drawable, with Picasso loading the files. Selection
 * lives in a position-keyed sparse array that toggleSelection and clearSelections change and
 * onBindViewHolder reads to set each row's activated state. Icon clicks are passed, with the bound
 * sighting, to the listener given to the constructor, which is held in a static field shared by
 * all instances.
 */
package com.minotor.birdsillustration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CatchSightRecyclerViewAdapter extends RecyclerView.Adapter<CatchSightRecyclerViewAdapter.CatchSightListRowHolder> {

    private static final String TAG = "CatchSightRV";
    private static final int AD_TYPE = 123;
    private static final int CONTENT_TYPE = 456;
    private List<CatchSightObject> catchSightObjectList;
    /**
     * Each instance keeps the context it was built with.
     */
    private Context mContext;
    /**
     * Keys are adapter positions, and a key is present only while its row is selected, so size()
     * is the selected count.
     */
    private SparseBooleanArray selectedItems;
    private SharedPreferences mPrefs;
    File[] imageFileArray;
    File thisAppPhotoDir;
    /**
     * Target edge in pixels for the background decode. doInBackground sets it back to 240 before
     * each use.
     */
    int imageReso = 240;
    /**
     * Static, so every instance's click handlers call whichever listener the three-argument
     * constructor received last.
     */
    private static MyAdapterListener mListener;


    public CatchSightRecyclerViewAdapter(Context context, List<CatchSightObject> objectList, MyAdapterListener listener) {
        // A null list is rejected here because getItemCount and onBindViewHolder use it without
        // checks.
        if(objectList == null){
            throw new IllegalArgumentException("modelData must not be null");
        }

        catchSightObjectList = objectList;
        mContext = context;
        selectedItems = new SparseBooleanArray();
        mListener = listener;
    }

    /**
     * Sets only the context; the list, selection set and listener are left as they were.
     */
    public CatchSightRecyclerViewAdapter(Context context){
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return catchSightObjectList.size();
    }

    public CatchSightObject getCatchSightObject(int position){
        return catchSightObjectList.get(position);
    }

    /**
     * The object is inserted at position, which the insert notification reports.
     */
    public void addItem(CatchSightObject catchSightObject, int position){
        catchSightObjectList.add(position, catchSightObject);
        notifyItemInserted(position);
    }

    public void toggleSelection(int position) {
        // A deselected position is deleted rather than stored as false, which keeps
        // getSelectedItemCount equal to the number of selected rows. Only that row is rebound so
        // its activated state updates.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        }
        else {
            selectedItems.put(position, true);
        }

        notifyItemChanged(position);
    }

    public void clearSelections() {
        selectedItems.clear();
        // Every row is rebound, since any of them may have been showing as activated.
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<Integer>(selectedItems.size());
        // SparseBooleanArray keeps its keys in ascending order, so the positions come back sorted:
        // selecting 5 and then 2 yields [2, 5].
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }


    @Override
    public void onBindViewHolder(final CatchSightListRowHolder holder, int position) {
        // Final so the click listeners created below can capture this row's sighting.
        final CatchSightObject catchSightObject = catchSightObjectList.get(position);

        // The sighting's own photo is tried first, then an app photo named after the item, then a
        // placeholder icon. A sighting logged by date and time only has no photo of its own.
        File catchSightPhotoFile = new File(getCatchSightPhotoDir(), catchSightObject.getImage() != null ? catchSightObject.getImage() : "");
        File itemPhotoFile = new File(getThisAppPhotoDir(), catchSightObject.getItemObject().getName() + ".jpg");

        // Files of 1024 bytes or less are treated as absent, so an empty or tiny file falls
        // through to the next source.
        if(catchSightPhotoFile.isFile() && (catchSightPhotoFile.length() > 1024)) {
            try {
                Uri imageUri = Uri.fromFile(catchSightPhotoFile);
                Picasso picasso = Picasso.get();
                // The cached copy is dropped first so that a photo rewritten under the same name
                // is read again rather than served from Picasso's memory cache.
                picasso.invalidate(catchSightPhotoFile);
                // Scaled to 120x120 px and center-cropped so that any aspect ratio fills the
                // square thumbnail.
                picasso.load(imageUri).resize(120, 120).centerCrop().into(holder.thumbnail);
            } catch (OutOfMemoryError e){
                Log.e(TAG, e.toString());
            }
        } else if(itemPhotoFile.exists() && (itemPhotoFile.length() > 1024)){
            try {
                Uri imageUri = Uri.fromFile(itemPhotoFile);
                Picasso picasso = Picasso.get();
                picasso.invalidate(itemPhotoFile);
                picasso.load(imageUri).resize(120, 120).centerCrop().into(holder.thumbnail);
            } catch (OutOfMemoryError e){
                Log.e(TAG, e.toString());
            }
        } else {
            // Fallback when neither file qualifies. It is set directly, without Picasso.
            Bitmap bitmap = UtilityClass.getBitmap(mContext, R.drawable.ic_image_primary_24dp);
            holder.thumbnail.setImageBitmap(bitmap);
        }

        // Clips drawing to the view's outline, so the photo follows the shape of the view's
        // background.
        holder.thumbnail.setClipToOutline(true);
        holder.name.setText(catchSightObject.getItemObject().getName());
        holder.dateTime.setText(catchSightObject.getDateTime());
        holder.alias.setText(catchSightObject.getItemObject().getAlias());
        if(catchSightObject.getDescription() != null) {
            // Descriptions of 60 or more characters are cut to their first 59: a 75-character text
            // shows characters 0 to 58.
            if (catchSightObject.getDescription().length() >= 60) {
                holder.description.setText(catchSightObject.getDescription().substring(0, 59));
            } else {
                holder.description.setText(catchSightObject.getDescription());
            }
        } else {
            // A recycled row would otherwise keep the previous sighting's description.
            holder.description.setText("");
        }

        // Reapplied on every bind so that a recycled row does not keep another position's
        // highlight.
        holder.itemView.setActivated(selectedItems.get(position, false));

        // The icon image follows the favourite flag, while the line after it hides the button in
        // every row.
        if(catchSightObject.getItemObject().isFavorite()){
            holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_orange_24dp);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_primary_bk_24dp);
        }
        holder.favoriteIcon.setVisibility(View.INVISIBLE);

        // Each bind installs new listeners bound to this row's sighting, replacing the ones left
        // from the row's previous use.
        holder.thumbnail.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View v){
               mListener.onThumbnailClick(catchSightObject);

           }
        });


        holder.wikiIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onWikiIconClick(catchSightObject);
            }
        });

        holder.googleIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onGoogleIconClick(catchSightObject);
            }
        });


        holder.locationIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onToLocationMapIconClick(catchSightObject);
            }
        });

        holder.favoriteIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onFavoriteIconClick(catchSightObject);
            }
        });

        holder.penIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onPenIconClick(catchSightObject);
            }
        });

    }



    @Override
    public CatchSightListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.catch_sight_recyclerview_row, parent, false);

        return new CatchSightListRowHolder(view);
    }


    public static class CatchSightListRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected LinearLayout container;
        protected ImageView thumbnail;
        protected TextView name;
        protected TextView description;
        protected TextView alias;
        protected TextView dateTime;
        protected ImageButton googleIcon;
        protected ImageButton wikiIcon;
        protected ImageButton locationIcon;
        protected ImageButton favoriteIcon;
        protected ImageButton penIcon;

        /**
         * Looks the child views up once per inflated row, so that binding only sets their
         * contents.
         */
        CatchSightListRowHolder(View view){
            super(view);

            container = view.findViewById(R.id.cv_container);
            thumbnail = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            description = view.findViewById(R.id.description);
            alias = view.findViewById(R.id.alias);
            dateTime = view.findViewById(R.id.datetime);
            googleIcon = view.findViewById(R.id.google);
            wikiIcon = view.findViewById(R.id.wiki);
            locationIcon = view.findViewById(R.id.to_location_map);
            favoriteIcon = view.findViewById(R.id.favorite);
            penIcon = view.findViewById(R.id.edit);

            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view){
            // Clicks on the row container trigger no action.
        }
    }


    /**
     * Solid green drawable holding a weak link to a decode task, so the task can be found from the
     * drawable without being kept alive by it.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapLoaderAsyncTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapLoaderAsyncTask bitmapDownloaderTask){
            super(Color.GREEN);
            bitmapDownloaderTaskReference = new WeakReference<BitmapLoaderAsyncTask>(bitmapDownloaderTask);
        }

        public BitmapLoaderAsyncTask getBitmapDownloaderTask(){
            return bitmapDownloaderTaskReference.get();
        }
    }

    /* Subclass of AsyncTask used to load the Bitmaps in the background. */

    private class BitmapLoaderAsyncTask extends AsyncTask<File, Void, Bitmap> {
        /**
         * Weak so that a view dropped while the decode runs can still be collected. onPostExecute
         * then skips it.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapLoaderAsyncTask(ImageView imageView){
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(File... file) {

            imageReso = 240;

            Bitmap bmp = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Subsamples during decoding so that a large photo is not loaded at full size.
                options.inSampleSize = calculateInSampleSize(imageReso, imageReso, file[0].getPath());
                bmp = BitmapFactory.decodeFile(file[0].getPath(), options);
            } catch (OutOfMemoryError e){
                Log.e(TAG, e.toString());
            }

            return bmp;
        }

        @Override
        protected void onPreExecute(){
        }



        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null){
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Reads only the image bounds and returns the smaller of the two integer ratios to the target.
     * A 1920x1080 photo with a 240x240 target gives min(8, 4) = 4, so it decodes at a quarter per
     * side, 480x270.
     */
    public static int calculateInSampleSize(int width, int height, String filePath){
        //calculate inSampleSize below
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        final int photoWidth = options.outWidth;
        final int photoHeight = options.outHeight;

        return Math.min(photoWidth / width, photoHeight / height);
    }

    /**
     * On Android 10 and later the folder sits under the app-specific external files directory.
     * Earlier versions use a folder on shared external storage, but only while it is mounted, and
     * otherwise null is returned. A missing folder is created before it is returned.
     */
    private File getCatchSightPhotoDir(){
        //Check if the photo directory exists.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            File dir = new File(mContext.getExternalFilesDir(null) + "/com.minotor.birdsillustration/CatchSight");
            if(!dir.exists()){
                dir.mkdirs();
            }
            return dir;
        } else if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File dir = new File(Environment.getExternalStorageDirectory() +  "/com.minotor.birdsillustration/CatchSight");
            if(!dir.exists()){
                dir.mkdirs();
            }
            return dir;
        }
        return null;
    }

    /**
     * Same choice of location as the sighting folder, but for app photos, which are looked up as
     * the item name plus ".jpg".
     */
    private File getThisAppPhotoDir(){
        //Check if the photo directory exists.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            File dir = new File(mContext.getExternalFilesDir(null) + "/com.minotor.birdsillustration/photo");
            if(!dir.exists()){
                dir.mkdirs();
            }
            return dir;
        } else if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File dir = new File(Environment.getExternalStorageDirectory() +  "/com.minotor.birdsillustration/photo");
            if(!dir.exists()){
                dir.mkdirs();
            }
            return dir;
        }
        return null;
    }

    /**
     * One callback per row button, each receiving the sighting bound to that row when it was
     * clicked.
     */
    public interface MyAdapterListener {
        void onThumbnailClick(CatchSightObject catchSightObject);
        void onWikiIconClick(CatchSightObject catchSightObject);
        void onGoogleIconClick(CatchSightObject catchSightObject);
        void onToLocationMapIconClick(CatchSightObject catchSightObject);
        void onFavoriteIconClick(CatchSightObject catchSightObject);
        void onPenIconClick(CatchSightObject catchSightObject);

    }
}
