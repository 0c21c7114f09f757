/*
 * Tests the conversations adapter against three matches saved in the local database and loaded
 * into AppController_Thoddy.messageList. One test binds a single view holder to two rows in turn,
 * so a reused row must not keep the previous conversation's last message. The other test puts chat
 * dialogs into ChatService and checks that just building the adapter reorders the shared list.
 */
package com.norvarix.thoddy.adapter;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.DbHelper;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.listholder.RowViewHolderMessage;
import com.norvarix.thoddy.quickblox.ChatService;
import com.quickblox.chat.model.QBDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The conversations list: three conversations stored as the poll service stores them. */
@RunWith(RobolectricTestRunner.class)
public class ViewAdapterMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        String me = Backdrop.signIn("Lee Park").getString("id");
        DbHelper db = AppController_Thoddy.getDBHelper();
        String[] names = {"Ann Lee", "Bob Stone", "Cy Moss"};
        // Match i gets record id i+1, matched user id 11+i and dialog id "dialog-i"; these dialog
        // ids link the rows to the messages and chat dialogs added in the tests.
        for (int i = 0; i < names.length; i++)
            db.saveMatchUserInfoRequest("" + (i + 1), "" + (11 + i), names[i], "1", "1990-01-01", "", "#coffee",
                    "dialog-" + i, "", "30", me, 1, 0, 71 + i, "Cafe", false, 0);
        AppController_Thoddy.loadMessageList();
    }

    /**
     * Reads the names in the list's current order; it is called again after each change because
     * the adapter reorders this same list.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (HashMap<String, String> row : AppController_Thoddy.messageList)
            names.add(row.get("matchedUserName"));
        return names;
    }

    @Test
    public void aReusedRowShowsNoOtherConversationsLastMessage() {
        AppController_Thoddy.getDBHelper().saveMessage("dialog-0", "See you there", "m-1", 71, 1000, null, null, true, true, "Ann Lee");
        // The second conversation's stored text is the literal string "null"; bound right after
        // the first, its row must show empty text, not the earlier message or "null".
        AppController_Thoddy.getDBHelper().saveMessage("dialog-1", "null", "m-2", 72, 1000, null, null, true, true, "Bob Stone");
        ViewAdapterMessage adapter = new ViewAdapterMessage(app, AppController_Thoddy.messageList, "");
        assertEquals(3, adapter.getItemCount());
        // A themed context lets the row layout inflate with the app's theme; the one holder is
        // reused for both binds.
        RowViewHolderMessage row = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), 0);
        adapter.onBindViewHolder(row, names().indexOf("Ann Lee"));
        assertEquals("See you there", row.txtStr2.getText().toString());
        adapter.onBindViewHolder(row, names().indexOf("Bob Stone"));
        assertEquals("", row.txtStr2.getText().toString());
    }

    @Test
    public void conversationsWithoutMessagesComeFirstInTheOrderTheyHad() throws Exception {
        ChatService chat = ChatService.getInstance(app);
        for (int i = 0; i < 3; i++)
            chat.qbDialogs.put("dialog-" + i, QBDialog.fromJson(new JSONObject().put("_id", "dialog-" + i)
                    .put("occupants_ids", new JSONArray()).put("last_message_date_sent", i == 2 ? 100 : 0)));
        List<String> undated = names();
        // The expected order is the two undated conversations as they were before, then the dated
        // one last.
        undated.remove("Cy Moss");

        // The adapter instance is not kept: constructing it is enough to reorder the list.
        new ViewAdapterMessage(app, AppController_Thoddy.messageList, "");
        assertEquals(undated, names().subList(0, 2));
        assertEquals("Cy Moss", names().get(2));
    }
}
