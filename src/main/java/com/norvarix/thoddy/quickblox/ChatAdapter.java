/*
 * Binds one dialog's stored chat messages to list rows. The constructor and reload() read the
 * messages for dialogId from the app database and drop empty entries. getView inflates a text or
 * attachment row for each message, aligns it by sender, and fills in the time, the name and a
 * moderator badge. Attachments are cached by file id under basePath; a Downloader task fetches a
 * missing one from QuickBlox content and shows it only if the image view still carries that id.
 * Binding an unread incoming message sends a read receipt through the QBChat and marks the message
 * in the database.
 */
package com.norvarix.thoddy.quickblox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.ProfileViewActivity;
import com.norvarix.thoddy.quickblox.model.Message;
import com.norvarix.thoddy.utils.CircularImageView;
import com.norvarix.thoddy.utils.PorterShapeImageView;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ChatAdapter extends ArrayAdapter {
    static String TAG = "ChatAdapter";
    Bitmap bm;
    //Downloaded attachments are cached in the app's own Downloads folder
    File basePath;
    private Activity context;
    /**
     * Key passed to the database helper to load this dialog's messages; it stays fixed for the
     * adapter's life.
     */
    private final String dialogId;
    /**
     * Backing list for getCount and getItem; the constructor and reload() replace it with a fresh
     * database copy rather than refilling it.
     */
    private ArrayList<Message> chatMessages = new ArrayList<>();
    /**
     * Used here only to send read receipts from getView.
     */
    private QBChat dialog = null;
    /**
     * Shared by all rows: getView overwrites it with the url of each attachment row it binds, so
     * it holds the url of the last row bound.
     */
    String attachmentUrl = null;
    String msgText = null;
    /**
     * QuickBlox id of the current user, read once; a message from any other sender counts as
     * incoming for read receipts.
     */
    private int myID = -1;
    private boolean isGroup = false;
    /**
     * Shared decode settings for every Downloader; with inSampleSize 2 an image decodes at half
     * its width and height, so 640 by 480 becomes 320 by 240.
     */
    private final BitmapFactory.Options options;

    private enum ChatItemType {Message, Sticker}

    /**
     * Sender id whose incoming text messages in a group show the moderator badge.
     */
    int moderator;

    /**
     * Reports two view types, one for each ChatItemType value, matching the two layouts getView
     * inflates.
     */
    @Override
    public int getViewTypeCount() {
        return ChatItemType.values().length;
    }

    public ChatAdapter(Activity context, String dialogId, QBChat dialog, boolean isGroup, int moderator) {
        super(context, 0);
        options = new BitmapFactory.Options();
        this.context = context;
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        File appDownloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        this.basePath = appDownloads != null ? appDownloads : context.getFilesDir();
        this.dialogId = dialogId;
        this.moderator = moderator;
        myID = ChatService.getInstance(context).getMyid();
        chatMessages.clear();
        chatMessages = AppController_Thoddy.getDBHelper().getMessages(dialogId);
        // Drops null entries and those with neither text nor type, which getView cannot render.
        // The i-- re-checks the same index after a removal, because the next element shifts into
        // it: for [null, null, m], index 0 is removed twice and m ends at index 0.
        for (int i = 0; i < chatMessages.size(); i++) {
            if (chatMessages.get(i) == null) {
                chatMessages.remove(i);
                i--;
            } else if (chatMessages.get(i).getMessage() == null && chatMessages.get(i).getType() == null) {
                chatMessages.remove(i);
                i--;
            }
        }

        Log.v(TAG, "chatMessages  " + chatMessages.size());

        this.dialog = dialog;
        this.isGroup = isGroup;
        options.inSampleSize = 2;
        options.outHeight = 160;
        options.outWidth = 160;


    }

    /**
     * Repeats the constructor's load and filter, then calls notifyDataSetChanged so the list
     * redraws with messages saved to the database since the last load.
     */
    public void reload() {
        chatMessages.clear();
        chatMessages = AppController_Thoddy.getDBHelper().getMessages(dialogId);
        for (int i = 0; i < chatMessages.size(); i++) {
            if (chatMessages.get(i) == null) {
                chatMessages.remove(i);
                i--;
            } else if (chatMessages.get(i).getMessage() == null && chatMessages.get(i).getType() == null) {
                chatMessages.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Counts chatMessages rather than ArrayAdapter's internal list, and returns 0 when the list is
     * null.
     */
    @Override
    public int getCount() {
        return chatMessages != null ? chatMessages.size() : 0;
    }

    @Override
    public Message getItem(int position) {

        return chatMessages != null ? chatMessages.get(position) : null;
    }

    /**
     * Uses the position as the id, so ids are not stable across reloads or insertions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, because the layout depends
     * on the message: a non-null type selects the attachment layout, otherwise the text layout is
     * used. Any exception is printed, and the method returns whatever v holds at that point, which
     * is still convertView if inflation was not reached.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        Boolean isURL = false;
        Boolean isMedia=false;
        try {

            Message chatMessage = getItem(position);

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (chatMessage.getType()!= null) {
                    v = vi.inflate(R.layout.quckblox_ilist_item_sticker, parent, false);
                } else {
                    v = vi.inflate(R.layout.quickblox_list_item_message, parent, false);

                }
                holder = createViewHolder(v);

            boolean isOutgoing = false;
            // A message is outgoing when its sender matches the current user's id, fetched from
            // ChatService on each call.
            if (chatMessage.getSender() == ChatService.getInstance(context).getMyid()) {
                isOutgoing = true;
            }

            if (chatMessage.getType() != null) {
                // The url holds the attachment's numeric file id as text; parseInt below throws on
                // anything else, and getView's catch absorbs that and leaves the row partly bound.
                attachmentUrl = chatMessage.getUrl();
                isMedia=true;

                // The cache name is the url plus .jpg, and open() rebuilds it from the parsed id:
                // url "42" is cached as 42.jpg, parseInt gives 42, and open() looks for 42.jpg.
                File imgFile = new File(basePath, attachmentUrl + ".jpg");
                // Only one side's image is shown, and the Downloader targets that view, which is
                // the view whose file id open() later reads.
                if (isOutgoing) {
                    holder.sticker_image_left.setVisibility(View.GONE);
                    holder.sticker_image_right.setVisibility(View.VISIBLE);
                    new Downloader(Integer.parseInt(attachmentUrl), holder.sticker_image_right,  imgFile).execute();
                } else {
                    holder.sticker_image_right.setVisibility(View.GONE);
                    holder.sticker_image_left.setVisibility(View.VISIBLE);
                    new Downloader(Integer.parseInt(attachmentUrl), holder.sticker_image_left,  imgFile).execute();
                }



            } else if (holder.txtMessage != null) {
                holder.txtMessage.setText(chatMessage.getMessage());



            }
            // The stored time is in seconds; getTimeText turns it into a formatted local date and
            // time.
            holder.txtInfo.setText(getTimeText(chatMessage.getTime()));

            // The badge is hidden on text rows here and shown again below only for a group's
            // incoming moderator text. On attachment rows it keeps the freshly inflated layout's
            // visibility.
            if(!isMedia){
                holder.moderator.setVisibility(View.GONE);
            }


            // In one-to-one chats the time text of an outgoing row is white; in groups it keeps
            // the layout's colour.
            if (isOutgoing) {
                if (!isGroup) {
                    holder.txtInfo.setTextColor(Color.WHITE);
                }
                holder.txtInfo.setGravity(Gravity.LEFT);
                holder.txtInfo.setGravity(Gravity.RIGHT);

            } else {
                holder.txtInfo.setTextColor(Color.BLACK);
                holder.txtInfo.setGravity(Gravity.RIGHT);



                // Only incoming rows get the sender's name; on outgoing rows txtName keeps
                // whatever the layout holds.
                holder.txtName.setText(chatMessage.getSenderName());
                if(isGroup){
                    if(chatMessage.getSender()==moderator && !isMedia){
                        holder.moderator.setVisibility(View.VISIBLE);
                    }
                }
            }

            // isURL is still false at this point, so setAlignment colours message text white for
            // outgoing rows and black for incoming ones.
            setAlignment(holder, isOutgoing, chatMessage.getSender(), isURL);

            // Both listeners call open(), which takes the file id from the clicked view rather
            // than from the attachmentUrl argument. When a layout lacks these views, the null
            // checks skip them.
            if(holder.sticker_image_left != null)
            holder.sticker_image_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(attachmentUrl, v);
                }
            });
            if(holder.sticker_image_right != null)
            holder.sticker_image_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(attachmentUrl, v);
                }
            });

            // Read receipt for an unread incoming message: a QBChatMessage carrying the id, dialog
            // and sender goes out through the chat, and the database copy is marked read. getView
            // does not set the read flag on the Message held in this list.
            if (chatMessage.getSender() != myID && !chatMessage.isRead()) {
                QBChatMessage msg = new QBChatMessage();
                msg.setId(chatMessage.getMessageId());
                msg.setDialogId(chatMessage.getDialogId());
                msg.setSenderId(chatMessage.getSender());

                dialog.readMessage(msg);
                AppController_Thoddy.getDBHelper().readMessage(chatMessage.getMessageId());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Opens the cached image in an external viewer, through the app's file provider (Android 7 and
     * later refuse file: addresses); any failure, such as no app to handle it, is swallowed.
     */
    private void open(String attachmentUrl, View v) {

        // The attachmentUrl parameter is not read. The file id comes from the clicked
        // PorterShapeImageView, set by Downloader, so each image opens its own cached file even
        // though the shared field holds the last bound row's url.
        try{
            PorterShapeImageView porterShapeImageView = (PorterShapeImageView)v;
            int fileid = porterShapeImageView.getFileId();


            File imgFile = new File(basePath, fileid + ".jpg");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The authority must match a provider declared as the package name plus .fileprovider,
            // and that provider must share the cache folder; otherwise getUriForFile throws and
            // nothing opens.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imgFile), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
        catch (Exception e){
            if( AppController_Thoddy.DEBUG){
                e.printStackTrace();
            }
        }

    }


    /**
     * Appends a non-null message to the backing list without calling notifyDataSetChanged, so the
     * caller must refresh the list; a null message is ignored. This method overloads
     * ArrayAdapter.add rather than overriding it, so ArrayAdapter's own list stays empty.
     */
    public void add(Message message) {

        if (message != null) {
            try {

                chatMessages.add(message);
            } catch (Exception e) {
                if( AppController_Thoddy.DEBUG){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Positions a row by its sender. Outgoing rows go to the right with a green bubble and no
     * avatar; incoming rows go to the left with a gray bubble and the sender's avatar, which opens
     * their profile. Rows without txtMessage get a transparent background instead of a bubble.
     */
    private void setAlignment(ViewHolder holder, boolean isMe, final int senderId, boolean isURL) {
        int blueColor = Color.BLUE;
        if (isMe) {
            try {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG1.getLayoutParams();
                layoutParams.gravity = Gravity.RIGHT;
                holder.contentWithBG1.setLayoutParams(layoutParams);

                if (holder.imgView_mprofile_img_left != null) {
                    holder.imgView_mprofile_img_left.setVisibility(View.GONE);
                }

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
                // addRule with 0 clears the opposite alignment, so the left and right rules never
                // apply together.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.content.setLayoutParams(lp);

                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
                layoutParams1.gravity = Gravity.CENTER;
                holder.txtInfo.setLayoutParams(layoutParams1);
                if (holder.txtMessage != null) {
                    holder.contentWithBG.setBackgroundResource(R.drawable.green_chat_new);

                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
                    layoutParams2.gravity = Gravity.RIGHT;
                    holder.txtMessage.setTextColor((isURL) ? blueColor : Color.WHITE);
                    holder.txtMessage.setLayoutParams(layoutParams2);
                } else {
                    holder.contentWithBG.setBackgroundResource(android.R.color.transparent);
                }
            } catch (Exception e) {
                if( AppController_Thoddy.DEBUG){
                    e.printStackTrace();
                }
            }
        } else {
            try {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG1.getLayoutParams();
                layoutParams.gravity = Gravity.LEFT;
                holder.contentWithBG1.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.content.setLayoutParams(lp);

                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
                layoutParams1.gravity = Gravity.CENTER;
                holder.txtInfo.setLayoutParams(layoutParams1);
                holder.imgView_mprofile_img_left.setVisibility(View.VISIBLE);
                // The avatar address is the configured API base followed by image/user/id/ and the
                // sender id; sender 7, for example, ends in image/user/id/7.
                final String userImg = context.getResources().getString(R.string.Api_Url) + "image/user/id/" + senderId;
                AppController_Thoddy.getImageLoader().displayImage(
                        userImg, holder.imgView_mprofile_img_left,
                        AppController_Thoddy.getImageLoaderOptionsProfilePic());
                // The id is stored on the view and also captured by the click listener, which
                // opens that user's profile.
                holder.imgView_mprofile_img_left.setUserid(senderId);
                holder.imgView_mprofile_img_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProfile(senderId);
                    }
                });

                if (holder.txtMessage != null) {

                    holder.contentWithBG.setBackgroundResource(R.drawable.gray_chat_new);
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
                    layoutParams2.gravity = Gravity.LEFT;
                    holder.txtMessage.setTextColor((isURL) ? blueColor : Color.BLACK);
                    holder.txtMessage.setLayoutParams(layoutParams2);
                } else {
                    holder.contentWithBG.setBackgroundResource(android.R.color.transparent);
                }
            } catch (Resources.NotFoundException e) {
                if( AppController_Thoddy.DEBUG){
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Starts ProfileViewActivity with the QuickBlox user id under the extra key qbID.
     */
    private void showProfile(int userid) {
        Log.d(TAG, "Open profile : " + userid);
        Intent profileIntent = new Intent(context, ProfileViewActivity.class);
        profileIntent.putExtra("qbID", userid);
        context.startActivity(profileIntent);
    }


    /**
     * Looks up every view that either layout may contain. An id missing from the inflated layout
     * leaves its field null, which is why getView and setAlignment null-check txtMessage and the
     * sticker views. isImg is set only when both sticker views exist.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.content = (LinearLayout) v.findViewById(R.id.content);
        holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        holder.contentWithBG1 = (LinearLayout) v.findViewById(R.id.contentWithBackground1);
        holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        holder.txtName = (TextView) v.findViewById(R.id.txtSender);
        holder.sticker_image_right = (PorterShapeImageView) v.findViewById(R.id.sticker_image_right);
        holder.sticker_image_left = (PorterShapeImageView) v.findViewById(R.id.sticker_image_left);
        holder.imgView_mprofile_img_left = (CircularImageView) v.findViewById(R.id.imgView_mprofile_img_left);
        holder.imgView_mprofile_img_container = (RelativeLayout) v.findViewById(R.id.imgView_mprofile_img_container);
        holder.moderator=(ImageView)v.findViewById(R.id.moderator);
        if (holder.sticker_image_left != null && holder.sticker_image_right != null) {
            holder.isImg = true;
        }

        return holder;
    }

    /**
     * Multiplies by 1000 because the time is in seconds while Calendar takes milliseconds, so 90
     * becomes 90000. The result uses the default zone and locale: month, day and year, then
     * 12-hour time with AM/PM. It is an empty string if formatting fails.
     */
    private String getTimeText(long time) {
        String date_format = "";
        DateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy" + " hh:mm a");
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time * 1000);
            date_format = simpleDateFormat.format(calendar.getTime());
        } catch (Exception e) {
            if( AppController_Thoddy.DEBUG){
                e.printStackTrace();
            }
        }
        return date_format;
    }

    /**
     * Per-row view references filled by createViewHolder; a field stays null when the inflated
     * layout lacks that view. It is never set as the row's tag, so each getView call builds a new
     * one.
     */
    private static class ViewHolder {

        public RelativeLayout imgView_mprofile_img_container;
        public TextView txtMessage;
        public TextView txtName;
        public TextView txtInfo;
        public boolean isImg = false;
        public LinearLayout content;
        public LinearLayout contentWithBG;
        public LinearLayout contentWithBG1;
        public CircularImageView imgView_mprofile_img_left;
        public ImageView moderator;

        public PorterShapeImageView sticker_image_right;
        public PorterShapeImageView sticker_image_left;
    }

    // Loads an attachment from the local cache, downloading it from QuickBlox content if missing
    private class Downloader extends AsyncTask<String, Void, String> {
        /**
         * QuickBlox content id to download; it is also set on the view, so onPostExecute can tell
         * whether the view still wants this image.
         */
        private final int fileid;
        /**
         * Cache file; its existence alone counts as a cache hit.
         */
        private final File imgFile;
        /**
         * Held weakly so that a pending task does not keep a scrolled-away row's view in memory.
         */
        private final WeakReference<PorterShapeImageView> imageViewReference;

        public Downloader(int fileid, PorterShapeImageView imageView,  File imgFile) {
            this.fileid = fileid;
            // The id is set now, so a view later rebound to another attachment fails the id check
            // in onPostExecute and never receives this image.
            imageView.setFileId(fileid);
            this.imageViewReference = new WeakReference<PorterShapeImageView>(imageView);
            this.imgFile = imgFile;
        }


        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            OutputStream fos = null;
            // An existing file is returned without a download; a file partly written during a
            // failed copy is deleted in the catch below.
            if (imgFile.exists()) {
                return imgFile.getAbsolutePath();
            } else {
                try {
                    Bundle bundle = new Bundle();
                    is = QBContent.downloadFileById(fileid, bundle, new QBProgressCallback() {
                        @Override
                        public void onProgressUpdate(int i) {

                        }
                    });
                    imgFile.createNewFile();
                    fos = new FileOutputStream(imgFile);
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream; a
                    // 2500-byte file takes reads of 1024, 1024 and 452.
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                    fos.close();
                    return imgFile.getAbsolutePath();

                } catch (Exception e) {
                    // On any failure the partial file is removed so the next bind downloads it
                    // again, and the null result leaves the view unchanged.
                    e.printStackTrace();
                    try {
                        if (imgFile.exists()) {
                            imgFile.delete();
                        }
                    } catch (Exception e2) {
                    }
                } finally {
                    // Closes both streams whether the copy succeeded or failed; on success fos has
                    // already been closed once.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


            }


            return null;

        }

        @Override
        protected void onPostExecute(String url) {
            // A cancelled task shows nothing, just like a failed download.
            if (isCancelled()) {
                url = null;
            }
            if (url != null && imageViewReference != null) {
                try {

            PorterShapeImageView imageView = imageViewReference.get();
                // The id check drops the result when the view has since been rebound to another
                // attachment.
                if (imageView != null && imageView.getFileId() == fileid) {
                    // Decodes with the shared half-size options; if decoding runs out of memory,
                    // the error is swallowed and the view keeps its current image.
                    Bitmap myBitmap = BitmapFactory.decodeFile(url, options);
                    imageView.setImageBitmap(myBitmap);
                }
                } catch (OutOfMemoryError e) {

                }
            }
        }

    }


}
