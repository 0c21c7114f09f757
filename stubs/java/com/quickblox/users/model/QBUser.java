package com.quickblox.users.model;

import java.io.Serializable;

/** Stand-in for the QuickBlox SDK: a chat user, signed in by login and password. */
public class QBUser implements Serializable {
    private Integer id;
    /**
     * Unlike the SDK class, login and password cannot be changed later.
     */
    private final String login;
    private final String password;

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
