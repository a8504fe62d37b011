package com.dorrelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchBuildsTheBridgeWithThePluginTheWebAppAndTheChannels() {
        MainActivity activity = Host.launch().get();

        assertNotNull(activity.getBridge().getPlugin("DorrelinNative"));
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://app.sample-dating.example", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        String[][] channels = {
            {"messages", "Mensajes"}, {"commerce", "Compras y subastas"}, {"social", "Actividad social"}, {"general", "General"}
        };
        int[] importance = {
            NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH,
            NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT
        };
        for (int i = 0; i < channels.length; i++) {
            NotificationChannel channel = manager.getNotificationChannel(channels[i][0]);
            assertEquals(channels[i][1], channel.getName());
            assertEquals(importance[i], channel.getImportance());
        }
        // What came up, for the README's start command.
        System.out.println("MainActivity started: plugin DorrelinNative, WebView at " + shadowOf(webView).getLastLoadedUrl()
            + ", channels " + manager.getNotificationChannels().size() + ", client " + client.getClass().getName());
    }

    @Test
    public void linkPolicyKeepsFirstPartyPagesAndReplacesCloudflareAccess() throws Exception {
        MainActivity activity = Host.launch().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.sample-dating.example/chat")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://dorrelin.cloudflareaccess.com/cdn-cgi/access/login")));
        String errorPage = activity.getBridge().getErrorUrl();
        assertEquals(errorPage + "?reason=cloudflare-access", shadowOf(webView).getLastLoadedUrl());
        WebResourceResponse served = activity.getBridge().getLocalServer().shouldInterceptRequest(request(errorPage));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        served.getData().transferTo(body);
        assertTrue(body.toString(StandardCharsets.UTF_8).contains("No pudimos abrir esta página."));

        for (String other : new String[] {
            "https://cloudflareaccess.com/", "https://evilcloudflareaccess.com/", "https://example.org/"
        }) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(other)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(other, opened.getDataString());
        }
        assertEquals(errorPage + "?reason=cloudflare-access", shadowOf(webView).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
