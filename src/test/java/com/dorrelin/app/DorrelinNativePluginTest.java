package com.dorrelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DorrelinNativePluginTest {
    private MainActivity activity;
    private NotificationManager manager;

    @Before
    public void launch() {
        activity = Host.launch().get();
        manager = activity.getSystemService(NotificationManager.class);
    }

    private void grantNotifications() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void configureNotificationChannelsCreatesTheFourChannels() throws Exception {
        for (NotificationChannel channel : manager.getNotificationChannels()) manager.deleteNotificationChannel(channel.getId());

        JSONObject answer = Host.call(activity, "configureNotificationChannels", new JSONObject());

        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("enabled"));
        assertFalse(answer.getJSONObject("data").getBoolean("channelBlocked"));
        for (String id : new String[] {"messages", "commerce", "social", "general"}) {
            assertEquals(id, manager.getNotificationChannel(id).getId());
        }
    }

    @Test
    public void notificationSettingsReportsThePermissionAndABlockedChannel() throws Exception {
        JSONObject denied = Host.call(activity, "notificationSettings", new JSONObject()).getJSONObject("data");
        assertFalse(denied.getBoolean("enabled"));
        assertFalse(denied.getBoolean("channelBlocked"));

        grantNotifications();
        NotificationChannel social = manager.getNotificationChannel("social");
        social.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(social);
        JSONObject blocked = Host.call(activity, "notificationSettings", new JSONObject()).getJSONObject("data");
        assertTrue(blocked.getBoolean("enabled"));
        assertTrue(blocked.getBoolean("channelBlocked"));
    }

    @Test
    public void openNotificationSettingsStartsTheAppsNotificationSettings() throws Exception {
        JSONObject answer = Host.call(activity, "openNotificationSettings", new JSONObject());

        assertTrue(answer.getBoolean("success"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.dorrelin.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void showForegroundNotificationPostsOnTheTypesChannelWithItsTapTarget() throws Exception {
        JSONObject denied = Host.call(activity, "showForegroundNotification", new JSONObject().put("type", "message"));
        assertFalse(denied.getBoolean("success"));
        assertEquals("notifications_disabled", denied.getJSONObject("error").getString("message"));
        ShadowNotificationManager notifications = shadowOf(manager);
        assertEquals(0, notifications.size());

        grantNotifications();
        JSONObject options = new JSONObject().put("type", "message").put("title", "  " + "a".repeat(130) + " ")
            .put("body", " Hola ").put("deepLink", "https://app.lovenest.example/chat/7");
        JSONObject answer = Host.call(activity, "showForegroundNotification", options);
        int id = answer.getJSONObject("data").getInt("notificationId");
        assertEquals("message:Hola".hashCode(), id);
        Notification posted = notifications.getNotification(id);
        assertEquals("messages", posted.getChannelId());
        assertEquals("a".repeat(120), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hola", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, posted.priority);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app.lovenest.example/chat/7", tap.getDataString());

        Host.call(activity, "showForegroundNotification", options.put("title", "Otra").put("deepLink", "https://example.org/x"));
        assertEquals(1, notifications.size());
        assertNull(shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent().getData());

        JSONObject blank = new JSONObject().put("type", "like").put("title", " ").put("deepLink", "dorrelin://profile/3");
        Notification fallback = notifications.getNotification(
            Host.call(activity, "showForegroundNotification", blank).getJSONObject("data").getInt("notificationId"));
        assertEquals("Lovenest", fallback.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tenés una nueva notificación.", fallback.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_DEFAULT, fallback.priority);
        assertEquals("dorrelin://profile/3", shadowOf(fallback.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void notificationTypesMapToTheirChannels() {
        Context context = activity;
        String[][] cases = {
            {"message", "messages"}, {"dm_purchase", "messages"},
            {"auction_outbid", "commerce"}, {"pack_purchase", "commerce"}, {"like_payment", "commerce"},
            {"like", "social"}, {"comment", "social"}, {"follow", "social"}, {"story_reaction", "social"}, {"story_activity", "social"},
            {"purchase", "general"}, {"system", "general"}, {null, "general"}
        };
        for (String[] entry : cases) assertEquals(entry[0], entry[1], NotificationChannels.channelFor(context, entry[0]));
    }
}
