package com.dorrelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Starts the app as Android does and speaks to it as the web app does. */
final class Host {
    private Host() {}

    /** Launches MainActivity from the launcher intent, with the system WebView that a device has. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.dorrelin.app");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Calls a DorrelinNative method through the bridge and returns the answer sent back to the WebView. */
    static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = method + System.nanoTime();
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "DorrelinNative")
            .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        String prefix = "window.Capacitor.fromNative(";
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(callbackId));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
