/*
 * Runs one background daemon thread that registers the device with PushRegistrar on
 * PUBLIC_WIRE_REGISTRATION_HOST, then polls the returned endpoint and turns each reply into
 * PushSubscription messages. start and stop share the lock with isCurrentThread, so only the
 * thread created by the latest start keeps looping; a stopped or replaced thread ends at its next
 * check. A registration error, or a poll or parse failure, reports disconnected through the
 * callback, drops the registration and pauses before registering again. Messages go to PushManager
 * and then to the listener, on the polling thread.
 */
package com.raltara.service;

import android.content.Context;
import android.provider.Settings;

import atws.shared.raltara.subscription.PushManager;

import com.connection.util.AppLog;
import com.raltara.PushRegistrar;
import com.raltara.PushRegistrar.PushRegistration;
import com.raltara.RegistrationHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to the application's own push service (RaltaRa): registers a push endpoint for the
 * device with the registration host, then polls the endpoint for messages and hands each on to the
 * push messages list and the listener. A failed registration or poll is retried after a pause.
 */
public class PushConnectionHandler {

    /**
     * Connect and read timeout of each poll, in ms.
     */
    private static final int POLL_TIMEOUT = 60000;
    private static final long RETRY_DELAY = 30000;

    private final Context m_context;
    /**
     * Volatile and read once into a local before use, so they can be replaced while the loop runs.
     */
    private volatile PushMessage m_listener;
    private volatile PushCallback m_callback;
    private volatile boolean m_running;
    private Thread m_thread;

    public PushConnectionHandler(Context context) {
        m_context = context;
    }

    public void setListener(PushMessage listener) {
        m_listener = listener;
    }

    public void setCallback(PushCallback callback) {
        m_callback = callback;
    }

    public synchronized void start() {
        if (m_thread != null) {
            return;
        }
        m_running = true;
        m_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "RaltaRa");
        m_thread.setDaemon(true);
        m_thread.start();
    }

    public synchronized void stop() {
        // Makes isCurrentThread false for the old thread; the interrupt cuts its pause short.
        m_running = false;
        if (m_thread != null) {
            m_thread.interrupt();
            m_thread = null;
        }
    }

    private void runConnection() {
        String deviceId = Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        PushRegistration registration = null;
        // Checked once per pass, so a stopped thread still finishes a registration or poll under
        // way before it ends.
        while (isCurrentThread()) {
            try {
                // The registration is kept across passes and redone only after an error clears it.
                if (registration == null) {
                    registration = PushRegistrar.register(RegistrationHost.PUBLIC_WIRE_REGISTRATION_HOST, deviceId, null, deviceId);
                    if (registration.getError() != null) {
                        notifyState(false, registration.getError());
                        registration = null;
                        pause();
                        continue;
                    }
                    AppLog.logInfo("PushConnectionHandler: registered " + registration);
                    notifyState(true, null);
                }
                // A null body means 204 or a timeout, and the loop polls again at once without
                // pausing.
                String body = poll(registration.getEndpoint());
                if (body != null) {
                    deliver(body);
                }
            } catch (IOException | JSONException e) {
                AppLog.logError("PushConnectionHandler: " + e);
                // Any I/O or JSON failure clears the registration, so the next pass registers
                // afresh after the pause.
                registration = null;
                notifyState(false, e.toString());
                pause();
            }
        }
    }

    /**
     * @return the endpoint's reply, or null when nothing came within the poll time
     */
    private static String poll(String endpointUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpointUrl).openConnection();
        connection.setConnectTimeout(POLL_TIMEOUT);
        connection.setReadTimeout(POLL_TIMEOUT);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            // Codes of 400 and up become an IOException, which makes the loop re-register.
            if (code >= 400) {
                throw new IOException("endpoint replied " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so catching it here keeps a quiet endpoint
            // from counting as a failure.
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The reply is one message or an array of them: {"title": .., "details": .., "time": epoch ms}.
     */
    private void deliver(String body) throws JSONException {
        String trimmed = body.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        // A reply starting with [ is an array; anything else must be one object, wrapped in a
        // one-element array so both take the same loop.
        JSONArray messages = trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONArray().put(new JSONObject(trimmed));
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            // Missing title or details become empty strings; a missing time takes the current
            // clock.
            PushSubscription subscription = new PushSubscription(message.optString("title"), message.optString("details"),
                    new Date(message.optLong("time", System.currentTimeMillis())));
            // Messages earlier in an array are already delivered when a later one fails to parse.
            PushManager.getInstance().addSubscription(subscription);
            PushMessage listener = m_listener;
            if (listener != null) {
                listener.onPushMessage(subscription);
            }
        }
    }

    private void notifyState(boolean connected, String error) {
        PushCallback callback = m_callback;
        if (callback != null) {
            callback.onConnectionState(connected, error);
        }
    }

    private synchronized boolean isCurrentThread() {
        return m_running && m_thread == Thread.currentThread();
    }

    private void pause() {
        try {
            // The interrupt is not restored; the loop condition decides whether to go on.
            Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException e) {
            // stop() interrupts the wait
        }
    }
}
