/*
 * Starts MainActivity under different theme conditions and compares the window background, status
 * bar and navigation bar colors with LIGHT or DARK. LIGHT is the default. A stored dark app_theme,
 * a night configuration at start, and a night flip while running each give DARK. The first test
 * also checks that both plugins are registered and that the chat_messages channel exists at high
 * importance.
 */
package ru.syvilix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package-private so that BridgeCallsTest compares against the same values. Both have a full
     * alpha byte.
     */
    static final int LIGHT = 0xFFFFFFFF;
    static final int DARK = 0xFF0F1115;

    @Test
    public void startLoadsPluginsCreatesChannelAndShowsLightBars() {
        MainActivity activity = TestApp.start().get();

        assertNotNull(activity.getBridge().getPlugin("SystemUi"));
        assertNotNull(activity.getBridge().getPlugin("SyvilixBridge"));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("chat_messages").getImportance());
        assertArrayEquals(TestApp.allBars(LIGHT), TestApp.barColors(activity));
    }

    @Test
    public void storedDarkThemeDarkensBarsAtStart() {
        Context context = RuntimeEnvironment.getApplication();
        // Written before start so the activity finds the theme when it is created.
        context.getSharedPreferences("syvilix", Context.MODE_PRIVATE).edit().putString("app_theme", "dark").commit();

        assertArrayEquals(TestApp.allBars(DARK), TestApp.barColors(TestApp.start().get()));
    }

    @Test
    @Config(qualifiers = "night")
    public void systemNightModeDarkensBarsAtStart() {
        assertArrayEquals(TestApp.allBars(DARK), TestApp.barColors(TestApp.start().get()));
    }

    @Test
    public void systemNightModeFlipRecoloursBarsWithoutRestart() {
        ActivityController<MainActivity> controller = TestApp.start();
        MainActivity activity = controller.get();
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Only the night bits of uiMode are replaced, and the other bits stay as they were.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;

        controller.configurationChange(night);

        // The same instance afterwards shows the activity handled the change itself instead of
        // being recreated.
        assertSame(activity, controller.get());
        assertArrayEquals(TestApp.allBars(DARK), TestApp.barColors(activity));
    }
}
