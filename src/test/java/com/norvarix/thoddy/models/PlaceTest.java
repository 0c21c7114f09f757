package com.norvarix.thoddy.models;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The dialog CheckInActivity shows before checking in at a protected or shareinfo place.
 */
public class PlaceTest {
    private static Place place(boolean isProtected, boolean shareInfo) {
        return new Place("Blue Cafe", "p1", "", 1, 2, "Main St, Town", isProtected, shareInfo);
    }

    @Test
    public void theDialogTellsWhatCheckingInAsks() {
        Place locked = place(true, false), sharing = place(false, true), both = place(true, true);

        assertEquals("Password required", locked.getDialogTitle());
        assertTrue(locked.getDialogMsg().contains("Blue Cafe"));
        assertTrue(locked.getDialogMsg().contains("password"));
        assertTrue(!locked.getDialogMsg().contains("shares"));

        assertEquals("Share your info", sharing.getDialogTitle());
        assertTrue(sharing.getDialogMsg().contains("Blue Cafe"));
        assertTrue(sharing.getDialogMsg().contains("shares your profile"));
        assertTrue(!sharing.getDialogMsg().contains("password"));

        assertNotEquals(locked.getDialogTitle(), both.getDialogTitle());
        assertNotEquals(sharing.getDialogTitle(), both.getDialogTitle());
        assertTrue(both.getDialogMsg().contains("password"));
        assertTrue(both.getDialogMsg().contains("shares your profile"));
    }
}
