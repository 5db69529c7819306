/*
 * Maps a tapped notification action, named by the syvilix_action extra, to one JSON POST against
 * the group's endpoint under the stored API base, then removes the notification by its tag and id.
 * onReceive picks the endpoint name and the single body field. post sends the body and reports
 * whether the status was 2xx. cancel is the only place the notification is removed. Any action
 * other than read or reply, including a missing one, just cancels without a request.
 */
package ru.syvilix.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Carries out the hide, read and reply actions of chat notifications. Read and reply are sent to
 * the chat API with the stored session cookie off the main thread; the notification is cancelled
 * unless the request fails, so the user can try again.
 */
public class SyvilixNotificationActionReceiver extends BroadcastReceiver {
    /**
     * Applied separately to opening the connection and to reading the response.
     */
    private static final int TIMEOUT_MS = 15000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("syvilix_action");
        String tag = intent.getStringExtra("syvilix_notif_tag");
        // Defaults to 0 when the extra is absent, and cancel then targets id 0 under the given
        // tag.
        int id = intent.getIntExtra("syvilix_notif_id", 0);
        String groupId = intent.getStringExtra("syvilix_group_id");
        String cookie = SyvilixAuthStore.cookie(context);
        String path;
        String key;
        String value;
        if ("read".equals(action)) {
            path = "read";
            key = "message_id";
            value = intent.getStringExtra("syvilix_message_id");
        } else if ("reply".equals(action)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = results != null ? results.getCharSequence("syvilix_reply_text") : null;
            path = "messages";
            key = "text";
            // An empty reply box, or no RemoteInput results at all, still posts an empty text
            // rather than skipping the request.
            value = text != null ? text.toString() : "";
        } else {
            cancel(context, tag, id);
            return;
        }
        // Without a session or a group there is nothing to send.
        if (cookie == null || groupId == null || groupId.isEmpty()) {
            // Unlike a failed request, this path removes the notification.
            cancel(context, tag, id);
            return;
        }
        String url = SyvilixAuthStore.apiBase(context) + "/groups/" + Uri.encode(groupId) + "/" + path;
        // goAsync keeps the broadcast alive after onReceive returns. The finally block releases it
        // even if post throws an unchecked exception.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                // cancel runs here on the worker thread, after onReceive has already returned.
                if (post(url, cookie, key, value)) cancel(context, tag, id);
            } finally {
                result.finish();
            }
        }).start();
    }

    private static boolean post(String url, String cookie, String key, String value) {
        HttpURLConnection conn = null;
        try {
            // The body has exactly one field, such as {"text":"Hi"}. It is built before the
            // connection opens, so a JSON error returns false without contacting the server.
            byte[] body = new JSONObject().put(key, value).toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            // A 401 for a rejected cookie, for example, returns false and leaves the notification
            // in place.
            return code >= 200 && code < 300;
        } catch (IOException | JSONException e) {
            // Network errors and timeouts count as failure instead of ending the worker thread
            // with an exception.
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void cancel(Context context, String tag, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When getSystemService gives null, nothing is cancelled.
        if (nm != null) nm.cancel(tag, id);
    }
}
