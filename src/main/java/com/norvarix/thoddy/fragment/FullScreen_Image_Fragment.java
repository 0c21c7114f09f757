/*
 * Shows a picture full screen from the JPEG bytes in the fragment's "image" argument. The toolbar
 * shows the name of the conversation partner at the "position" argument in
 * AppController_Thoddy.messageList. Save starts SavePhotoTask, which writes the same bytes to a
 * new file in a "Mixle" folder at the root of external storage. Tapping the name marks the dialog
 * at that position as private and reopens ChatActivity for it. The position field is shared by the
 * fragment, both click handlers and the task, so all of them refer to the same conversation.
 */
package com.norvarix.thoddy.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.ChatActivity;
import com.norvarix.thoddy.utils.AppUtils;
import com.quickblox.chat.model.QBDialogType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FullScreen_Image_Fragment extends Fragment {
    View rootView;
    Toolbar toolbar;
    TextView toolbar_title;
    TextView toolbar_profile_done;
    TextView toolbar_back;
    ImageView imageView;
    boolean first_time = true;
    boolean change_time = false;
    TabHost.TabSpec spec;
    /**
     * Holds the argument bytes that were decoded for display.
     */
    byte[] bm;
    private static final String TAG = "FullScreen_Image_Fragment";
    public static final String M_CURRENT_TAB = "M_CURRENT_TAB";
    private String mCurrentTab;
    private TabHost mTabHost;
    /**
     * Index into messageList and dialogs. It stays 0 when there are no arguments.
     */
    int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any exception ends setup early and is printed only when DEBUG is set. The partly built
        // view is still returned.
        try {
            rootView = inflater.inflate(R.layout.full_screen__image_fragment,
                    container, false);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            toolbar_title = (TextView) toolbar
                    .findViewById(R.id.toolbar_title);
            toolbar_back = (TextView) toolbar
                    .findViewById(R.id.toolbar_back);
            toolbar_profile_done = (TextView) toolbar
                    .findViewById(R.id.toolbar_profile_done);
            toolbar_profile_done.setVisibility(View.VISIBLE);
            toolbar_profile_done.setText("Save");
            toolbar_title.setText("");
            final Bundle bundle = getArguments();

            if (bundle != null) {
                // Because a default is given, getString does not return null here. A missing
                // "position" key therefore sends the default text to parseInt, which throws and
                // ends setup in the catch below.
                if (bundle.getString("position", "defaulValue") != null) {
                    position = Integer.parseInt(bundle.getString("position",
                            "defaulValue"));
                }

            }
            toolbar_back.setText(AppController_Thoddy.messageList.get(position).get("matchedUserName"));
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setTitle("");
            ImageView imageview = (ImageView) rootView.findViewById(R.id.img);
            // If there is no "image" array, reading its length throws and ends setup.
            if (bundle != null && bundle.getByteArray("image").length > 0) {
                bm = bundle.getByteArray("image");
                // decodeByteArray returns null for bytes it cannot decode, which leaves the image
                // view empty.
                Bitmap bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
                imageview.setImageBitmap(bmp);
            }
            toolbar_profile_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toast appears before the task runs, whatever the outcome of the write.
                    Toast.makeText(getActivity(), "Image Saved", Toast.LENGTH_LONG).show();
                    new SavePhotoTask().execute(bundle.getByteArray("image"));


                }
            });
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's type is changed in the shared dialogs list before the chat screen
                // opens.
                AppController_Thoddy.dialogs.get(position).setType(QBDialogType.PRIVATE);
                Intent intent = new Intent(getActivity(),ChatActivity.class);
                // The same extras as a tap on the conversation in the messages list.
                intent.putExtra("clickedPosition", "" + position);
                intent.putExtra("opponent_id", "" + AppController_Thoddy.messageList.get(position).get("matchedUserId"));
                intent.putExtra("dialog_id", "" + AppController_Thoddy.messageList.get(position).get("matchedUserQuickblox"));
                startActivity(intent);
            }
        });
        }catch (Exception e){
            if(AppController_Thoddy.DEBUG) e.printStackTrace();
        }
        return rootView;
    }
    /**
     * Runs off the main thread and reads the enclosing fragment's position to build the file name.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... jpeg) {
            File photo=new File(Environment.getExternalStorageDirectory(), "Mixle");

            if (!photo.exists()) {
                photo.mkdirs();


            }

            String path = Environment.getExternalStorageDirectory().toString();

            // The name is the matched user id followed by the current time in milliseconds. For
            // example, id 42 at time 123456 gives "42123456.jpg".
            File newFile = new File(path+"/Mixle",AppController_Thoddy.messageList.get(position).get("matchedUserId")+System.currentTimeMillis()+".jpg");
            // A failure in createNewFile is only logged. The FileOutputStream below creates the
            // file again if it is still missing.
            if (!newFile.exists()) {
                try {
                    newFile.createNewFile();
                    if(AppUtils.showLogs)Log.d("file","created");
                    //ok, file is created
                } catch (Exception e){
                    if(AppController_Thoddy.DEBUG) e.printStackTrace();
                }
            }
            else {
                if(AppUtils.showLogs)Log.d("file already", "exist");
            }



            try { FileOutputStream fos=new FileOutputStream(newFile.getPath());

                // Only the first array passed to execute is written. A failed write still closes
                // the file.
                try {
                    fos.write(jpeg[0]);
                } finally {
                    fos.close();
                }
            }
            catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
            }

            // No onPostExecute is defined, so this null result is not used.
            return(null);
        }
    }
}
