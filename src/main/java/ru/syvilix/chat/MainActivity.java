/*
 * Hosts the Capacitor web app and paints the status bar, navigation bar, window, decor view and
 * WebView in one light or dark palette. applySystemUi recomputes everything from isNightUi, where
 * an override from preferences or applyAppTheme beats the system uiMode. It is rerun on create, on
 * theme change, on configuration change and when the window gains focus.
 */
package ru.syvilix.chat;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    public static final String PREF_APP_THEME = "app_theme";
    public static final String PREFS_NAME = "syvilix";

    private static final int NAV_BAR_LIGHT = Color.parseColor("#FFFFFF");
    private static final int NAV_BAR_DARK = Color.parseColor("#0f1115");
    private static final int STATUS_BAR_LIGHT = Color.parseColor("#FFFFFF");
    private static final int STATUS_BAR_DARK = Color.parseColor("#0f1115");
    private static final int WINDOW_BG_LIGHT = Color.parseColor("#FFFFFF");
    private static final int WINDOW_BG_DARK = Color.parseColor("#0f1115");

    /**
     * Null follows the system night mode; true or false forces dark or light.
     */
    private Boolean appNightOverride = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the Capacitor bridge, so the
        // web layer can reach them from the start.
        registerPlugin(SystemUiPlugin.class);
        registerPlugin(SyvilixBridgePlugin.class);
        SyvilixChatNotifier.ensureChannel(this);
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        loadAppThemeOverride();
        applySystemUi();
    }

    /**
     * Only the in-memory override changes; the stored preference is not written here, so a
     * recreated activity goes back to whatever loadAppThemeOverride reads.
     */
    public void applyAppTheme(boolean dark) {
        appNightOverride = dark;
        applySystemUi();
    }

    private void loadAppThemeOverride() {
        try {
            String theme = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREF_APP_THEME, null);
            // Only exactly dark or light sets an override; a missing or any other value leaves it
            // null, so the system mode is followed.
            if ("dark".equals(theme)) appNightOverride = true;
            else if ("light".equals(theme)) appNightOverride = false;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With no override, this picks up a system dark-mode switch reported through the new
        // configuration.
        applySystemUi();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applySystemUi();
    }

    private boolean isNightUi() {
        if (appNightOverride != null) return appNightOverride;
        return isSystemNightMode();
    }

    private boolean isSystemNightMode() {
        return (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private void applySystemUi() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        boolean night = isNightUi();
        // Light appearance means dark icons on the white bars; in night mode the icons turn light.
        boolean lightBarIcons = !night;
        int statusColor = night ? STATUS_BAR_DARK : STATUS_BAR_LIGHT;
        int navColor = night ? NAV_BAR_DARK : NAV_BAR_LIGHT;
        int windowBg = night ? WINDOW_BG_DARK : WINDOW_BG_LIGHT;

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(statusColor);
        getWindow().setNavigationBarColor(navColor);

        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(windowBg));
        } catch (Exception ignored) {
        }

        View decorView = getWindow().getDecorView();
        decorView.setBackgroundColor(windowBg);
        decorView.setSystemUiVisibility(0);

        try {
            // Guarded because the bridge or its WebView may not exist yet when this runs.
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().setBackgroundColor(windowBg);
            }
        } catch (Exception ignored) {
        }

        // Appearance is set after setSystemUiVisibility(0) because on older API levels the
        // controller stores light-bar appearance in those same flags, so clearing them later would
        // undo it.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), decorView);
        controller.show(WindowInsetsCompat.Type.statusBars());
        controller.show(WindowInsetsCompat.Type.navigationBars());
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        );
        controller.setAppearanceLightStatusBars(lightBarIcons);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            controller.setAppearanceLightNavigationBars(lightBarIcons);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disabling contrast enforcement stops the system adding its own scrim, so the exact
            // colors set above show.
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }
    }
}
