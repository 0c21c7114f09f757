/*
 * Holds another user's profile fields, filled through setters from the profile call; gender, age
 * and quickbloxId can be set but have no getters here.
 */
package com.norvarix.thoddy.models;

/**
 * Another user's profile as the profile call gives it. connected: 0 not connected, 1 connected,
 * 2 a request pending.
 */
public class Profile {
    /**
     * Every int is 0 until set, so an unset connected reads as not connected.
     */
    private int id, gender, age, connected, quickbloxId;
    /**
     * Both stay null until set, and the getters return null as is.
     */
    private String name, description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getConnected() {
        return connected;
    }

    public void setConnected(int connected) {
        this.connected = connected;
    }

    public void setQuickbloxId(int quickbloxId) {
        this.quickbloxId = quickbloxId;
    }
}
