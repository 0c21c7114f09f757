package com.quickblox.chat.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** Stand-in for the QuickBlox SDK: a conversation on the chat server with its occupants. */
public class QBDialog implements Serializable {
    private String dialogId;
    private String roomJid;
    private QBDialogType type;
    private long lastMessageDateSent;
    private final ArrayList<Integer> occupants = new ArrayList<>();

    public String getDialogId() {
        return dialogId;
    }

    public ArrayList<Integer> getOccupants() {
        return occupants;
    }

    public String getRoomJid() {
        return roomJid;
    }

    /** Seconds since 1970; 0 when the dialog has no message. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public static QBDialog fromJson(JSONObject o) throws JSONException {
        QBDialog d = new QBDialog();
        d.dialogId = o.getString("_id");
        d.roomJid = o.optString("room_jid", null);
        d.type = "group".equals(o.optString("type")) ? QBDialogType.GROUP : QBDialogType.PRIVATE;
        d.lastMessageDateSent = o.optLong("last_message_date_sent");
        JSONArray ids = o.getJSONArray("occupants_ids");
        for (int i = 0; i < ids.length(); i++) {
            d.occupants.add(ids.getInt(i));
        }
        return d;
    }
}
