/*
 * Keeps a list row's two text views and its LinearLayout background (id item_bg), looked up once,
 * for a RecyclerView adapter to fill when binding.
 */
package com.norvarix.thoddy.listholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvarix.thoddy.R;

public class RowViewHolderThought extends RecyclerView.ViewHolder {

    public TextView txtStr1;
    public TextView txtStr2;
    public LinearLayout bg;

    public RowViewHolderThought(final View view) {
        super(view);

        txtStr1 = (TextView)view.findViewById(R.id.txtStr1);
        txtStr2 = (TextView)view.findViewById(R.id.txtStr2);
        bg = (LinearLayout)view.findViewById(R.id.item_bg);

    }


}
