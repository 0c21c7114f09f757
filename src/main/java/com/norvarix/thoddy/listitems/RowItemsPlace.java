/*
 * Holds one place list row as three strings and an index, filled through setters and read back
 * through getters, with nothing validated.
 */
package com.norvarix.thoddy.listitems;

/**
 * A place row: str1 its name, str2 its vicinity, str3 its icon URL; pos its index in checkInList.
 */
public class RowItemsPlace {
    private String str1, str2, str3;
    /**
     * Any int is accepted and kept as set; nothing here ties it to a list's bounds.
     */
    private int pos;

    public String getStr1() {
        return str1;
    }

    public void setStr1(String str1) {
        this.str1 = str1;
    }

    public String getStr2() {
        return str2;
    }

    public void setStr2(String str2) {
        this.str2 = str2;
    }

    public String getStr3() {
        return str3;
    }

    public void setStr3(String str3) {
        this.str3 = str3;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
