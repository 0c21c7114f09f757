/*
 * Exercises the settings screen's cards against a user signed in through Backdrop. Feedback is
 * sent through a dialog and tested on the happy path, on a dropped network and with a rejected
 * session. The share card, the settings sub-screen cards and the website cards must each start
 * their screens. Each test gets a fresh sign-in and screen from setUp, and cards act only after a
 * delay, so every tap runs the main looper 600 ms. The website screen is also checked for its
 * loading dialog and its offline layout.
 */
package com.norvarix.thoddy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity screen;

    @Before
    public void setUp() throws Exception {
        Backdrop.signIn("Settings User");
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps a card and waits out the delay before it acts. */
    private void tap(int card) {
        screen.findViewById(card).performClick();
        // Without this idle the card would not have acted yet, and no started screen or dialog
        // would be found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Opens the feedback dialog and checks that Send is disabled until text is entered. It then
     * sends the report and returns the dialog; the caller waits for the outcome.
     */
    private AlertDialog feedback(String report) {
        tap(R.id.cardFeedback);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(send.isEnabled());
        Backdrop.find(dialog.getWindow().getDecorView(), EditText.class).setText(report);
        assertTrue(send.isEnabled());
        send.performClick();
        return dialog;
    }

    @Test
    public void feedbackIsSent() throws Exception {
        feedback("Great app, more places please");
        Backdrop.until("the feedback is sent", () -> "Feedback sent".equals(Backdrop.dialogMessage()));
        // Sending feedback leaves the login flag set.
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
    }

    @Test
    public void feedbackOnADroppedNetworkSaysSoAndWithALostSessionLogsOut() throws Exception {
        Backdrop.dropConnections(true);
        // The finally block restores connections even if the wait fails, so later tests are
        // unaffected.
        try {
            feedback("Is this thing on?");
            Backdrop.until("the network alert", () -> screen.getString(R.string.txt_networkAlert).equals(Backdrop.dialogMessage()));
        } finally {
            Backdrop.dropConnections(false);
        }
        // A network failure only shows the alert; it does not sign the user out.
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));

        // These credentials name user 1 with the token "stale". The rejected request must clear
        // is_Login and start LoginActivity.
        AppUtils.base64EncodedCredentials = "Basic " + android.util.Base64.encodeToString("1:stale".getBytes(), android.util.Base64.NO_WRAP);
        feedback("Anyone there?");
        Backdrop.until("the session ends", () -> !AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void shareAndTheOtherCardsOpenTheirScreens() throws Exception {
        tap(R.id.cardShare);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT; that intent carries the share
        // message as plain text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.txt_share_message), share.getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.cardNotifications);
        assertEquals(SettingNotifications.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.cardMatch);
        assertEquals(SettingMatch.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.cardGmooh);
        assertEquals(SettingGmooh.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The site's pages: each opens its own screen, which loads its own page.
        Set<String> pages = new HashSet<String>();
        int[] cards = {R.id.cardWebsite, R.id.cardPolicy, R.id.cardTerms, R.id.cardHelp};
        Class<?>[] screens = {WebsiteActivity.class, PrivacyPolicyActivity.class, TermsOfUseActivity.class, InfoActivity.class};
        for (int i = 0; i < cards.length; i++) {
            tap(cards[i]);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The cast is unchecked because the array holds Class<?>; each screen is built from
            // the very intent the card started.
            @SuppressWarnings("unchecked")
            Activity page = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
            String url = shadowOf((WebView) page.findViewById(R.id.webView_website)).getLastLoadedUrl();
            // The URL is used as the assertion message so a failure shows which page was loaded.
            assertTrue(url, url.startsWith("http://www.app-site.example/"));
            pages.add(url);
        }
        assertEquals(4, pages.size());
    }

    @Test
    public void theWebsiteLoadsOnlineAndSaysSoOffline() throws Exception {
        ActivityController<WebsiteActivity> controller = Robolectric.buildActivity(WebsiteActivity.class).setup();
        WebsiteActivity site = controller.get();
        WebView web = site.findViewById(R.id.webView_website);
        assertEquals("http://www.app-site.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, site.findViewById(R.id.layout_webview).getVisibility());
        assertEquals(View.GONE, site.findViewById(R.id.noInternet_Layout).getVisibility());
        // While the page loads a wait dialog shows.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.app-site.example/", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.app-site.example/");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Left while a page still loads, the screen takes its dialog with it.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.app-site.example/more", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Destroying the screen while a page is still loading must dismiss the dialog it showed.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline. A new instance checks this during setup, loads
        // no URL and shows the no-internet layout instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebsiteActivity offline = Robolectric.buildActivity(WebsiteActivity.class).setup().get();
        assertNull(shadowOf((WebView) offline.findViewById(R.id.webView_website)).getLastLoadedUrl());
        assertEquals(View.GONE, offline.findViewById(R.id.layout_webview).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noInternet_Layout).getVisibility());
    }
}
