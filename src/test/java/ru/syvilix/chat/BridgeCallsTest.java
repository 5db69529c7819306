/*
 * Each test starts a fresh MainActivity under Robolectric and sends plugin calls through
 * TestApp.call, which returns the JavaScript the bridge evaluated in reply. The tests check that
 * text for success flags or error messages. They then read the side effects directly: the three
 * bar colors, the app_theme entry of the syvilix preferences, the values kept by SyvilixAuthStore,
 * and the notifications held by the shadow NotificationManager.
 */
package ru.syvilix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The web app's calls into the SystemUi and SyvilixBridge plugins, made through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
    }

    private String call(String pluginId, String method, String options) throws Exception {
        // The options literal is parsed here, so a malformed one fails the test with a
        // JSONException before anything reaches the bridge.
        return TestApp.call(activity, pluginId, method, new JSONObject(options));
    }

    private String storedTheme() {
        // Null means setSystemUiTheme never stored a theme, which the rejection test relies on.
        return activity.getSharedPreferences("syvilix", Context.MODE_PRIVATE).getString("app_theme", null);
    }

    @Test
    public void setSystemUiThemeRecoloursAtOnceAndStoresTheTheme() throws Exception {
        // The answer is the evaluated callback script, so a substring match avoids depending on
        // its exact layout.
        assertTrue(call("SystemUi", "setSystemUiTheme", "{\"theme\":\"dark\"}").contains("\"success\":true"));
        assertArrayEquals(TestApp.allBars(MainActivityTest.DARK), TestApp.barColors(activity));
        assertEquals("dark", storedTheme());

        // Switching back shows that light is applied on request and is not only the start-up
        // default.
        call("SystemUi", "setSystemUiTheme", "{\"theme\":\"light\"}");
        assertArrayEquals(TestApp.allBars(MainActivityTest.LIGHT), TestApp.barColors(activity));
        assertEquals("light", storedTheme());
    }

    @Test
    public void setSystemUiThemeWithoutThemeIsRejectedAndChangesNothing() throws Exception {
        // A missing key and an empty string are both treated as no theme.
        for (String options : new String[] {"{}", "{\"theme\":\"\"}"}) {
            String answer = call("SystemUi", "setSystemUiTheme", options);
            assertTrue(answer, answer.contains("\"success\":false") && answer.contains("theme is required"));
        }
        // Rejected calls leave the preference unset and the bars at the light start-up colors.
        assertNull(storedTheme());
        assertArrayEquals(TestApp.allBars(MainActivityTest.LIGHT), TestApp.barColors(activity));
    }

    @Test
    public void syncAuthStoresTrimmedBasesAndEmptyCookieLogsOut() throws Exception {
        // Both slashes of api// and the one after app/ are expected to be dropped.
        call("SyvilixBridge", "syncAuth",
            "{\"cookie\":\"sid=1\",\"apiBase\":\"https://a.test/api//\",\"appBase\":\"https://a.test/app/\"}");
        assertEquals("sid=1", SyvilixAuthStore.cookie(activity));
        assertEquals("https://a.test/api", SyvilixAuthStore.apiBase(activity));
        assertEquals("https://a.test/app", SyvilixAuthStore.appBase(activity));

        // An empty cookie clears the stored one. apiBase, which is given, is replaced, while
        // appBase, which is absent, keeps its earlier value.
        call("SyvilixBridge", "syncAuth", "{\"cookie\":\"\",\"apiBase\":\"https://b.test/api/\"}");
        assertNull(SyvilixAuthStore.cookie(activity));
        assertEquals("https://b.test/api", SyvilixAuthStore.apiBase(activity));
        assertEquals("https://a.test/app", SyvilixAuthStore.appBase(activity));
    }

    @Test
    public void clearAuthDropsOnlyTheCookie() throws Exception {
        call("SyvilixBridge", "syncAuth", "{\"cookie\":\"sid=1\",\"apiBase\":\"https://a.test/api\"}");
        assertTrue(call("SyvilixBridge", "clearAuth", "{}").contains("\"success\":true"));
        // apiBase survives, so a notification action still finds a server but no session, and the
        // receiver just dismisses.
        assertNull(SyvilixAuthStore.cookie(activity));
        assertEquals("https://a.test/api", SyvilixAuthStore.apiBase(activity));
    }

    @Test
    public void showChatNotificationPostsOneNotificationAGroupThatOpensTheMessage() throws Exception {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // unread 3 is expected to become the notification's number.
        call("SyvilixBridge", "showChatNotification",
            "{\"title\":\"Anna\",\"body\":\"Hi\",\"groupId\":\"g1\",\"messageId\":\"m1\",\"unread\":3}");
        Notification first = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("chat_messages", first.getChannelId());
        assertEquals("Anna", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, first.number);
        // The order matters because NotificationActionsTest taps index 0, 1 and 2 as hide, read
        // and reply.
        assertEquals(3, first.actions.length);
        assertEquals(List.of("Скрыть", "Прочитать", "Ответить"), List.of(
            first.actions[0].title.toString(), first.actions[1].title.toString(), first.actions[2].title.toString()));
        // This key must match the one the action receiver reads the reply text from.
        assertEquals("syvilix_reply_text", first.actions[2].getRemoteInputs()[0].getResultKey());

        // The same group in snake_case keys, without a title.
        call("SyvilixBridge", "showChatNotification", "{\"body\":\"Again\",\"group_id\":\"g1\",\"message_id\":\"m2\"}");
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // A second post for the same group replaces the first instead of adding one.
        assertEquals(1, all.size());
        // A missing title falls back to this fixed default.
        assertEquals("Новое сообщение", all.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Tapping the body opens MainActivity with the latest group and message ids as extras.
        Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("g1", open.getStringExtra("groupId"));
        assertEquals("m2", open.getStringExtra("messageId"));
    }
}
