/*
 * Holds a place row's two text views and its image, looked up once when the RecyclerView creates
 * the holder, so later binding needs no view searches.
 */
package com.norvarix.thoddy.listholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvarix.thoddy.R;

public class RowViewHolderPlace extends RecyclerView.ViewHolder {

    public TextView txtStr1;
    public TextView txtStr2;
    public ImageView img;

    public RowViewHolderPlace(final View view) {
        super(view);

        txtStr1 = (TextView)view.findViewById(R.id.txtStr1);
        txtStr2 = (TextView)view.findViewById(R.id.txtStr2);
        img = (ImageView)view.findViewById(R.id.imgPlace);

    }


}
