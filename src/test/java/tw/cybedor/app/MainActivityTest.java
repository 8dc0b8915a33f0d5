/*
 * Robolectric tests that start MainActivity through its manifest intents and check the WebView it
 * shows: the page loaded at launch and for deep links, which links stay inside, how main-frame
 * failures fall back to the bundled page, and how a regained network leaves that page. Each test
 * launches through launch(), which keeps the controller so later steps can deliver new intents or
 * destroy the activity. The WebViewClient is called directly with hand-built requests, and results
 * are read from the shadow's last loaded URL.
 */
package tw.cybedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin that deep links and the network return map onto; the same name without www also stays
     * in the WebView, while other subdomains do not.
     */
    private static final String SITE = "https://www.app-site.example";
    /**
     * Page loaded at launch and after a main-frame failure.
     */
    private static final String SHELL = "file:///android_asset/public/index.html";

    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Work the activity posts to the main looper runs only when idled, so draining here lets
        // assertions see the finished load.
        idle();
        return controller.get();
    }

    /** Runs what the app posted to the main looper, as Android would. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(Activity activity) {
        // The WebView is the only view set as content, so it is child 0 of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The activity that Android's package manager starts for this intent, as the manifest declares. */
    private static String resolve(Intent intent) {
        // resolveActivity returns null when nothing matches, so an intent the manifest doesn't
        // declare fails here with a NullPointerException.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and main-frame flag vary; the other fields describe a plain user GET
        // without headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceResponse status(int code) {
        // The body stream is null because only the status code is used.
        return new WebResourceResponse("text/html", "utf-8", code, "Status", Map.of(), null);
    }

    @Test
    public void launcherStartsBundledPageWithOwnClientAndNetworkCallback() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tw.cybedor.app");
        assertEquals(MainActivity.class.getName(), resolve(main));

        MainActivity activity = launch(main);
        WebView view = webView(activity);
        assertEquals(SHELL, lastUrl(view));
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client instanceof BridgeWebViewClient);
        // A subclass rather than the default client shows that the activity replaced the client
        // the bridge installed.
        assertNotEquals(BridgeWebViewClient.class, client.getClass());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Exactly one callback is registered during setup.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void deepLinkLoadsSitePageAtLaunchAndWhileRunning() {
        Intent link = link("tw.cybedor.app://product/42?x=1");
        assertEquals(MainActivity.class.getName(), resolve(link));
        WebView view = webView(launch(link));
        // The host becomes the first path segment: "product" plus "/42" gives "/product/42", and
        // the query is kept.
        assertEquals(SITE + "/product/42?x=1", lastUrl(view));

        controller.newIntent(link("tw.cybedor.app://news"));
        idle();
        assertEquals(SITE + "/news", lastUrl(view));

        // Percent-encoded characters stay encoded, so "&", "?" and " " don't split the path or query.
        controller.newIntent(link("tw.cybedor.app://search/a%3Fb%20c?q=x%26y%3Dz"));
        idle();
        assertEquals(SITE + "/search/a%3Fb%20c?q=x%26y%3Dz", lastUrl(view));

        // A link with another scheme is ignored, so the search page remains the last load.
        controller.newIntent(link("https://other.example/x"));
        idle();
        assertEquals(SITE + "/search/a%3Fb%20c?q=x%26y%3Dz", lastUrl(view));
    }

    @Test
    public void siteLinksStayInWebViewOtherHostsOpenOutside() {
        MainActivity activity = launch(null);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, request(SITE + "/a", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://app-site.example/b", true)));
        // true cancels the load in the WebView and starts an outside ACTION_VIEW for that URL.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://shop.app-site.example/c", true)));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.app-site.example/c", started.getDataString());
        // Only one activity was started; the two site links started none.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mainFrameFailuresLoadBundledPage() {
        WebView view = webView(launch(null));
        WebViewClient client = shadowOf(view).getWebViewClient();

        view.loadUrl(SITE + "/a");
        // A null error is enough, since only the request is looked at.
        client.onReceivedError(view, request(SITE + "/a", true), null);
        assertEquals(SHELL, lastUrl(view));
        view.loadUrl(SITE + "/b");
        // An HTTP 503 on the main frame also falls back.
        client.onReceivedHttpError(view, request(SITE + "/b", true), status(503));
        assertEquals(SHELL, lastUrl(view));

        view.loadUrl(SITE + "/c");
        // A subresource failure, a 404 on the main frame and a failure of the bundled page itself
        // all leave the current page, so the shell can't reload itself in a loop.
        client.onReceivedError(view, request(SITE + "/c.png", false), null);
        client.onReceivedHttpError(view, request(SITE + "/c", true), status(404));
        client.onReceivedError(view, request(SHELL, true), null);
        assertEquals(SITE + "/c", lastUrl(view));

        // Shown with headers: loading the bundled page again (without headers) would clear them.
        view.loadUrl(SHELL, Map.of("h", "1"));
        client.onReceivedError(view, request(SITE + "/d", true), null);
        // The headers surviving show the shell is not reloaded while it is already shown.
        assertNotNull(shadowOf(view).getLastAdditionalHttpHeaders());
    }

    @Test
    public void networkReturnLoadsSiteOnlyFromBundledPage() {
        MainActivity activity = launch(null);
        WebView view = webView(activity);
        ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // The only registered callback, called by hand with a null Network.
        ConnectivityManager.NetworkCallback callback = cm.getNetworkCallbacks().iterator().next();

        callback.onAvailable(null);
        idle();
        // From the bundled page, a regained network loads the site's /app page.
        assertEquals(SITE + "/app", lastUrl(view));

        view.loadUrl(SITE + "/live");
        // While a site page is shown, the callback leaves it alone.
        callback.onAvailable(null);
        idle();
        assertEquals(SITE + "/live", lastUrl(view));

        controller.destroy();
        // Destroying the activity unregisters its callback.
        assertTrue(cm.getNetworkCallbacks().isEmpty());
    }
}
