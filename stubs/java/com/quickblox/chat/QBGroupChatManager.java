package com.quickblox.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the QuickBlox SDK: the group rooms of the signed-in user, by dialog id. */
public class QBGroupChatManager {
    private final Map<String, QBGroupChat> rooms = new ConcurrentHashMap<>();

    public QBGroupChat getGroupChat(String roomJid) {
        return rooms.get(dialogOf(roomJid));
    }

    public QBGroupChat createGroupChat(String roomJid) {
        String dialogId = dialogOf(roomJid);
        QBGroupChat room = new QBGroupChat(dialogId);
        rooms.put(dialogId, room);
        return room;
    }

    QBGroupChat byDialog(String dialogId) {
        return rooms.get(dialogId);
    }

    /** "<app>_<dialog id>@<host>" gives the dialog id. */
    private static String dialogOf(String roomJid) {
        String local = roomJid.contains("@") ? roomJid.substring(0, roomJid.indexOf('@')) : roomJid;
        return local.substring(local.lastIndexOf('_') + 1);
    }
}
