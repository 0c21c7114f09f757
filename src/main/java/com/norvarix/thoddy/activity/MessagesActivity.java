/*
 * Lists the signed-in user's conversations and opens one when launched from a push.
 * loadConversations refills AppController_Thoddy.messageList from the database, and
 * showConversations builds a new adapter over it with the current search keyword. The receiver is
 * registered in onResume and removed in onPause, so reloads triggered by broadcasts happen only
 * while the screen is in front. The reload at each resume covers anything missed while paused.
 */
package com.norvarix.thoddy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.adapter.ViewAdapterMessage;
import com.norvarix.thoddy.models.Broadcasts;
import com.norvarix.thoddy.quickblox.ChatService;

import java.util.HashMap;

/**
 * Lists the user's conversations (their connections in the local DB) through ViewAdapterMessage, filtered by the
 * search box. Reloads when the friend list changes or a message arrives; started with DIALOG_ID (a push) it opens
 * that conversation.
 */
public class MessagesActivity extends AppCompatActivity {

    private RecyclerView recyclerMessages;
    private TextView txtNoConversations;
    /**
     * The trimmed search text. An empty string applies no filter.
     */
    private String keyword = "";
    /**
     * Keeps registerReceiver and unregisterReceiver paired, because unregistering a receiver that
     * is not registered throws.
     */
    private boolean receiversRegistered = false;

    /**
     * One receiver serves both the friend-list and new-message actions.
     */
    private final BroadcastReceiver listChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConversations();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_messages);
        }
        recyclerMessages = (RecyclerView) findViewById(R.id.recyclerMessages);
        recyclerMessages.setLayoutManager(new LinearLayoutManager(this));
        txtNoConversations = (TextView) findViewById(R.id.txtNoConversations);
        ((EditText) findViewById(R.id.edtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing only rebuilds the adapter over the list already loaded; the database is
                // not read again.
                keyword = s.toString().trim();
                showConversations();
            }
        });

        // The chat service keeps the application context, not this screen.
        ChatService.getInstance(getApplicationContext());
        // Loading must come before openChat, which searches messageList.
        loadConversations();

        String dialogId = getIntent().getStringExtra("DIALOG_ID");
        if (dialogId != null) {
            // If no row matches the dialog id, nothing opens and the list simply shows.
            openChat(dialogId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiversRegistered) {
            IntentFilter filter = new IntentFilter(Broadcasts.FRIEND_LIST_CHANGE);
            // A plain action string; it must match exactly what the sender broadcasts.
            filter.addAction("newMessageReceived");
            registerReceiver(listChanged, filter);
            receiversRegistered = true;
        }
        // The first start loads twice, once in onCreate and once here. Later resumes pick up
        // changes made while the screen was paused.
        loadConversations();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiversRegistered) {
            unregisterReceiver(listChanged);
            receiversRegistered = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadConversations() {
        AppController_Thoddy.loadMessageList();
        showConversations();
    }

    private void showConversations() {
        // The adapter filters by keyword itself and indexes AppController_Thoddy.messageList directly.
        recyclerMessages.setAdapter(new ViewAdapterMessage(this, AppController_Thoddy.messageList, keyword));
        // The empty message depends on the whole list, not the filtered rows. A search with no
        // hits shows an empty list without the message.
        txtNoConversations.setVisibility(AppController_Thoddy.messageList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Opens the conversation of this dialog, with the extras ViewAdapterMessage gives a tapped row. */
    private void openChat(String dialogId) {
        // A linear search where the first match wins. The index is passed as a string because
        // ChatActivity parses clickedPosition with Integer.parseInt.
        for (int i = 0; i < AppController_Thoddy.messageList.size(); i++) {
            HashMap<String, String> row = AppController_Thoddy.messageList.get(i);
            // matchedUserQuickblox holds the row's dialog id.
            if (dialogId.equals(row.get("matchedUserQuickblox"))) {
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("clickedPosition", String.valueOf(i));
                intent.putExtra("opponent_id", row.get("matchedUserId"));
                intent.putExtra("dialog_id", dialogId);
                startActivity(intent);
                return;
            }
        }
    }
}
