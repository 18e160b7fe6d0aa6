/*
 * Shows a list of UploadInfo records as rows with file name, uploader and date. It also tracks
 * which row positions are selected, and selected rows are drawn in the activated state. Callers
 * toggle positions one by one, read the selected positions in ascending order or clear them all,
 * and each change refreshes the affected rows.
 */
package com.minotor.birdsillustration.cloud;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minotor.birdsillustration.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadsRecyclerViewAdapter extends RecyclerView.Adapter<UploadsRecyclerViewAdapter
    .UploadsListRowHolder>
{
  private List<UploadInfo> uploadItemList = new ArrayList<>();
  /**
   * Static, so it is shared by every adapter instance; each constructor call replaces it and drops
   * any existing selection.
   */
  private static SparseBooleanArray selectedItems; // array used to save selected items
  public UploadsRecyclerViewAdapter(Context context, List<UploadInfo> uploadItemList)
  {
    if(uploadItemList == null) throw new IllegalArgumentException("modelData must not be null");
    // Kept by reference, so the caller's later changes show up once the adapter is notified.
    this.uploadItemList = uploadItemList;
    selectedItems = new SparseBooleanArray();
  }

  @Override
  public int getItemCount()
  {
    return uploadItemList.size();
  }

  public UploadInfo getUploadItem(int position)
  {
    return uploadItemList.get(position);
  }

  public void toggleSelection(int pos)
  {
    // Only true values are ever stored; unselecting deletes the key, so size() equals the number
    // of selected rows.
    if(selectedItems.get(pos, false))
    {
      selectedItems.delete(pos);
    }
    else
    {
      selectedItems.put(pos, true);
    }
    notifyItemChanged(pos);
  }

  public void clearSelections()
  {
    selectedItems.clear();
    notifyDataSetChanged();
  }

  public int getSelectedItemCount()
  {
    return selectedItems.size();
  }

  public List<Integer> getSelectedItems()
  {
    List<Integer> items = new ArrayList<Integer>(selectedItems.size());
    for(int i = 0; i < selectedItems.size(); i++)
    {
      // keyAt walks keys in ascending order, so toggling 5 and then 2 yields [2, 5].
      items.add(selectedItems.keyAt(i));
    }
    return items;
  }

  @Override
  public void onBindViewHolder(UploadsListRowHolder holder, int i)
  {
    UploadInfo ui = uploadItemList.get(i);
    String fileName = ui.name;
    String uploadBy = ui.uploadby;
    long timeStampValue = ui.timeStamp;

    holder.txtFileName.setText(fileName);
    holder.txtUploadBy.setText(uploadBy);

    // Formatted as month/day/four-digit year in the device's default time zone.
    String dateString = DateFormat.format("MM/dd/yyyy", new Date(timeStampValue)).toString();

    holder.txtUploadDateString.setText(dateString);

    // Set on every bind, so a recycled row view does not keep the activated state of the row it
    // showed before.
    holder.itemView.setActivated(selectedItems.get(i, false));
  }

  @Override
  public UploadsListRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
  {
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.uploads_list_row, viewGroup, false);
    return new UploadsListRowHolder(view);
  }

  public static class UploadsListRowHolder extends RecyclerView.ViewHolder
  {
    final TextView txtFileName;
    final TextView txtUploadBy;
    final TextView txtUploadDateString;

    UploadsListRowHolder(View view)
    {
      super(view);
      this.txtFileName = view.findViewById(R.id.file_name);
      this.txtUploadBy = view.findViewById(R.id.upload_by);
      this.txtUploadDateString = view.findViewById(R.id.upload_date);
    }
  }
}
