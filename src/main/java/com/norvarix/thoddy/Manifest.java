/*
 * Holds the app's custom permission names as string constants inside the nested permission class.
 */
package com.norvarix.thoddy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norvarix.thoddy.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.norvarix.thoddy.permission.MAPS_RECEIVE";
    }
}
