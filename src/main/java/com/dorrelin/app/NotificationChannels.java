/*
 * Registers four notification channels (messages, commerce, social, general) whose ids and labels
 * come from string resources. channelFor maps a notification type string to one of those same ids.
 * Each channel shows badges, hides content on the lock screen, and plays the default notification
 * sound with vibration. Messages and commerce use high importance, and social and general use
 * default importance.
 */
package com.dorrelin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;

final class NotificationChannels {
    private NotificationChannels() {}

    static void create(Context context) {
        // Channels exist only from Android O; earlier releases skip creation, while channelFor
        // still returns an id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // One attribute set is shared by all four channels and marks their sound as a notification
        // sonification.
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        NotificationChannel messages = channel(
            context.getString(R.string.notification_channel_messages_id),
            context.getString(R.string.notification_channel_messages_name),
            context.getString(R.string.notification_channel_messages_description),
            NotificationManager.IMPORTANCE_HIGH
        );
        configureAudible(messages, attributes);

        NotificationChannel commerce = channel(
            context.getString(R.string.notification_channel_commerce_id),
            context.getString(R.string.notification_channel_commerce_name),
            context.getString(R.string.notification_channel_commerce_description),
            NotificationManager.IMPORTANCE_HIGH
        );
        configureAudible(commerce, attributes);

        NotificationChannel social = channel(
            context.getString(R.string.notification_channel_social_id),
            context.getString(R.string.notification_channel_social_name),
            context.getString(R.string.notification_channel_social_description),
            NotificationManager.IMPORTANCE_DEFAULT
        );
        configureAudible(social, attributes);

        NotificationChannel general = channel(
            context.getString(R.string.notification_channel_general_id),
            context.getString(R.string.notification_channel_general_name),
            context.getString(R.string.notification_channel_general_description),
            NotificationManager.IMPORTANCE_DEFAULT
        );
        configureAudible(general, attributes);

        // Safe to call on every launch: once a channel exists, Android updates only its name and
        // description, and the user's importance and sound settings are kept.
        manager.createNotificationChannels(Arrays.asList(
            messages, commerce, social, general
        ));
    }

    private static NotificationChannel channel(
        String id,
        String name,
        String description,
        int importance
    ) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(true);
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
        // hidden.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return channel;
    }

    private static void configureAudible(
        NotificationChannel channel,
        AudioAttributes attributes
    ) {
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
        channel.enableVibration(true);
    }

    /**
     * Rules are tried in order, so the first match wins. Examples: "dm_purchase" goes to messages
     * before any commerce rule, "auction_bid" and "refund_payment" go to commerce, "like" goes to
     * social, and null or any unmatched type goes to general.
     */
    static String channelFor(Context context, String type) {
        // A null type becomes an empty string, which matches no rule and falls through to general.
        String normalized = type == null ? "" : type;
        if (normalized.equals("message") || normalized.equals("dm_purchase")) {
            return context.getString(R.string.notification_channel_messages_id);
        }
        if (
            normalized.startsWith("auction_")
            || normalized.equals("pack_purchase")
            || normalized.contains("payment")
        ) {
            return context.getString(R.string.notification_channel_commerce_id);
        }
        if (
            normalized.equals("like")
            || normalized.equals("comment")
            || normalized.equals("follow")
            || normalized.equals("story_reaction")
            || normalized.equals("story_activity")
        ) {
            return context.getString(R.string.notification_channel_social_id);
        }
        return context.getString(R.string.notification_channel_general_id);
    }
}
