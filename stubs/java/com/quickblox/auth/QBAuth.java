package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.ChatServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the QuickBlox SDK: signs a user in to the chat server by login and password. */
public final class QBAuth {
    private QBAuth() {
    }

    /** Blocking; the new session becomes the one later requests use (an earlier one stays valid). */
    public static QBSession createSession(QBUser user) throws QBResponseException {
        try {
            JSONObject body = new JSONObject().put("login", user.getLogin()).put("password", user.getPassword());
            JSONObject s = ChatServer.call("POST", "session", body).getJSONObject("session");
            QBSession session = new QBSession(s.getInt("user_id"), s.getString("token"));
            ChatServer.setSession(session.getUserId(), session.getToken());
            return session;
        } catch (JSONException e) {
            throw new QBResponseException(0, "session: " + e);
        }
    }

    public static void createSession(final QBUser user, QBEntityCallback<QBSession> callback) {
        ChatServer.async(() -> createSession(user), callback);
    }
}
