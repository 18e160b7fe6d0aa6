/*
 * Binds each RecognitionItem of the list it is given to a row inflated from
 * recognition_recyclerview_row. Each row shows the name and the score as a percentage and has four
 * icon buttons; a tap on one of them hands that row's item to the matching MyAdapterListener
 * method. The list is stored by reference and not copied, so the row count and the rows follow
 * whatever list the caller passed.
 */
package com.minotor.birdsillustration.classifier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minotor.birdsillustration.R;

import java.util.List;

/**
 * Lists the classifier's results and forwards icon taps to MyAdapterListener.
 */
public class RecognitionRecyclerViewAdapter extends RecyclerView.Adapter<RecognitionRecyclerViewAdapter.RecognitionListRowHolder> {

    private Context mContext;
    private List<RecognitionItem> recognitionItemList;
    /**
     * Receives every icon tap, so it must be non-null before any row is tapped.
     */
    private MyAdapterListener mListener;

    public RecognitionRecyclerViewAdapter(Context context, List<RecognitionItem> recognitionItemList, MyAdapterListener listener) {
        mContext = context;
        this.recognitionItemList = recognitionItemList;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return recognitionItemList.size();
    }

    @Override
    public void onBindViewHolder(final RecognitionListRowHolder holder, int position) {
        // The item is captured as final, so each click listener reports the item bound here rather
        // than looking up a position when the tap happens.
        final RecognitionItem recognitionItem = recognitionItemList.get(position);

        holder.name.setText(recognitionItem.getItemName());
        // The score as a percentage, e.g. 0.875 shows as 87.5%.
        holder.confidence.setText(String.format("%.1f%%", recognitionItem.getConfidence() * 100.0f));

        // The listeners are set again on every bind because holders are reused for other
        // positions; otherwise a recycled row would still report the item it was first bound to.
        holder.catchSightIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onCatchSightIconClick(recognitionItem);
            }
        });

        holder.infoIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onInfoIconClick(recognitionItem);
            }
        });

        holder.googleIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onGoogleIconClick(recognitionItem);
            }
        });

        holder.wikiIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mListener.onWikiIconClick(recognitionItem);
            }
        });
    }

    @Override
    public RecognitionListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.recognition_recyclerview_row, parent, false);

        return new RecognitionListRowHolder(view);
    }

    /**
     * Finds its six views once when the row is created, so onBindViewHolder needs no lookups on
     * each bind.
     */
    public static class RecognitionListRowHolder extends RecyclerView.ViewHolder {

        protected TextView name;
        protected TextView confidence;
        protected ImageButton catchSightIcon;
        protected ImageButton infoIcon;
        protected ImageButton googleIcon;
        protected ImageButton wikiIcon;

        RecognitionListRowHolder(View view){
            super(view);

            name = view.findViewById(R.id.name);
            confidence = view.findViewById(R.id.confidence);
            catchSightIcon = view.findViewById(R.id.catch_sight);
            infoIcon = view.findViewById(R.id.info);
            googleIcon = view.findViewById(R.id.google);
            wikiIcon = view.findViewById(R.id.wiki);
        }
    }

    /**
     * Implemented by the host screen; each method receives the item of the row whose icon was
     * tapped.
     */
    public interface MyAdapterListener {
        void onCatchSightIconClick(RecognitionItem recognitionItem);
        void onInfoIconClick(RecognitionItem recognitionItem);
        void onGoogleIconClick(RecognitionItem recognitionItem);
        void onWikiIconClick(RecognitionItem recognitionItem);
    }
}
