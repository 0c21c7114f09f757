package com.norvarix.thoddy.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.norvarix.thoddy.Backdrop.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The match poll carries on through a dropped link or a page that is not JSON, once per network, and ends with the service. */
@RunWith(RobolectricTestRunner.class)
public class Execute_Poll_ForMatchUser_ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Execute_Poll_ForMatchUser_Service> poll;
    private Portal portal;

    /**
     * Stands in the backend's place for the app's requests (its HTTP proxy), as a captive portal or a
     * failing link does: answers each poll with page (drops it when page is null) once the gate opens,
     * and counts the polls.
     */
    static class Portal extends Thread {
        final ServerSocket socket = new ServerSocket(0);
        final AtomicInteger polls = new AtomicInteger();
        final CountDownLatch gate;
        volatile String page;

        Portal(String page, boolean held) throws Exception {
            this.page = page;
            gate = new CountDownLatch(held ? 1 : 0);
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    boolean isPoll = in.readLine().contains("/poll ");
                    int length = 0;
                    for (String header; (header = in.readLine()) != null && !header.isEmpty(); )
                        if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                    for (int i = 0; i < length; i++) in.read();
                    if (!isPoll) continue;
                    polls.incrementAndGet();
                    gate.await();
                    String answer = page;
                    if (answer == null) continue;
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + answer.getBytes(StandardCharsets.UTF_8).length
                            + "\r\nConnection: close\r\n\r\n" + answer).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    // closed
                }
            }
        }

        /** Whether the app's connections go through here or straight to the backend. */
        void route(boolean on) {
            String[][] properties = {{"http.proxyHost", "localhost"}, {"http.proxyPort", "" + socket.getLocalPort()}, {"http.nonProxyHosts", ""}};
            for (String[] property : properties) {
                if (on) System.setProperty(property[0], property[1]);
                else System.clearProperty(property[0]);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        Backdrop.signIn("Quinn Hart");
        AppController_Thoddy.getSpIsLoginThoddy().edit().putBoolean("is_user_first_logged_in", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (portal != null) {
            portal.route(false);
            portal.gate.countDown();
            portal.socket.close();
        }
        if (poll != null) poll.destroy();
    }

    private static boolean answered() {
        return !AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_user_first_logged_in", true);
    }

    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void aDroppedLinkOrAPageThatIsNotJsonIsPolledAgain() throws Exception {
        portal = new Portal(null, false);
        portal.route(true);
        poll = Robolectric.buildService(Execute_Poll_ForMatchUser_Service.class).create();
        until("the poll is dropped", () -> portal.polls.get() > 0);
        portal.route(false);
        until("the next poll is answered", Execute_Poll_ForMatchUser_ServiceTest::answered);
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));

        AppController_Thoddy.getSpIsLoginThoddy().edit().putBoolean("is_user_first_logged_in", true).commit();
        portal.page = "<html><body>Sign in to use this network</body></html>";
        int dropped = portal.polls.get();
        portal.route(true);
        until("a poll gets the portal's page", () -> portal.polls.get() > dropped);
        portal.route(false);
        until("the next poll is answered", Execute_Poll_ForMatchUser_ServiceTest::answered);
    }

    @Test
    public void aNetworkComingBackStartsOnePollChain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        portal = new Portal("{\"status\":\"1000\"}", false);
        portal.route(true);
        poll = Robolectric.buildService(Execute_Poll_ForMatchUser_Service.class).create();

        // Wifi comes up, then the phone moves to mobile data.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, portal.polls.get());
    }

    @Test
    public void aServiceStoppedWhileAPollIsOnItsWayPollsNoMore() throws Exception {
        portal = new Portal("{\"status\":\"1000\"}", true);
        portal.route(true);
        poll = Robolectric.buildService(Execute_Poll_ForMatchUser_Service.class).create();
        until("the poll is on its way", () -> portal.polls.get() == 1);
        poll.destroy();
        poll = null;

        portal.gate.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        assertEquals(1, portal.polls.get());
    }
}
