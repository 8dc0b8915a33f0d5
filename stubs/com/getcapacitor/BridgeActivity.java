// Stand-in for Capacitor's BridgeActivity (Capacitor's Android library can't be had for this build):
// shows a WebView, creates the Bridge around it and loads the bundled page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(webView);
        // Loads a file URL here; Capacitor serves the bundled page from localhost.
        webView.loadUrl("file:///android_asset/public/index.html");
    }
}
