package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.exception.QBResponseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the QuickBlox SDK: its link to the chat server (stubs/backend/chat.py), at the System property
 * "quickblox.endpoint" (default http://localhost:8765/chat/). Holds the current session; asynchronous requests run
 * one after another on one worker thread and answer on the main thread.
 */
public final class ChatServer {
    private static volatile int userId;
    private static volatile String token;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "quickblox-worker");
        t.setDaemon(true);
        return t;
    });

    private ChatServer() {
    }

    public static void setSession(int id, String sessionToken) {
        userId = id;
        token = sessionToken;
    }

    public static int userId() {
        return userId;
    }

    public static boolean hasSession() {
        return token != null;
    }

    public static String query(Map<String, String> params) {
        StringBuilder q = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                q.append(q.length() == 0 ? "?" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return q.toString();
    }

    /** Opens a request with the session's credentials; the caller reads the answer. */
    public static HttpURLConnection open(String method, String path, JSONObject body) throws QBResponseException {
        try {
            String base = System.getProperty("quickblox.endpoint", "http://localhost:8765/chat/");
            HttpURLConnection c = (HttpURLConnection) new URL(base + (base.endsWith("/") ? "" : "/") + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json");
            // The session goes out as HTTP Basic credentials made of the user id and the token,
            // whereas the QuickBlox SDK sends its session token in a QB-Token header.
            if (token != null) {
                String credentials = userId + ":" + token;
                c.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(
                        credentials.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            if (status / 100 != 2) {
                InputStream err = c.getErrorStream();
                String text = err == null ? "" : new String(readAll(err), StandardCharsets.UTF_8);
                c.disconnect();
                throw new QBResponseException(status, method + " " + path + ": " + status + " " + text);
            }
            return c;
        } catch (IOException e) {
            throw new QBResponseException(0, method + " " + path + ": " + e);
        }
    }

    public static JSONObject call(String method, String path, JSONObject body) throws QBResponseException {
        HttpURLConnection c = open(method, path, body);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new QBResponseException(0, method + " " + path + ": " + e);
        } finally {
            c.disconnect();
        }
    }

    /** Runs job on the worker thread and hands its result or failure to callback on the main thread. */
    public static <T> void async(final Callable<T> job, final QBEntityCallback<T> callback) {
        worker.execute(() -> {
            T result = null;
            QBResponseException error = null;
            try {
                result = job.call();
            } catch (QBResponseException e) {
                error = e;
            } catch (Exception e) {
                error = new QBResponseException(0, String.valueOf(e));
            }
            if (callback == null) {
                return;
            }
            final T r = result;
            final QBResponseException err = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (err == null) {
                    callback.onSuccess(r, new Bundle());
                } else {
                    callback.onError(err);
                }
            });
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
