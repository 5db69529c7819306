/*
 * Exposes a Capacitor method that takes a theme string from JavaScript and saves it as "dark" or
 * "light" in MainActivity's private preferences. It then asks MainActivity to apply the theme on
 * the UI thread and resolves the call.
 */
package ru.syvilix.chat;

import android.app.Activity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemUi")
public class SystemUiPlugin extends Plugin {
    @PluginMethod
    public void setSystemUiTheme(PluginCall call) {
        String theme = call.getString("theme");
        if (theme == null || theme.isEmpty()) {
            call.reject("theme is required");
            return;
        }
        // The match ignores case, so "Dark" selects dark. Any other non-empty value, such as
        // "blue", selects light.
        boolean dark = "dark".equalsIgnoreCase(theme);
        // If saving the preference fails, the error is swallowed, and the theme is still applied
        // and the call resolved.
        try {
            getContext()
                .getSharedPreferences(MainActivity.PREFS_NAME, Activity.MODE_PRIVATE)
                .edit()
                .putString(MainActivity.PREF_APP_THEME, dark ? "dark" : "light")
                .apply();
        } catch (Exception ignored) {}
        Activity activity = getActivity();
        // If the host activity is not a MainActivity, only the preference is saved.
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> ((MainActivity) activity).applyAppTheme(dark));
        }
        call.resolve();
    }
}
