/*
 * Exposes native Android notification features to the web layer as a Capacitor plugin: creating
 * channels, reporting permission and channel state, opening the system settings screen, starting
 * an update check, and posting a local notification. Both state-reporting calls share
 * notificationState, which combines the permission check with a per-channel blocked flag on
 * Android O and later. Posting a notification goes through a fixed sequence: a permission gate,
 * channel creation, input trimming, deep-link validation, a PendingIntent keyed by the id's hash,
 * and finally the notify call.
 */
package com.dorrelin.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DorrelinNative")
public class DorrelinNativePlugin extends Plugin {
    @PluginMethod
    public void configureNotificationChannels(PluginCall call) {
        // Channels are created first, so the state returned below is read after that call.
        NotificationChannels.create(getContext());
        call.resolve(notificationState());
    }

    @PluginMethod
    public void notificationSettings(PluginCall call) {
        call.resolve(notificationState());
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the plugin context,
        // which may not be an Activity.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        // Resolves as soon as the settings screen is launched and does not wait for the user to
        // come back.
        call.resolve();
    }

    @PluginMethod
    public void checkForUpdates(PluginCall call) {
        AndroidUpdateManager.check(getActivity(), true);
        call.resolve();
    }

    @PluginMethod
    public void showForegroundNotification(PluginCall call) {
        // Rejects early when the runtime permission or app-level notifications are off, so nothing
        // is built or posted.
        if (!notificationsAllowed()) {
            call.reject("notifications_disabled");
            return;
        }

        NotificationChannels.create(getContext());
        // Each field is trimmed, replaced by its fallback when null or blank, then capped: a
        // 600-character body keeps its first 500 characters.
        String title = safe(call.getString("title"), "Lovenest", 120);
        String body = safe(call.getString("body"), "Tenés una nueva notificación.", 500);
        String type = safe(call.getString("type"), "system", 80);
        // Without an explicit id, type and body form the key, so two calls with the same type and
        // body replace each other instead of stacking.
        String notificationId = safe(call.getString("notificationId"), type + ":" + body, 200);
        // Null when deepLink is missing or rejected, and then a tap just opens MainActivity with
        // no data.
        String destination = validatedDestination(call.getString("deepLink"));
        Intent intent = new Intent(getContext(), MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (destination != null) {
            intent.setData(Uri.parse(destination));
        }
        // The hash is both the PendingIntent request code and the notification id, so strings with
        // equal hashes share one slot.
        int id = notificationId.hashCode();
        // FLAG_UPDATE_CURRENT makes a reused request code carry the newest intent data, so a
        // repeated id opens its latest deep link.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            getContext(),
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The channel is picked from type; on Android O and later the channel's importance governs
        // alerting, while setPriority applies on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            getContext(),
            NotificationChannels.channelFor(getContext(), type)
        )
            .setSmallIcon(R.drawable.ic_stat_dorrelin)
            .setColor(ContextCompat.getColor(getContext(), R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(type.equals("message") ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(isUrgent(type) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        // notify can still throw if permission is revoked after the check above, and the call is
        // rejected instead of crashing.
        try {
            NotificationManagerCompat.from(getContext()).notify(id, builder.build());
        } catch (SecurityException error) {
            call.reject("notifications_permission_missing", error);
            return;
        }

        JSObject result = new JSObject();
        // Returns the numeric hash, not the string id, so the web layer gets the id the system
        // actually used.
        result.put("notificationId", id);
        call.resolve(result);
    }

    private JSObject notificationState() {
        JSObject result = new JSObject();
        result.put("enabled", notificationsAllowed());
        // Channels exist only from API 26, so channelBlocked is absent from the result on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelState.put(
                result,
                getContext().getSystemService(NotificationManager.class),
                getContext()
            );
        }
        return result;
    }

    private boolean notificationsAllowed() {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so only the app-level
        // enabled switch decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED) && NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    private static boolean isUrgent(String type) {
        // For example, "auction_bid" matches the prefix and "refund_payment_failed" matches the
        // substring, so both get high priority.
        return type.equals("message") || type.equals("dm_purchase") || type.startsWith("auction_") || type.contains("payment");
    }

    private static String safe(String value, String fallback, int max) {
        // "  hi  " becomes "hi", while null or "   " becomes the fallback; the fallback is capped
        // by the same limit.
        String text = value == null || value.trim().isEmpty() ? fallback : value.trim();
        return text.substring(0, Math.min(text.length(), max));
    }

    // Only the app's own scheme and known https hosts are accepted as tap targets.
    private static String validatedDestination(String value) {
        // Blank or unparseable input, any other scheme, and https links to other hosts all end as
        // null; host matching ignores case, and path and query are not checked.
        if (value == null || value.trim().isEmpty()) return null;
        try {
            Uri uri = Uri.parse(value.trim());
            // The app's own scheme passes with any host or path.
            if ("dorrelin".equalsIgnoreCase(uri.getScheme())) return uri.toString();
            if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
            String host = uri.getHost();
            if ("app.lovenest.example".equalsIgnoreCase(host) || "lovenest.example".equalsIgnoreCase(host)
                || "www.lovenest.example".equalsIgnoreCase(host) || "pwa.lovenest.example".equalsIgnoreCase(host)) {
                return uri.toString();
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static final class NotificationChannelState {
        private static void put(JSObject result, NotificationManager manager, Context context) {
            // A null manager leaves channelBlocked out of the result entirely.
            if (manager == null) return;
            boolean blocked = false;
            String[] channels = {
                context.getString(R.string.notification_channel_messages_id),
                context.getString(R.string.notification_channel_commerce_id),
                context.getString(R.string.notification_channel_social_id),
                context.getString(R.string.notification_channel_general_id)
            };
            // blocked becomes true if any of the four channels has importance NONE; a channel that
            // does not exist yet counts as not blocked.
            for (String channel : channels) {
                NotificationChannel nativeChannel = manager.getNotificationChannel(channel);
                if (nativeChannel != null && nativeChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    blocked = true;
                }
            }
            result.put("channelBlocked", blocked);
        }
    }
}
