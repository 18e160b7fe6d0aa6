/*
 * Shows each name from a list of file names as one text row and passes the tapped name to a
 * listener. The adapter keeps the list it is given, so the row count and each row's text come from
 * that list as it stands at bind time.
 */
package com.minotor.birdsillustration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of file names for the file picker dialogs. A tap hands the row's file name to the
 * listener.
 */
public class DBFilesRecyclerViewDialogAdapter extends RecyclerView.Adapter<DBFilesRecyclerViewDialogAdapter.FileNameRowHolder> {

    public interface OnItemClickListener {
        void onItemClick(String fileName);
    }

    /**
     * Kept as given, not copied. Its size sets the row count.
     */
    private final List<String> fileNameList;
    private final OnItemClickListener listener;

    public DBFilesRecyclerViewDialogAdapter(List<String> fileNameList, OnItemClickListener listener) {
        this.fileNameList = fileNameList;
        this.listener = listener;
    }

    @Override
    public FileNameRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_name_row, parent, false);
        return new FileNameRowHolder(view);
    }

    @Override
    public void onBindViewHolder(FileNameRowHolder holder, int position) {
        // Final so the click handler keeps the name bound now. A recycled holder gets a new
        // listener on each bind, so a tap never reports an earlier row's name.
        final String fileName = fileNameList.get(position);
        holder.txtFileName.setText(fileName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(fileName);
            }
        });
    }

    @Override
    public int getItemCount() {
        return fileNameList.size();
    }

    public static class FileNameRowHolder extends RecyclerView.ViewHolder {
        final TextView txtFileName;

        FileNameRowHolder(View view) {
            super(view);
            // Looked up once per holder and reused on every bind.
            this.txtFileName = view.findViewById(R.id.file_name);
        }
    }
}
