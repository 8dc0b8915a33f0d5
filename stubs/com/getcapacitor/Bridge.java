// Stand-in for Capacitor's Bridge (Capacitor's Android library can't be had for this build):
// holds the app's WebView, which starts with the default BridgeWebViewClient.
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
        webView.setWebViewClient(new BridgeWebViewClient(this));
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
