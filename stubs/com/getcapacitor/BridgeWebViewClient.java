// Stand-in for Capacitor's BridgeWebViewClient (Capacitor's Android library can't be had for this
// build): the bundled and local pages stay in the WebView; any other URL opens outside the app.
package com.getcapacitor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Capacitor also keeps allowed navigation hosts in the app; this stub doesn't.
        if ("file".equals(url.getScheme()) || "localhost".equals(url.getHost())) return false;
        bridge.getWebView().getContext().startActivity(new Intent(Intent.ACTION_VIEW, url));
        return true;
    }
}
