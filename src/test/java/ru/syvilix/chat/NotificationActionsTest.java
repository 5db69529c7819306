/*
 * Posts one chat notification for group g1 and message m1 against a local ChatApiServer that
 * accepts only the cookie sid=good, then fires one of its actions through the action's
 * PendingIntent. The tests check the server's stored read mark and messages, and whether the
 * shadow NotificationManager still holds the notification. tap drains the main looper, waits for
 * the receiver's pending result, then drains again. This order matters because read and reply
 * finish on the receiver's worker thread after onReceive has returned.
 */
package ru.syvilix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import chatapi.ChatApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The hide, read and reply actions of a posted notification, sent as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {
    /**
     * Indexes into the notification's actions array, relying on the hide, read, reply order that
     * BridgeCallsTest checks.
     */
    private static final int HIDE = 0;
    private static final int READ = 1;
    private static final int REPLY = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ChatApiServer server;

    @Before
    public void postNotification() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new ChatApiServer(0, "sid=good");
        SyvilixAuthStore.save(app, "sid=good", "http://127.0.0.1:" + server.port() + "/", null);
        SyvilixChatNotifier.notify(app, "Anna", "Hi", "g1", "m1", 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps action number {@code index} of the posted notification and waits for the receiver. */
    private void tap(int index, String replyText) throws Exception {
        // Always the first posted notification, the one postNotification created.
        Notification.Action action = shadowOf(nm).getAllNotifications().get(0).actions[index];
        Intent fillIn = new Intent();
        if (replyText != null) {
            Bundle results = new Bundle();
            results.putCharSequence("syvilix_reply_text", replyText);
            // Attaches the text the way the system does when a user types into the reply field, so
            // the receiver's RemoteInput lookup finds it.
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        }
        // fillIn is merged into the action's intent, as when the system delivers a tap.
        action.actionIntent.send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver goes async; wait until it has finished its request.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.broadcastReceiver instanceof SyvilixNotificationActionReceiver) {
                // Null when onReceive returned without calling goAsync, as for hide or a missing
                // session.
                BroadcastReceiver.PendingResult pending = shadowOf(registered.broadcastReceiver).getOriginalPendingResult();
                if (pending != null) shadowOf(pending).getFuture().get(10, TimeUnit.SECONDS);
            }
        }
        // Runs anything posted to the main thread while the request was in flight.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hideCancelsTheNotification() throws Exception {
        tap(HIDE, null);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Hide sends no request, so no read mark exists.
        assertNull(server.readMark("g1"));
    }

    @Test
    public void readMarksTheMessageReadWithTheSessionCookie() throws Exception {
        tap(READ, null);
        assertEquals("m1", server.readMark("g1"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void replySendsTheTypedText() throws Exception {
        // Cyrillic letters and embedded quotes check that the UTF-8 JSON body and its escapes
        // arrive unchanged.
        tap(REPLY, "Буду в 5 \"ок\"");
        assertEquals(List.of("Буду в 5 \"ок\""), server.messages("g1"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void rejectedCookieLeavesTheNotification() throws Exception {
        // This cookie is not the accepted one, so post gets no 2xx answer, returns false, and the
        // notification remains.
        SyvilixAuthStore.save(app, "sid=stale", null, null);
        tap(READ, null);
        assertNull(server.readMark("g1"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void withoutSessionNothingIsSentAndTheNotificationGoes() throws Exception {
        // With no cookie the receiver cancels before making any request, so there is no async
        // result to wait for.
        SyvilixAuthStore.clear(app);
        tap(REPLY, "hello");
        assertTrue(server.messages("g1").isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
