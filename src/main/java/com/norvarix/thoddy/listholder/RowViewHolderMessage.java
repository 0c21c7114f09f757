/*
 * Caches the views of a message-list row for a RecyclerView adapter: the contact name, the last
 * message text, a round contact picture, a new-message image and the enclosing card.
 */
package com.norvarix.thoddy.listholder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.CircularImageView;

public class RowViewHolderMessage extends RecyclerView.ViewHolder {

    public TextView txtStr1;
    public TextView txtStr2;
    public CircularImageView img;
    public ImageView imgView_new_message;
    public CardView cardMessage;

    public RowViewHolderMessage(final View view) {
        super(view);

        txtStr1 = (TextView)view.findViewById(R.id.txt_messageContactName);
        txtStr2 = (TextView)view.findViewById(R.id.txt_lastMessage);
        img = (CircularImageView)view.findViewById(R.id.imgView_messageContactPic);
        // The border width is set to zero once here, so every row's circular picture is drawn
        // without a border.
        img.setBorderWidth(0);

        imgView_new_message = (ImageView)view.findViewById(R.id.imgView_new_message);
        cardMessage = (CardView)view.findViewById(R.id.cardMessage);

    }


}
