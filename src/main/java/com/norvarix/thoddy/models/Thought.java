/*
 * Holds an immutable id and name for one thought; both are fixed at construction, and the name may
 * be null.
 */
package com.norvarix.thoddy.models;

/**
 * A thought picked at a place; the match is made on it.
 */
public class Thought {
    private final int id;
    private final String name;

    public Thought(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
