/*
 * Tests the fun-stuff list on the second page of check-in's ViewPager, with a user signed in
 * through Backdrop. The first test waits for five rows, checks that the newest come first and how
 * dates are shown, and filters the list by search. Tapping the remaining row must open its link.
 * The second test drops connections and expects the network alert with the session kept.
 */
package com.norvarix.thoddy.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.CheckInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.norvarix.thoddy.Backdrop.rows;
import static com.norvarix.thoddy.Backdrop.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fun-stuff tab: the list, its search and opening an item's link. */
@RunWith(RobolectricTestRunner.class)
public class FunFragmentTest {
    @Test
    public void listsTheNewestFirstFindsOneAndOpensItsLink() throws Exception {
        Backdrop.signIn("Erin Vale");
        CheckInActivity activity = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager_checkin)).setCurrentItem(1);
        // The page's list exists only once the pager has created that fragment, so the wait checks
        // for null before counting rows.
        until("the fun stuff is listed", () -> activity.findViewById(R.id.recyclerFun) != null
                && rows((RecyclerView) activity.findViewById(R.id.recyclerFun), R.id.txtStr1).size() == 5);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerFun);
        assertEquals(Arrays.asList("Open mic night this Friday", "How to brew coffee like a barista"),
                rows(list, R.id.txtStr1).subList(0, 2));
        // Dates show as month/day/two-digit year with no leading zeros.
        assertEquals("4/12/16", rows(list, R.id.txtStr2).get(0));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("board");
        // The list is looked up again after the search, before the filtered rows are read.
        list = (RecyclerView) activity.findViewById(R.id.recyclerFun);
        assertEquals(Collections.singletonList("Ten board games that break the ice"), rows(list, R.id.txtStr1));

        Backdrop.tap(list, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // a link without a scheme opens over http
        assertEquals("http://example.org/fun/board-games", opened.getDataString());
    }

    @Test
    public void aDroppedNetworkSaysSoAndKeepsTheSession() throws Exception {
        Backdrop.signIn("Flynn Gray");
        Backdrop.dropConnections(true);
        // The finally block restores connections even if the wait fails, so other tests are
        // unaffected.
        try {
            CheckInActivity activity = Robolectric.buildActivity(CheckInActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.viewpager_checkin)).setCurrentItem(1);
            until("the network alert", () -> activity.getString(R.string.txt_networkAlert).equals(Backdrop.dialogMessage()));
        } finally {
            Backdrop.dropConnections(false);
        }
        // A network failure shows the alert but leaves the login flag set.
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
    }
}
