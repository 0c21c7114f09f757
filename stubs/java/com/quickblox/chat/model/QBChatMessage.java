package com.quickblox.chat.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Stand-in for the QuickBlox SDK: one chat message, as the chat server stores it. */
public class QBChatMessage implements Serializable {
    private String id;
    private String dialogId;
    private String body;
    private Integer senderId;
    private Integer recipientId;
    private long dateSent;
    private boolean markable;
    private final List<Integer> readIds = new ArrayList<>();
    private final List<QBAttachment> attachments = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    /** Seconds since 1970; 0 until sent. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isMarkable() {
        return markable;
    }

    public void setMarkable(boolean markable) {
        this.markable = markable;
    }

    public Collection<Integer> getReadIds() {
        return readIds;
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Collection<String> getPropertyNames() {
        return properties.keySet();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /** The chat server's form of this message. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject().put("_id", id).put("dialog_id", dialogId).put("body", body)
                .put("date_sent", dateSent).put("markable", markable).put("properties", new JSONObject(properties));
        if (recipientId != null) {
            o.put("recipient_id", recipientId);
        }
        JSONArray att = new JSONArray();
        for (QBAttachment a : attachments) {
            att.put(new JSONObject().put("type", a.getType()).put("id", a.getId()));
        }
        return o.put("attachments", att);
    }

    public static QBChatMessage fromJson(JSONObject o) throws JSONException {
        QBChatMessage m = new QBChatMessage();
        m.id = o.getString("_id");
        m.dialogId = o.optString("dialog_id", null);
        m.body = o.isNull("body") ? null : o.getString("body");
        m.senderId = o.getInt("sender_id");
        m.recipientId = o.isNull("recipient_id") ? null : o.getInt("recipient_id");
        m.dateSent = o.optLong("date_sent");
        m.markable = o.optBoolean("markable");
        JSONArray read = o.optJSONArray("read_ids");
        for (int i = 0; read != null && i < read.length(); i++) {
            m.readIds.add(read.getInt(i));
        }
        JSONArray att = o.optJSONArray("attachments");
        for (int i = 0; att != null && i < att.length(); i++) {
            QBAttachment a = new QBAttachment(att.getJSONObject(i).optString("type", null));
            a.setId(att.getJSONObject(i).optString("id", null));
            m.attachments.add(a);
        }
        JSONObject props = o.optJSONObject("properties");
        for (Iterator<String> k = props == null ? null : props.keys(); k != null && k.hasNext(); ) {
            String key = k.next();
            m.properties.put(key, props.getString(key));
        }
        return m;
    }
}
