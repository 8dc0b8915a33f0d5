/*
 * Makes custom-scheme links open as pages of the site, swaps in a bundled shell page when a
 * main-frame load fails, and reopens the live page once a network is available again. The WebView
 * may not exist yet when these run, so both the deep-link load and the error-client hook retry on
 * the main-thread handler. A deep link waits in pendingDeepLink until a WebView can load it. The
 * network callback checks that pending link first, then uses OfflineShell to decide whether the
 * current page is the shell.
 */
package tw.cybedor.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor 外殼:處理自訂 scheme 深層連結;主框架載入失敗時改載內附殼頁;
 * 網路恢復(NetworkCallback)且目前在內附殼頁上時,重新載入線上頁。
 */
public class MainActivity extends BridgeActivity {
    /** 自訂 scheme。 */
    private static final String SCHEME = "tw.cybedor.app";
    /** 網站根網址。 */
    private static final String SITE = "https://www.app-site.example";
    /**
     * Each retry loop gives up after this many waits of BRIDGE_RETRY_MS, which is about 25 × 200 =
     * 5000 ms in total.
     */
    private static final int BRIDGE_RETRY_MAX = 25;
    private static final int BRIDGE_RETRY_MS = 200;

    /**
     * Bound to the main looper, so delayed retries and posted network work run on the UI thread,
     * where the WebView is used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Deep-link retries and hook retries use separate counters, so each gets its own 25-attempt
     * budget.
     */
    private int bridgeTries;
    private int interceptTries;
    /**
     * Holds the site URL built from the latest deep link until a WebView can load it. A newer link
     * overwrites an older one that has not loaded yet.
     */
    private String pendingDeepLink;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before hooking so this call starts with a full retry budget.
        interceptTries = 0;
        tryInterceptWebErrors();
        watchNetwork();
        // Handles the link that launched the activity. Later links arrive through onNewIntent.
        handleDeepLink(getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();
        interceptTries = 0;
        tryInterceptWebErrors();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so the callback is not left attached after the activity is
        // destroyed.
        stopWatchingNetwork();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        // An intent with any other scheme is ignored and leaves pendingDeepLink unchanged.
        if (data == null || !SCHEME.equals(data.getScheme())) return;
        StringBuilder url = new StringBuilder(SITE);
        if (data.getHost() != null) url.append("/").append(data.getHost());
        if (data.getEncodedPath() != null) url.append(data.getEncodedPath());
        if (data.getEncodedQuery() != null) url.append("?").append(data.getEncodedQuery());
        pendingDeepLink = url.toString();
        // Reset so each new link gets the full retry budget.
        bridgeTries = 0;
        tryLoadPending();
    }

    private void tryLoadPending() {
        if (pendingDeepLink == null) return;
        if (bridge == null || bridge.getWebView() == null) {
            // Because of the post-increment, counts 0 through 24 each schedule a retry, and at 25
            // the loop stops. The link then stays pending until reopenLiveIfOnShell tries it
            // again.
            if (bridgeTries++ >= BRIDGE_RETRY_MAX) return;
            mainHandler.postDelayed(this::tryLoadPending, BRIDGE_RETRY_MS);
            return;
        }
        // Cleared before posting so a later retry or network callback cannot load the same link
        // twice.
        final String targetUrl = pendingDeepLink;
        pendingDeepLink = null;
        // 在 WebView 的訊息佇列中載入深層連結網址.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(targetUrl));
    }

    /**
     * 網路錯誤掛鉤:
     *  - shouldOverrideUrlLoading:本站網域的連結留在 WebView 內開啟;其餘交給預設處理。
     *  - 主框架 onReceivedError,或主框架 HTTP 5xx:改載內附殼頁。
     * 子資源錯誤交給預設處理。WebView 尚未就緒時每 200 毫秒重試,最多 25 次;
     * onCreate 與 onStart 都會重新掛上。
     */
    private void tryInterceptWebErrors() {
        if (bridge == null || bridge.getWebView() == null) {
            // If this gives up, the client is not replaced until the next onStart resets the
            // counter and tries again.
            if (interceptTries++ >= BRIDGE_RETRY_MAX) return;
            mainHandler.postDelayed(this::tryInterceptWebErrors, BRIDGE_RETRY_MS);
            return;
        }
        attachErrorClient();
        // 400 毫秒後再掛一次.
        mainHandler.postDelayed(this::attachErrorClient, 400);
    }

    /**
     * Subclasses Capacitor's own client, so every callback not overridden here keeps Capacitor's
     * behaviour.
     */
    private void attachErrorClient() {
        if (bridge == null || bridge.getWebView() == null) return;
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 僅本站網域留在 WebView；其他 host 維持 Capacitor 預設行為。
                if (request != null && request.getUrl() != null) {
                    String host = request.getUrl().getHost();
                    // Returning false keeps navigation inside the WebView, for both the bare host
                    // and the www host.
                    if (host != null && (host.equals("www.app-site.example") || host.equals("app-site.example"))) return false;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.isForMainFrame()) {
                    showOfflineShell(view, request.getUrl() == null ? null : request.getUrl().toString());
                    return;
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // A missing response gives 0, so it can never count as a 5xx error.
                int code = errorResponse == null ? 0 : errorResponse.getStatusCode();
                // 4xx responses and sub-frame errors go to Capacitor's handling unchanged.
                if (request != null && request.isForMainFrame() && code >= 500) {
                    showOfflineShell(view, request.getUrl() == null ? null : request.getUrl().toString());
                    return;
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
    }

    /** 失敗網址或目前網址已是內附殼頁則不重載;否則載入內附殼頁.*/
    private void showOfflineShell(WebView view, String failedUrl) {
        if (view == null) return;
        // Checking both URLs keeps the shell from reloading itself in a loop when the shell page
        // fails.
        if (!OfflineShell.isShellUrl(failedUrl) && !OfflineShell.isShellUrl(view.getUrl())) {
            view.loadUrl(OfflineShell.ASSET_URL);
        }
    }

    private void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The work is posted so that reopenLiveIfOnShell touches the WebView only on the
                // main thread.
                mainHandler.post(MainActivity.this::reopenLiveIfOnShell);
            }
        };
        // Only the system's default network is tracked.
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    private void stopWatchingNetwork() {
        if (networkCallback == null) return;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) cm.unregisterNetworkCallback(networkCallback);
        // Set to null so a second call does nothing.
        networkCallback = null;
    }

    private void reopenLiveIfOnShell() {
        // A pending deep link takes priority over reopening the live page. Its retry counter is
        // not reset here.
        if (pendingDeepLink != null) { tryLoadPending(); return; }
        if (bridge == null || bridge.getWebView() == null) return;
        String url = bridge.getWebView().getUrl();
        // Only the shell page gets replaced, so a live page that is already showing is left alone.
        if (!OfflineShell.isShellUrl(url)) return;
        // Opens the site root plus LIVE_PATH, not the URL that failed.
        bridge.getWebView().loadUrl(SITE + OfflineShell.LIVE_PATH);
    }

}
