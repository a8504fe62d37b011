/*
 * Starts the Capacitor bridge with the app's native plugin, creates the notification channels and
 * runs update checks on create and on every resume. After the bridge loads, its web view client is
 * replaced with a subclass that keeps the listed first-party hosts inside the WebView. It also
 * sends navigation to hosts ending in .cloudflareaccess.com to the bridge's error page and passes
 * every other URL to the bridge's default handling.
 */
package com.dorrelin.app;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge created there includes the plugin.
        registerPlugin(DorrelinNativePlugin.class);
        super.onCreate(savedInstanceState);
        NotificationChannels.create(this);
        // On a cold start onResume follows at once; it finds the cooldown running or a fetch in
        // flight and does not fetch again.
        AndroidUpdateManager.check(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AndroidUpdateManager.check(this, false);
    }

    @Override
    protected void load() {
        super.load();
        // Set after super.load() because the bridge and its WebView exist only once loading has
        // run.
        bridge.setWebViewClient(new DorrelinWebViewClient(bridge));
    }

    private static class DorrelinWebViewClient extends BridgeWebViewClient {
        private final Bridge bridge;

        DorrelinWebViewClient(Bridge bridge) {
            super(bridge);
            this.bridge = bridge;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Exact, case-sensitive host match on http or https; returning false lets the WebView
            // load the page itself.
            if (("http".equals(scheme) || "https".equals(scheme)) && isDorrelinHost(host)) {
                // First-party pages stay inside the WebView.
                return false;
            }
            if (("http".equals(scheme) || "https".equals(scheme)) && isCloudflareAccessHost(host)) {
                // Cloudflare Access pages are replaced by the bundled error page.
                String offline = bridge.getErrorUrl();
                // The query parameter tells the error page why it was shown; with no error URL the
                // navigation is still blocked and nothing loads.
                if (offline != null) view.loadUrl(offline + "?reason=cloudflare-access");
                return true;
            }
            // Other schemes and hosts go to the bridge's default handling.
            return super.shouldOverrideUrlLoading(view, request);
        }

        private static boolean isDorrelinHost(String host) {
            return "app.sample-dating.example".equals(host)
                || "sample-dating.example".equals(host)
                || "www.sample-dating.example".equals(host)
                || "pwa.sample-dating.example".equals(host);
        }

        private static boolean isCloudflareAccessHost(String host) {
            // The leading dot means the bare cloudflareaccess.com host does not match, only its
            // subdomains.
            return host != null && host.endsWith(".cloudflareaccess.com");
        }
    }
}
