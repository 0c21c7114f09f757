/*
 * Holds the two text views of a list row for a RecyclerView adapter; the first field is bound to
 * the view with id txtStr1.
 */
package com.norvarix.thoddy.listholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norvarix.thoddy.R;

public class RowViewHolderFun extends RecyclerView.ViewHolder {

    public TextView txt_funStuffName;
    public TextView txtStr2;

    public RowViewHolderFun(final View view) {
        super(view);

        txt_funStuffName = (TextView)view.findViewById(R.id.txtStr1);
        txtStr2 = (TextView)view.findViewById(R.id.txtStr2);

    }


}
