/*
 * Shows a list of RowItemsThought in a RecyclerView, one row_thoughts row per item, with two text
 * views filled from getStr1 and getStr2. The adapter works on the caller's own list, so removeAt
 * takes the item out of that list too, and onBindViewHolder reads the item at the row's current
 * position.
 */
package com.norvarix.thoddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvarix.thoddy.R;
import com.norvarix.thoddy.listholder.RowViewHolderThought;
import com.norvarix.thoddy.listitems.RowItemsThought;

import java.util.ArrayList;

public class ViewAdapterThought extends RecyclerView.Adapter<RowViewHolderThought> {

    ArrayList<RowItemsThought> itemsList;
    Context context;

    public ViewAdapterThought(Context context, ArrayList<RowItemsThought> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
    }

    // Create new views
    @Override
    public RowViewHolderThought onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_thoughts, parent, false);

        // create ViewHolder

        RowViewHolderThought viewHolder = new RowViewHolderThought(itemLayoutView);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(RowViewHolderThought holder, final int position) {

        RowItemsThought items = itemsList.get(position);

        // Both values pass through String.valueOf before display.
        holder.txtStr1.setText(String.valueOf(items.getStr1()));
        holder.txtStr2.setText(String.valueOf(items.getStr2()));

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of an exception.
        return (null != itemsList ? itemsList.size() : 0);
    }


    // Removes the item at the given position and refreshes the following rows
    public void removeAt(int position) {
        // Removing from the list before notifying keeps the adapter's count consistent with the
        // notification. With 4 items, removeAt(2) leaves 3, announces that row 2 is gone, and
        // rebinds from row 2 onward.
        itemsList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, itemsList.size());
    }
}
