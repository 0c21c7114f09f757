package com.quickblox.chat.model;

import java.io.Serializable;

/** Stand-in for the QuickBlox SDK: a message's attachment, a stored file's id and its type (e.g. "image"). */
public class QBAttachment implements Serializable {
    private final String type;
    private String id;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
