/*
 * Lists chat conversations from a list of string maps and filters them by a case-insensitive match
 * of the keyword against the user's name. The constructor drops entries that ChatService has no
 * dialog for, asks ChatService to reload its dialogs, and then sorts by last message time taken
 * from chatService.qbDialogs. getItemCount rebuilds posArray, which maps shown rows to list
 * indexes, and onBindViewHolder and the click listener read rows through that mapping. Each row
 * shows the unread marker, the last message from the app's DB helper and the user's image, and a
 * tap opens ChatActivity for that dialog.
 */
package com.norvarix.thoddy.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.ChatActivity;
import com.norvarix.thoddy.listholder.RowViewHolderMessage;
import com.norvarix.thoddy.quickblox.ChatService;
import com.norvarix.thoddy.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ViewAdapterMessage extends RecyclerView.Adapter<RowViewHolderMessage> {
    ArrayList<HashMap<String, String>> listmessageList;
    String keyword;
    /**
     * Maps each visible row to an index in listmessageList. getItemCount fills it, so binding
     * depends on getItemCount having run for the current keyword and list.
     */
    ArrayList<Integer> posArray;
    ChatService chatService;
    Context context;

    public ViewAdapterMessage(Context context, ArrayList<HashMap<String, String>> listmessageList, String keyword) {
        // Any exception stops setup at that point and is printed only when DEBUG is set, so sort
        // may not have run.
        try {
            this.context = context;
            this.keyword = keyword;
            this.listmessageList = listmessageList;
            posArray = new ArrayList<Integer>();
            chatService = ChatService.getInstance(context);
            // Once set, loadD stays true, so getDialogs is called on the pass where the first
            // dialog is missing and on every pass after it.
            boolean loadD =false;
            for (int i = 0; i< listmessageList.size(); i++){
                String dialogid  = listmessageList.get(i).get("matchedUserQuickblox");
                int userid  = Integer.parseInt( listmessageList.get(i).get("matchedUserQId") );
                // The group flag comes from AppController_Thoddy.messageList at index i, so this
                // relies on that list lining up with listmessageList entry by entry.
                boolean isGroup = "1".equals (AppController_Thoddy.messageList.get(i).get("isGroup"));
                if(ChatService.getInstance(context).getDialog(dialogid,userid,isGroup) ==null){
                    // The entry is removed from the caller's list itself, because the adapter
                    // holds that list by reference.
                    listmessageList.remove(i);
                    notifyItemRemoved(i);
                    notifyItemRangeChanged(i, listmessageList.size());
                    loadD=true;
                    // the next entry has moved into index i
                    i--;
                }
                if(loadD){
                    ChatService.getInstance(context).getDialogs();
                }
            }
            // Sorting happens after the removals, so only entries that have a dialog are ordered.
            sort();
        } catch (Exception ex) {
            if(AppController_Thoddy.DEBUG) ex.printStackTrace();
        }
    }

    @Override
    public RowViewHolderMessage onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_message, parent, false);

        // create ViewHolder

        RowViewHolderMessage viewHolder = new RowViewHolderMessage(itemLayoutView);
        return viewHolder;
    }
    @Override
        public void onBindViewHolder(final RowViewHolderMessage holder, final int position) {
        final String name, imageUrl, userid, dialogid;
            // position counts visible rows and posArray turns it into a list index. For example,
            // with the keyword "an" and names Bob, Anna and Dan, posArray is [1, 2], so row 0
            // binds Anna.
            name = listmessageList.get(posArray.get(position)).get("matchedUserName").toString();
            userid = listmessageList.get(posArray.get(position)).get("matchedUserId");
            dialogid = listmessageList.get(posArray.get(position)).get("matchedUserQuickblox");
            imageUrl = listmessageList.get(posArray.get(position)).get("matchedUserImage");
            holder.txtStr1.setText(name);


            AppController_Thoddy.getImageLoader().displayImage(imageUrl, holder.img,
                    AppController_Thoddy.getImageLoaderOptionsProfileMessage());
        // Both branches set the marker and the typefaces, because a reused row would otherwise
        // keep the bold state of the conversation it showed before.
        int unread = AppController_Thoddy.getDBHelper().getUnread(dialogid);
        if (unread > 0) {
            holder.imgView_new_message.setVisibility(View.VISIBLE);
            holder.txtStr1.setTypeface(null, Typeface.BOLD);
            holder.txtStr2.setTypeface(null, Typeface.BOLD);
        } else {
            holder.imgView_new_message.setVisibility(View.GONE);
            holder.txtStr1.setTypeface(null, Typeface.NORMAL);
            holder.txtStr2.setTypeface(null, Typeface.NORMAL);
        }


            // Show last message/image
            String lastMsg = AppController_Thoddy.getDBHelper().getLastMessage(dialogid);

            if (null == lastMsg) {
                lastMsg = "";
            }
            // The stored text "Image received" marks a picture and is shown as an italic "Image".
            // The literal text "null" is never shown: the line is emptied instead, so a reused row
            // does not keep another conversation's text.
            if (!lastMsg.equals("Image received")) {
                holder.txtStr2.setTypeface(holder.txtStr2.getTypeface(),
                        Typeface.NORMAL);
                // set last message on list item
                holder.txtStr2.setText(lastMsg.equals("null") ? "" : lastMsg);
            } else {
                holder.txtStr2.setTypeface(holder.txtStr2.getTypeface(),
                        Typeface.ITALIC);
                holder.txtStr2.setText("Image");
            }


            if (AppUtils.showLogs)
                Log.v("matchedUserId ", "matchedUserQuickblox   " + dialogid + "  matchedUserId  " + userid );
            // A new listener replaces the old one on every bind, so a reused card opens the
            // conversation it now shows.
            holder.cardMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, ChatActivity.class);
                    // clickedPosition is the list index, not the visible row. posArray is read
                    // when the tap happens, so it uses the mapping from the most recent
                    // getItemCount.
                    i.putExtra("clickedPosition", "" + String.valueOf(posArray.get(position)));
                    i.putExtra("opponent_id", "" + userid);
                    i.putExtra("dialog_id", "" + dialogid);
                    context.startActivity(i);
                }
            });



    }

    @Override
    public int getItemCount() {
        // With a null list, posArray is left as it was and no rows are shown.
        if (listmessageList == null) {
            return 0;
        } else {
            int len = 0;
            // rebuild the mapping from shown rows to list indexes
            posArray.clear();
            for (int i = 0; i< listmessageList.size(); i++){
                String titleName = listmessageList.get(i).get("matchedUserName").toString();
                // An empty keyword keeps every entry. Otherwise both strings are upper-cased, so
                // "ann" matches "Anna".
                if(keyword.contentEquals("") || titleName.toUpperCase().contains(keyword.toUpperCase()) ){
                    posArray.add(i);
                    len = len + 1;
                }
            }
            return len;

        }
    }
    /**
     * Orders by last message time, newest first. For example, a=100 and b=200 give 100, so rhs
     * (newer) comes before lhs. A dialog with time 0 is placed ahead of dated ones, and two such
     * dialogs compare equal.
     */
    public void sort() {
        Collections.sort(listmessageList, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                int result =0;
                try {
                    // Each map is looked up in qbDialogs by its matchedUserQuickblox id. If either
                    // dialog is missing, the call throws, the exception is printed, and result
                    // stays 0, so that pair compares as equal.
                    long a = chatService.qbDialogs.get(lhs.get("matchedUserQuickblox"))
                            .getLastMessageDateSent();
                    long b = chatService.qbDialogs.get(rhs.get("matchedUserQuickblox"))
                            .getLastMessageDateSent();
                    if (a != 0) {
                        if (b == 0) {
                            result = Integer.MAX_VALUE;
                        }
                        else result = (int) (b - a);
                    } else {
                        result = b == 0 ? 0 : -Integer.MAX_VALUE;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return result;
            }
        });
    }


}
