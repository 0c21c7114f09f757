/*
 * Shows a list of RowItemsFun in a RecyclerView, one row_fun row per item, with each row's two
 * text views filled from getStr1 and getStr2. The adapter keeps the caller's list by reference, so
 * removeAt also changes that list, and onBindViewHolder always reads the item at the row's current
 * position.
 */
package com.norvarix.thoddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvarix.thoddy.R;
import com.norvarix.thoddy.listholder.RowViewHolderFun;
import com.norvarix.thoddy.listitems.RowItemsFun;

import java.util.ArrayList;

public class ViewAdapterFun extends RecyclerView.Adapter<RowViewHolderFun> {

    ArrayList<RowItemsFun> itemsList;
    Context context;

    public ViewAdapterFun(Context context, ArrayList<RowItemsFun> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
    }

    // Create new views
    @Override
    public RowViewHolderFun onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_fun, parent, false);

        // create ViewHolder

        RowViewHolderFun viewHolder = new RowViewHolderFun(itemLayoutView);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(RowViewHolderFun holder, final int position) {

        RowItemsFun items = itemsList.get(position);

        // String.valueOf turns each value into display text before it is set.
        holder.txt_funStuffName.setText(String.valueOf(items.getStr1()));
        holder.txtStr2.setText(String.valueOf(items.getStr2()));

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return (null != itemsList ? itemsList.size() : 0);
    }


    // Removes the item at the given position and refreshes the following rows
    public void removeAt(int position) {
        // The item is removed before the adapter is notified, so the counts the RecyclerView sees
        // match the list. For example, with 5 items, removeAt(1) leaves 4 items, announces that
        // row 1 is gone, then rebinds rows from index 1 onward so they pick up their new
        // positions.
        itemsList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, itemsList.size());
    }
}
