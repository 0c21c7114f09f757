/*
 * Displays and sends the messages of one chat dialog. onCreate looks up the opponent in
 * AppController_Thoddy.messageList by the clickedPosition index, so that list must still hold the
 * same row at that index. It then registers with ChatService for a QBChat and builds a ChatAdapter
 * on it. onResume registers again and reloads history; onPause unregisters. Incoming messages
 * therefore reach showMessage only while the screen is in front. Sent messages go through
 * ChatService.processMessage, so they are stored and shown the same way as received ones.
 */
package com.norvarix.thoddy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.quickblox.ChatAdapter;
import com.norvarix.thoddy.quickblox.ChatService;
import com.norvarix.thoddy.quickblox.model.Message;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;

import java.util.HashMap;

/**
 * One conversation: its history from the local DB through ChatAdapter, the messages that arrive while it is in
 * front (ChatService.showMessage), and a box to send text. Extras, all strings: clickedPosition (index in
 * AppController_Thoddy.messageList), opponent_id, dialog_id.
 */
public class ChatActivity extends AppCompatActivity {

    private String dialogId;
    private int opponentQId;
    private boolean isGroup;
    private QBChat chat;
    private ChatAdapter adapter;
    private ListView messagesContainer;
    private EditText messageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        dialogId = getIntent().getStringExtra("dialog_id");
        HashMap<String, String> opponent =
                AppController_Thoddy.messageList.get(Integer.parseInt(getIntent().getStringExtra("clickedPosition")));
        // Integer.parseInt throws on a missing or non-numeric id, so a bad row fails here during
        // onCreate.
        opponentQId = Integer.parseInt(opponent.get("matchedUserQId"));
        // Only the exact string "1" marks a group. Null or any other value means a one-to-one
        // chat.
        isGroup = "1".equals(opponent.get("isGroup"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(opponent.get("matchedUserName"));
        }

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageEdit = (EditText) findViewById(R.id.messageEdit);
        // The returned QBChat may be null. sendMessage treats null as not connected.
        chat = ChatService.getInstance(getApplicationContext()).registerView(this, dialogId, opponentQId, isGroup);
        // moderator must also parse as an int, or onCreate throws.
        adapter = new ChatAdapter(this, dialogId, chat, isGroup, Integer.parseInt(opponent.get("moderator")));
        messagesContainer.setAdapter(adapter);
        findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is repeated here because onPause removed it. The chat field is also
        // replaced with whatever ChatService now returns.
        chat = ChatService.getInstance(getApplicationContext()).registerView(this, dialogId, opponentQId, isGroup);
        // The adapter reads the unread flags before they are cleared, so it still sends their read receipts.
        adapter.reload();
        AppController_Thoddy.getDBHelper().readAllMessage(dialogId);
        // Scrolls to the newest message, which is the last row.
        messagesContainer.setSelection(adapter.getCount() - 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChatService.getInstance(getApplicationContext()).unregisterView(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String getDialogId() {
        return dialogId;
    }

    /** Called by ChatService from its receiving thread; the row is added on the UI thread. */
    public void showMessage(final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is changed only on the UI thread, as a ListView requires.
                adapter.add(message);
                adapter.notifyDataSetChanged();
                messagesContainer.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /** Sends the typed text; it is stored and shown the way ChatService handles an arriving message. */
    private void sendMessage() {
        // The text is trimmed first, so input that is only whitespace sends nothing.
        String text = messageEdit.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        QBChatMessage message = new QBChatMessage();
        message.setBody(text);
        message.setDialogId(dialogId);
        // Markable lets the recipient send back delivered and read receipts for this message.
        message.setMarkable(true);
        // Carries the UserName that LoginActivity stored, so receivers can show a name.
        message.setProperty("sender_nick", AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", ""));
        try {
            if (chat == null) {
                // A null chat is routed into the same catch as a lost connection, so both show one
                // toast.
                throw new SmackException.NotConnectedException();
            }
            chat.sendMessage(message);
        } catch (SmackException.NotConnectedException e) {
            Toast.makeText(this, R.string.chat_not_connected, Toast.LENGTH_LONG).show();
            // Returns before clearing the box, so the typed text stays there for another try.
            return;
        }
        messageEdit.setText("");
        // Runs only after a successful send, so an unsent message is never stored locally.
        ChatService.getInstance(getApplicationContext()).processMessage(chat, message);
    }
}
