/*
 * Holds one fun-stuff list row as two strings and an index, set and read through plain accessors
 * with no checks.
 */
package com.norvarix.thoddy.listitems;

/**
 * A fun-stuff row: str1 its text, str2 its date; pos its index in funStuffList.
 */
public class RowItemsFun {
    private String str1, str2;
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

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
