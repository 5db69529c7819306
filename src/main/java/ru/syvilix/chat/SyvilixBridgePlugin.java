/*
 * Capacitor plugin that exposes the native auth store and chat notifier to the web layer under the
 * name SyvilixBridge. syncAuth mirrors the web session into SyvilixAuthStore, clearAuth drops the
 * stored cookie, and showChatNotification forwards message details to SyvilixChatNotifier. The two
 * try-wrapped methods reject the call with the exception message on failure.
 */
package ru.syvilix.chat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SyvilixBridge")
public class SyvilixBridgePlugin extends Plugin {

    @PluginMethod
    public void syncAuth(PluginCall call) {
        String cookie = call.getString("cookie");
        String apiBase = call.getString("apiBase");
        String appBase = call.getString("appBase");
        try {
            if (cookie != null && !cookie.isEmpty()) {
                SyvilixAuthStore.save(getContext(), cookie, apiBase, appBase);
            } else {
                SyvilixAuthStore.clear(getContext());
                if (apiBase != null || appBase != null) {
                    SyvilixAuthStore.save(getContext(), null, apiBase, appBase);
                }
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("syncAuth failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void showChatNotification(PluginCall call) {
        String title = call.getString("title", "Новое сообщение");
        String body = call.getString("body", "Новое сообщение");
        String groupId = call.getString("groupId");
        // Both camelCase and snake_case keys are accepted for the group and message ids.
        if (groupId == null) groupId = call.getString("group_id");
        String messageId = call.getString("messageId");
        if (messageId == null) messageId = call.getString("message_id");
        Integer unreadObj = call.getInt("unread");
        // A missing unread count becomes 0, which the notifier treats as no badge number.
        int unread = unreadObj != null ? unreadObj : 0;
        try {
            SyvilixChatNotifier.notify(getContext(), title, body, groupId, messageId, unread);
            call.resolve();
        } catch (Exception e) {
            call.reject("showChatNotification failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void clearAuth(PluginCall call) {
        SyvilixAuthStore.clear(getContext());
        call.resolve();
    }
}
