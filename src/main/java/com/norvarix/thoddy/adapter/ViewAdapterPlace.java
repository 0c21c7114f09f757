/*
 * Shows a list of RowItemsPlace in a RecyclerView, one row_place row per item. Each row gets two
 * text lines from getStr1 and getStr2 and an image loaded from the path in getStr3. The list is
 * shared with the caller by reference, so removeAt changes it for both, and binding always reads
 * the item at the row's current position.
 */
package com.norvarix.thoddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.listholder.RowViewHolderPlace;
import com.norvarix.thoddy.listitems.RowItemsPlace;

import java.util.ArrayList;

public class ViewAdapterPlace extends RecyclerView.Adapter<RowViewHolderPlace> {

    ArrayList<RowItemsPlace> itemsList;
    Context context;

    public ViewAdapterPlace(Context context, ArrayList<RowItemsPlace> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
    }

    // Create new views
    @Override
    public RowViewHolderPlace onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_place, parent, false);

        // create ViewHolder

        RowViewHolderPlace viewHolder = new RowViewHolderPlace(itemLayoutView);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(RowViewHolderPlace holder, final int position) {

        RowItemsPlace items = itemsList.get(position);

        holder.txtStr1.setText(String.valueOf(items.getStr1()));
        holder.txtStr2.setText(String.valueOf(items.getStr2()));
        // The third value is the image location, passed to the app's shared image loader.
        String img_path = String.valueOf(items.getStr3());

        // displayImage loads the image into the row's view with the app-icon display options.
        // Because rows are reused, every bind must issue this call so the view does not keep
        // another item's picture.
        AppController_Thoddy.getImageLoader().displayImage(img_path, holder.img,
                AppController_Thoddy.getImageLoaderOptionsAppIcon());

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != itemsList ? itemsList.size() : 0);
    }


    // Removes the item at the given position and refreshes the following rows
    public void removeAt(int position) {
        // Removal comes first, then the notifications. With 3 items, removeAt(0) leaves 2 items,
        // announces that row 0 is gone, and rebinds from row 0 so the rows below get their shifted
        // positions.
        itemsList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, itemsList.size());
    }
}
