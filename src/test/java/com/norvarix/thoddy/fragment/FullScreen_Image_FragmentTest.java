/*
 * Hosts the full-screen picture fragment in a plain FragmentActivity, with a list position and
 * image bytes as its arguments. The toolbar must show the name of the matched user at that
 * position in AppController_Thoddy.messageList. Tapping the name must start ChatActivity with that
 * conversation's dialog id, the user's id and the position. The shared message list and dialogs
 * are replaced first, so entry 0 and its dialog are the only ones present.
 */
package com.norvarix.thoddy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.ChatActivity;
import com.quickblox.chat.model.QBDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A chat picture shown full screen: its toolbar names the other user and leads back to the chat. */
@RunWith(RobolectricTestRunner.class)
public class FullScreen_Image_FragmentTest {
    @Test
    public void theNameInTheToolbarOpensTheChat() throws Exception {
        HashMap<String, String> ann = new HashMap<String, String>();
        ann.put("matchedUserName", "Ann Lee");
        ann.put("matchedUserId", "11");
        ann.put("matchedUserQuickblox", "dialog-ann");
        AppController_Thoddy.messageList.clear();
        AppController_Thoddy.messageList.add(ann);
        AppController_Thoddy.dialogs = new ArrayList<QBDialog>();
        // The dialog's _id matches the row's matchedUserQuickblox, which is how the chat's dialog
        // id is expected to be found.
        AppController_Thoddy.dialogs.add(QBDialog.fromJson(new JSONObject().put("_id", "dialog-ann").put("occupants_ids", new JSONArray())));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FullScreen_Image_Fragment picture = new FullScreen_Image_Fragment();
        Bundle arguments = new Bundle();
        // The position is passed as the string "0" and must come back unchanged as
        // clickedPosition.
        arguments.putString("position", "0");
        arguments.putByteArray("image", android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0));
        picture.setArguments(arguments);
        // commitNow attaches the fragment synchronously, so getView() already has the toolbar when
        // it is read below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picture).commitNow();

        android.widget.TextView back = picture.getView().findViewById(R.id.toolbar_back);
        assertEquals("Ann Lee", back.getText().toString());
        back.performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dialog-ann", next.getStringExtra("dialog_id"));
        assertEquals("11", next.getStringExtra("opponent_id"));
        assertEquals("0", next.getStringExtra("clickedPosition"));
    }
}
