/*
 * Creates the high-importance chat channel and posts one notification per chat group, each with
 * hide, read and reply actions. notify derives a numeric id from the group and uses it as both the
 * notification id and the tag, so a new message in the same group replaces the previous one. It
 * also builds a content intent that reopens MainActivity with the ids as extras. buildAction turns
 * each button into a broadcast to SyvilixNotificationActionReceiver carrying the notification id,
 * the tag and the chat ids.
 */
package ru.syvilix.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

public final class SyvilixChatNotifier {
    public static final String CHANNEL_ID = "chat_messages";
    private static final int ACCENT = 0xFF0B6E4F;

    private SyvilixChatNotifier() {}

    /**
     * Channels exist only from API 26; creating one whose id already exists keeps the user's
     * settings for it, so calling this before every notification is harmless.
     */
    public static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Сообщения",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Новые сообщения Круголет");
        channel.enableVibration(true);
        nm.createNotificationChannel(channel);
    }

    public static void notify(Context context, String title, String body,
                              String groupId, String messageId, int unread) {
        ensureChannel(context);
        String safeTitle = title == null || title.isEmpty() ? "Новое сообщение" : title;
        String safeBody = body == null || body.isEmpty() ? "Новое сообщение" : body;
        // Messages in one group hash to the same id and overwrite each other; without a group, the
        // current time modulo Integer.MAX_VALUE gives a fresh id, so each such message gets its
        // own notification.
        int id = groupId != null && !groupId.isEmpty() ? groupId.hashCode() : (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        String tag = String.valueOf(id);

        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Ids go in under both key spellings so a reader using either style finds them.
        if (groupId != null) {
            open.putExtra("groupId", groupId);
            open.putExtra("group_id", groupId);
        }
        if (messageId != null) {
            open.putExtra("messageId", messageId);
            open.putExtra("message_id", messageId);
        }
        // The id doubles as the request code, so each group keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT does not overwrite another group's extras.
        PendingIntent contentPi = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setColor(ACCENT)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentPi);

        // A zero or negative count leaves the number unset.
        if (unread > 0) builder.setNumber(unread);

        // Request codes id*31+1 to id*31+3 keep the three action intents distinct from each other;
        // for id 10 they are 311, 312 and 313, and for large ids the int arithmetic just wraps.
        builder.addAction(buildAction(context, "hide", "Скрыть", id, tag, groupId, messageId, unread, id * 31 + 1, false));
        builder.addAction(buildAction(context, "read", "Прочитать", id, tag, groupId, messageId, unread, id * 31 + 2, false));
        builder.addAction(buildAction(context, "reply", "Ответить", id, tag, groupId, messageId, unread, id * 31 + 3, true));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(tag, id, builder.build());
    }

    private static NotificationCompat.Action buildAction(
        Context context,
        String actionValue,
        String title,
        int notifId,
        String notifTag,
        String groupId,
        String messageId,
        int unread,
        int requestCode,
        boolean withRemoteInput
    ) {
        Intent intent = new Intent(context, SyvilixNotificationActionReceiver.class);
        // Any value other than read or reply falls back to the hide action.
        String androidAction = "ru.syvilix.chat.NOTIFY_HIDE";
        if ("read".equals(actionValue)) androidAction = "ru.syvilix.chat.NOTIFY_READ";
        else if ("reply".equals(actionValue)) androidAction = "ru.syvilix.chat.NOTIFY_REPLY";
        intent.setAction(androidAction);
        intent.putExtra("syvilix_action", actionValue);
        intent.putExtra("syvilix_notif_id", notifId);
        intent.putExtra("syvilix_notif_tag", notifTag);
        if (groupId != null) intent.putExtra("syvilix_group_id", groupId);
        if (messageId != null) intent.putExtra("syvilix_message_id", messageId);
        if (unread >= 0) intent.putExtra("syvilix_unread", unread);

        // Reply actions need a mutable intent so the system can attach the RemoteInput result
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (withRemoteInput) {
            // From API 31 the mutability must be stated explicitly; below that no flag is added,
            // which leaves the intent mutable by default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
        } else {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, flags);
        NotificationCompat.Action.Builder ab =
            new NotificationCompat.Action.Builder(0, title, pi);

        if (withRemoteInput) {
            // The typed reply arrives in the broadcast results under this key, and allowing
            // generated replies lets the system offer suggested answers too.
            RemoteInput remoteInput = new RemoteInput.Builder("syvilix_reply_text")
                .setLabel("Быстрый ответ")
                .build();
            ab.addRemoteInput(remoteInput);
            ab.setAllowGeneratedReplies(true);
        }
        return ab.build();
    }
}
