/*
 * Runs the Python backend stub for tests and sends HTTP requests to it. start launches the server
 * unless something already listens on the port, which listening checks by opening a socket, and
 * then waits until it accepts connections. call sends JSON with an optional Basic header and
 * returns the body as text, error bodies included; login is call without credentials.
 */
package com.norvarix.thoddy;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Starts the backend replacement (stubs/backend/server.py) on this machine once per test run, and
 * lets a test act as another user over HTTP.
 */
public final class TestBackend {
    public static final int PORT = 8765;
    public static final String URL = "http://localhost:" + PORT + "/";
    private static Process process;

    private TestBackend() {
    }

    /**
     * synchronized, so two tests starting at the same moment cannot both see the port free and
     * launch two servers.
     */
    public static synchronized void start() throws Exception {
        if (listening()) return;
        // thoddy.basedir, when set, names the project root; otherwise the working directory is
        // used.
        String base = System.getProperty("thoddy.basedir", System.getProperty("user.dir"));
        process = new ProcessBuilder("python3", new File(base, "stubs/backend/server.py").getPath(), "--port", "" + PORT)
                .inheritIO().start();
        // The shutdown hook ends the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        // Checks every 100 ms, for up to about 10 seconds, before giving up.
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("backend did not start");
    }

    private static boolean listening() {
        // A completed connect means something serves the port; it need not be this server.
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends a request as the user with this id and token (none when userId is null); returns the body. */
    public static String call(String method, String path, JSONObject body, String userId, String token) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(URL + path).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Content-Type", "application/json");
        if (userId != null) {
            String pair = userId + ":" + token;
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For codes of 400 and above the error stream is read, so a failing request returns its
        // body instead of throwing.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /** Signs a user in at the backend, as LoginActivity does; returns the login answer. */
    public static JSONObject login(String email, String name) throws Exception {
        return new JSONObject(call("POST", "login", new JSONObject().put("email", email).put("name", name), null, null));
    }
}
